/*
 * Shows app entries in a RecyclerView, one row per AppItem with its icon and label, and opens the
 * matching app when a row is clicked. onCreateViewHolder inflates item_app, the holder looks up
 * the icon and name views once, and onBindViewHolder fills them from the item at that position and
 * attaches the click handler.
 */
package com.evvano.tv;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {

    private List<AppItem> apps;

    /**
     * The list is kept by reference and not copied, so later changes to it only appear after a
     * notify call on this adapter.
     */
    public AppAdapter(List<AppItem> apps) { this.apps = apps; }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        AppItem item = apps.get(position);
        holder.tvName.setText(item.getLabel());
        holder.imgIcon.setImageDrawable(item.getIcon());

        // The listener is set again on every bind, so a recycled row always launches the item it
        // currently shows.
        holder.itemView.setOnClickListener(v -> {
            Context ctx = holder.itemView.getContext();
            Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(item.getPackageName());
            // getLaunchIntentForPackage gives null when the package has no launchable entry; in
            // that case a short toast naming the app is shown and nothing is started.
            if (launchIntent != null) {
                ctx.startActivity(launchIntent);
            } else {
                Toast.makeText(ctx, "No se puede abrir " + item.getLabel(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A null list counts as zero rows, so onBindViewHolder is never reached with no list.
     */
    @Override
    public int getItemCount() { return apps != null ? apps.size() : 0; }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView imgIcon; TextView tvName;
        public AppViewHolder(@NonNull View itemView) { super(itemView); imgIcon = itemView.findViewById(R.id.imgAppIcon); tvName = itemView.findViewById(R.id.tvAppName); }
    }
}
