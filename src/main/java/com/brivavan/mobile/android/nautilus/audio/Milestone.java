/*
 * Decides when a listening milestone is reached, either because playback passes a listed position
 * or because a wall-clock duration has elapsed. The first isAchieved call only records the start
 * position and time and returns false. Later calls compare the position and current time against
 * the computed targets and latch achievedTime once either one is passed. reset zeroes the targets,
 * so the next isAchieved call starts over, and that call also clears achievedTime.
 */
package com.brivavan.mobile.android.nautilus.audio;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.DiagnosticLog;

public final class Milestone {
    private long milestonePosition;
    private long milestoneTime;
    private long startPosition;
    private long startTime;
    private long achievedTime;
    private final long durationMS;
    private final String identifier;
    private final List<Long> atPositionAfterDuration;
    private final List<String> restartDurationOn;
    private final MilestoneAction onMilestone;

    public Milestone(String identifier, List<String> restartDurationOn, List<Long> atPositionAfterDuration, long durationMS, MilestoneAction onMilestone) {
        this.identifier = identifier;
        this.restartDurationOn = restartDurationOn;
        this.atPositionAfterDuration = atPositionAfterDuration;
        this.durationMS = durationMS;
        this.onMilestone = onMilestone;
    }

    /**
     * When bit 8 of mask is set, durationMS is replaced by 0; the marker argument is not used.
     */
    public Milestone(String id, List restartDurationOn, List atPositionAfterDuration, long durationMS, MilestoneAction onMilestone, int mask, DefaultConstructorMarker marker) {
        this(id, restartDurationOn, atPositionAfterDuration, ((mask & 8) != 0) ? 0 : durationMS, onMilestone);
    }

    private final void initMilestone(long startPosition) {
        try {
            // reset achieved indicator
            achievedTime = 0L;

            // set the current media position as the starting point of
            // the listening timeline
            this.startPosition = startPosition;

            // set the corresponding start time
            this.startTime = System.currentTimeMillis();

            // calc the milestone time and position
            // given its duration and the start time and position
            long firstAfter = Long.MAX_VALUE;
            final List<Long> atPositionAfterDuration = this.atPositionAfterDuration;
            if (atPositionAfterDuration != null) {
                // first listed position past the end of the duration
                for (final Long position : atPositionAfterDuration) {
                    // This takes the first match in list order, not the smallest. For example,
                    // with start 10000, duration 60000 and list [30000, 90000, 120000], the target
                    // becomes 90000.
                    if (position > this.startPosition + durationMS) {
                        firstAfter = position;
                        break;
                    }
                }
            }
            milestonePosition = firstAfter;
            // With a non-empty list, only the position can trigger, because the time target is
            // MAX_VALUE. With a null or empty list, only time can trigger. If the list is
            // non-empty but no entry lies past the duration, both targets are MAX_VALUE and the
            // milestone is never achieved.
            milestoneTime = (atPositionAfterDuration == null || atPositionAfterDuration.isEmpty())
                ? startTime + durationMS
                : Long.MAX_VALUE;
        }
        catch (Throwable t) {
            DiagnosticLog.logError(9014, t);
        }
    }

    public final long getAchievedTime() {
        return achievedTime;
    }

    public final List<Long> getAtPositionAfterDuration() {
        return atPositionAfterDuration;
    }

    public final long getDurationMS() {
        return durationMS;
    }

    public final String getIdentifier() {
        return identifier;
    }

    public final MilestoneAction getOnMilestone() {
        return onMilestone;
    }

    public final List<String> getRestartDurationOn() {
        return restartDurationOn;
    }

    public final boolean isAchieved(long position) {
        if (!isInitialized()) {
            initMilestone(position);
            return false;
        }
        if (achievedTime == 0L) {
            boolean achieved = (position > milestonePosition)
                || (System.currentTimeMillis() > milestoneTime);
            if (achieved) {
                achievedTime = System.currentTimeMillis();
            }
            return achieved;
        }
        return true;
    }

    public final boolean isInitialized() {
        // Both targets are 0 on a fresh object and after reset, and both are positive after
        // initMilestone.
        return (milestonePosition > 0 && milestoneTime > 0);
    }

    public final void reset() {
        milestoneTime = 0L;
        milestonePosition = 0L;
    }

    /**
     * True only when restartDurationOn is null or empty.
     */
    public final boolean shouldEvaluateWhenNotPlaying() {
        return
            restartDurationOn == null ||
            restartDurationOn.isEmpty();
    }
}
