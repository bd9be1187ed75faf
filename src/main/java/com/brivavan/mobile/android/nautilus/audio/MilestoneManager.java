package com.brivavan.mobile.android.nautilus.audio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.ArrayList;
import java.util.List;

import unnamed.DiagnosticLog;
import unnamed.NautilusMediaPlayer;

/**
 * Watches the player for the milestones of the open book (the sleep timer is one) and carries out
 * a milestone's action once it is reached. While scheduled it checks once a second.
 */
public final class MilestoneManager {
    public final NautilusMediaPlayer player;
    public final List<Milestone> milestones = new ArrayList<>();
    public final List<Milestone> firedMilestones = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, 1000L);
        }
    };

    public MilestoneManager(NautilusMediaPlayer player) {
        this.player = player;
    }

    public final void reschedule() {
        stop();
        // The first check runs at once, so each milestone's timeline starts when it is scheduled.
        if (!milestones.isEmpty()) {
            handler.post(check);
        }
    }

    public final void stop() {
        handler.removeCallbacks(check);
    }

    /**
     * Checks each milestone not yet fired against the whole-title position. Milestones with restart
     * triggers are checked only while playing.
     */
    public final void update() {
        boolean playing = player.isPlaying();
        long position = player.getCurrentPosition();
        for (Milestone milestone : new ArrayList<>(milestones)) {
            if (firedMilestones.contains(milestone) || !milestones.contains(milestone)) {
                continue;
            }
            if ((playing || milestone.shouldEvaluateWhenNotPlaying()) && milestone.isAchieved(position)) {
                fire(milestone);
            }
        }
    }

    private void fire(Milestone milestone) {
        DiagnosticLog.log(Log.DEBUG, 0, "MILESTONE", "milestone reached: " + milestone.getIdentifier());
        MilestoneAction action = milestone.getOnMilestone();
        if (action.getPause()) {
            player.pause();
        }
        if (action.getClear() != null) {
            for (String identifier : action.getClear()) {
                for (Milestone other : new ArrayList<>(milestones)) {
                    if (identifier.equals(other.getIdentifier())) {
                        milestones.remove(other);
                        firedMilestones.remove(other);
                    }
                }
            }
        }
        if (action.getRestart()) {
            milestone.reset();
        } else {
            firedMilestones.add(milestone);
        }
        if (action.getNotification() != null) {
            Toast.makeText(NautilusApp.instance, action.getNotification().message, Toast.LENGTH_LONG).show();
        }
    }
}
