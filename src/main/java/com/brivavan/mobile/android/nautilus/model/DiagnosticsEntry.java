package com.brivavan.mobile.android.nautilus.model;

import unnamed.Roster;

/**
 * One row of the diagnostics rosters page: a stored roster with its entries. Choosing it opens the
 * entries page for that roster.
 */
public final class DiagnosticsEntry {
    public final Roster roster;

    public DiagnosticsEntry(Roster roster) {
        this.roster = roster;
    }

    /** "id; version" */
    public String getTitle() {
        return roster.rosterId + "; " + roster.version;
    }

    /** "group: g; health: h; complete: true|false" */
    public String getDetail() {
        return "group: " + roster.group + "; health: " + roster.health + "; complete: " + roster.isComplete();
    }
}
