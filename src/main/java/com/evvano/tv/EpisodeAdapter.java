/*
 * Binds a list of EpisodeModel rows into RecyclerView items, marking at most one row as currently
 * playing: the row whose storage key matches the key given at construction. Each bind reads a
 * saved playback position from the app's private SharedPreferences, under the ep_pos_ prefix plus
 * the episode's storage key. That position adds a resume note to the meta line and chooses the
 * action label. Clicks pass the bound episode straight to the listener, and updateEpisodes swaps
 * the whole list and rebinds every row.
 */
package com.evvano.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Locale;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeClick(EpisodeModel episode);
    }

    private List<EpisodeModel> episodes;
    private final OnEpisodeClickListener listener;
    @NonNull
    private final String activeEpisodeKey;

    public EpisodeAdapter(List<EpisodeModel> episodes, @Nullable String activeEpisodeKey, OnEpisodeClickListener listener) {
        this.episodes = episodes;
        this.activeEpisodeKey = activeEpisodeKey == null ? "" : activeEpisodeKey;
        this.listener = listener;
    }

    /**
     * Replaces the list reference rather than copying it, then rebinds all rows; getItemCount
     * treats a null list as empty.
     */
    public void updateEpisodes(List<EpisodeModel> newEpisodes) {
        this.episodes = newEpisodes;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode_tv, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        EpisodeModel episode = episodes.get(position);
        Context context = holder.itemView.getContext();

        // Season is unpadded and episode is padded to two digits with a fixed US locale so the
        // digits stay ASCII: season 2, episode 5 gives T2E05.
        holder.tvCode.setText("T" + episode.getSeasonNumber() + "E" + String.format(Locale.US, "%02d", episode.getEpisodeNumber()));
        holder.tvTitle.setText(episode.getEpisodeNumber() + ". " + episode.getTitle());
        String episodeKey = episode.getStorageKey();
        boolean isActive = !activeEpisodeKey.isEmpty() && activeEpisodeKey.equals(episodeKey);
        SharedPreferences prefs = context.getSharedPreferences("evvano_tv_prefs", Context.MODE_PRIVATE);
        // A missing entry reads as 0, which falls below the resume threshold.
        long savedPos = prefs.getLong("ep_pos_" + episodeKey, 0L);

        StringBuilder meta = new StringBuilder();
        meta.append(episode.getDuration()).append(" • ").append(episode.getResolution());
        // Only positions above 15000 ms count, and minutes are truncated, so 95000 ms gives 95 s,
        // then 1, and shows as 1m.
        if (savedPos > 15000L) {
            long min = (savedPos / 1000L) / 60L;
            meta.append(" • Guardado ").append(min).append("m");
        }
        holder.tvMeta.setText(meta.toString());

        // The active state wins over a saved position, so a playing episode never shows the
        // continue label.
        if (isActive) {
            holder.tvTitle.setTextColor(0xFFFFB800);
            holder.tvAction.setText("▶ VIENDO");
            holder.tvAction.setTextColor(0xFF00FF88);
        } else if (savedPos > 15000L) {
            holder.tvTitle.setTextColor(0xFFFFFFFF);
            holder.tvAction.setText("⏯ Continuar");
            holder.tvAction.setTextColor(0xFFFFB800);
        } else {
            holder.tvTitle.setTextColor(0xFFFFFFFF);
            holder.tvAction.setText("▶ Ver");
            holder.tvAction.setTextColor(0xFFFFB800);
        }

        // Prefers the thumbnail and falls back to the poster; the load is downsampled to 160 by 96
        // pixels.
        String imageUrl = (episode.getThumbUrl() != null && !episode.getThumbUrl().isEmpty())
                ? episode.getThumbUrl()
                : episode.getPosterUrl();

        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(context)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(160, 96)
                    .placeholder(R.drawable.logo_seriexion_3d)
                    .error(R.drawable.logo_seriexion_3d)
                    .into(holder.ivThumb);
        } else {
            // Clearing first cancels any request left from an earlier bind of this recycled
            // holder, so that request cannot later overwrite the placeholder.
            Glide.with(context).clear(holder.ivThumb);
            holder.ivThumb.setImageResource(R.drawable.logo_seriexion_3d);
        }

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEpisodeClick(episode);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so no bind is requested for it.
        return episodes != null ? episodes.size() : 0;
    }

    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        TextView tvCode;
        TextView tvTitle;
        TextView tvMeta;
        TextView tvAction;

        EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.ivEpThumb);
            tvCode = itemView.findViewById(R.id.tvEpCodeBadge);
            tvTitle = itemView.findViewById(R.id.tvEpTitle);
            tvMeta = itemView.findViewById(R.id.tvEpMeta);
            tvAction = itemView.findViewById(R.id.tvEpActionLabel);
        }
    }
}
