/*
 * Describes what happens when a Milestone is reached: a pause flag, a restart flag, a list of
 * strings to clear, and a notice. Only the notice can be replaced after construction, through
 * setNotification. The other fields are fixed in the constructor.
 */
package com.brivavan.mobile.android.nautilus.audio;

import java.util.List;

import unnamed.MilestoneNotice;

public final class MilestoneAction {
    private MilestoneNotice notification;
    private final boolean pause;
    private final boolean restart;
    private final List<String> clear;

    public MilestoneAction(boolean pause, boolean restart, List<String> clear, MilestoneNotice notification) {
        this.pause = pause;
        this.restart = restart;
        this.clear = clear;
        this.notification = notification;
    }

    public final List<String> getClear() {
        return this.clear;
    }

    public final MilestoneNotice getNotification() {
        return this.notification;
    }

    public final boolean getPause() {
        return this.pause;
    }

    public final boolean getRestart() {
        return this.restart;
    }

    public final void setNotification(MilestoneNotice milestoneNotice) {
        this.notification = milestoneNotice;
    }
}
