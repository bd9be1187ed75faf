/*
 * Shows a fixed two-row menu on the diagnostics screen. A tap on a row becomes a message to the
 * handler the activity passes in, so the activity, not the adapter, carries out each choice.
 */
package com.brivavan.mobile.android.nautilus.ui;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivavan.mobile.android.libby.R;

/**
 * The diagnostics menu page: "Rosters" opens the rosters page, "Reset client" wipes the client and
 * reloads it.
 */
public class DiagnosticsMenuAdapter extends RecyclerView.Adapter<DiagnosticsMenuAdapter.RowHolder> {
    /**
     * TITLES and MESSAGES are parallel arrays that must keep the same length and order: row i
     * shows TITLES[i] and sends MESSAGES[i], so row 0 sends Message_ShowRosters and row 1
     * Message_ResetClient.
     */
    private static final int[] TITLES = {R.string.diag_rosters, R.string.diag_reset_client};
    private static final int[] MESSAGES = {Activity_Diagnostics.Message_ShowRosters, Activity_Diagnostics.Message_ResetClient};

    private final Activity_Diagnostics activity;
    private final Handler handler;

    public DiagnosticsMenuAdapter(Activity_Diagnostics activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        holder.text.setText(activity.getString(TITLES[position]));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message carries no object or arguments; only its what code tells the handler
                // which row was chosen. The list never changes, so the position captured at bind
                // time stays valid.
                Message.obtain(handler, MESSAGES[position]).sendToTarget();
            }
        });
    }

    @Override
    public int getItemCount() {
        return TITLES.length;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView text;

        RowHolder(View view) {
            super(view);
            // text1 is the single TextView of simple_list_item_1.
            text = view.findViewById(android.R.id.text1);
        }
    }
}
