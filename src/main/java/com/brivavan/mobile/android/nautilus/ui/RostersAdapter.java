/*
 * Loads every stored roster with its entries once, at construction, and wraps each in a
 * DiagnosticsEntry for one list row. A tap hands that entry to the activity's handler, which opens
 * the entries page. EntriesAdapter reuses this file's row holder for its own two-line rows.
 */
package com.brivavan.mobile.android.nautilus.ui;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.model.DiagnosticsEntry;

import java.util.ArrayList;

import unnamed.Roster;

/**
 * The diagnostics rosters page: one row per stored roster (id, version, group, health, complete).
 * A row opens the entries page for its roster.
 */
public class RostersAdapter extends RecyclerView.Adapter<RostersAdapter.RowHolder> {
    private final Handler handler;
    private final ArrayList<DiagnosticsEntry> rows = new ArrayList<>();

    public RostersAdapter(Activity_Diagnostics activity, Handler handler) {
        this.handler = handler;
        // With no id or version filter, getRosters returns all rosters ordered by key, each with
        // its entries loaded. The database query runs on the constructing thread, and the list is
        // never refreshed afterwards.
        for (Roster roster : NautilusApp.instance.bankStore.getRosters(null, null, Boolean.TRUE)) {
            rows.add(new DiagnosticsEntry(roster));
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final DiagnosticsEntry entry = rows.get(position);
        holder.title.setText(entry.getTitle());
        holder.detail.setText(entry.getDetail());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The DiagnosticsEntry travels as Message.obj, so the entries page gets the
                // roster's already loaded entries without another query.
                Message.obtain(handler, Activity_Diagnostics.Message_ShowEntries, entry).sendToTarget();
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Binds text1 and text2 of simple_list_item_2; EntriesAdapter inflates the same layout, so
     * both adapters rely on these ids.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            detail = view.findViewById(android.R.id.text2);
        }
    }
}
