package com.brivavan.mobile.android.nautilus.ui;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivavan.mobile.android.nautilus.model.DiagnosticsEntry;

import unnamed.RosterEntry;

/**
 * The diagnostics entries page: one row per entry of the chosen roster (url; key, the name its
 * response is kept under; HTTP status; state: 1 to download, 2 failed, 3 downloaded).
 */
public class EntriesAdapter extends RecyclerView.Adapter<RostersAdapter.RowHolder> {
    private final DiagnosticsEntry entry;

    public EntriesAdapter(Activity_Diagnostics activity, DiagnosticsEntry entry, Handler handler) {
        this.entry = entry;
    }

    @Override
    public RostersAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RostersAdapter.RowHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(RostersAdapter.RowHolder holder, int position) {
        final RosterEntry rosterEntry = entry.roster.entries.get(position);
        holder.title.setText(rosterEntry.url);
        holder.detail.setText("key: " + rosterEntry.responseName + "; status: " + rosterEntry.statusCode
                + "; state: " + rosterEntry.getState());
    }

    @Override
    public int getItemCount() {
        return entry.roster.entries.size();
    }
}
