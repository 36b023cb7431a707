/*
 * Shows series as poster cards by reusing the movie card layout and its view ids, with the 4K
 * badge view used to show a localized series label. Text for seasons, episodes and the badge comes
 * from SxI18n on each bind. refreshLocalization therefore rebinds every row to pick up a language
 * change without replacing the data. Stable ids come from each series' slug, and clicks look up
 * the series at the holder's current position.
 */
package com.evvano.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Locale;

public class GuideSeriesAdapter extends RecyclerView.Adapter<GuideSeriesAdapter.SeriesViewHolder> {

    public interface OnSeriesClickListener {
        void onSeriesClick(SeriesModel series);
    }

    private List<SeriesModel> seriesList;
    private final OnSeriesClickListener listener;

    public GuideSeriesAdapter(List<SeriesModel> seriesList, OnSeriesClickListener listener) {
        this.seriesList = seriesList;
        this.listener = listener;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // A null list or an out-of-range position yields the position as the id; a missing slug
        // hashes the position's string instead.
        if (seriesList == null || position < 0 || position >= seriesList.size()) return position;

        SeriesModel item = seriesList.get(position);
        String stableKey = item.getSlug();

        if (stableKey == null || stableKey.isEmpty()) {
            stableKey = String.valueOf(position);
        }

        return stableKey.hashCode();
    }

    public void refreshLocalization() {
        // Rebinds the rows in place over the current count, leaving the list and the stable ids
        // untouched.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void updateData(List<SeriesModel> newSeriesList) {
        this.seriesList = newSeriesList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SeriesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_movie, parent, false);
        return new SeriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeriesViewHolder holder, int position) {
        SeriesModel series = seriesList.get(position);
        Context context = holder.itemView.getContext();

        holder.tvTitle.setText(series.getTitle());
        // With 3 seasons and 24 episodes this reads 3, a space, the trimmed season label, a
        // bullet, then 24 followed directly by the episode suffix with no space added.
        String meta = series.getTotalSeasons() + " " + SxI18n.t(context, "temp_prefix").trim()
                + " • " + series.getTotalEpisodes() + SxI18n.t(context, "caps_suffix");
        holder.tvMeta.setText(meta);
        // The badge view from the movie layout is always shown here, and its label is upper-cased
        // with a fixed US locale so the casing does not vary with device language.
        holder.tvBadge.setVisibility(View.VISIBLE);
        holder.tvBadge.setText(SxI18n.t(context, "chip_series").toUpperCase(Locale.US));

        String poster = series.getPosterUrl();
        if (poster != null && !poster.isEmpty()) {
            Glide.with(context)
                    .load(poster)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(120, 180)
                    .placeholder(R.drawable.logo_seriexion_3d)
                    .error(R.drawable.logo_seriexion_3d)
                    .into(holder.ivPoster);
        } else {
            // Clearing cancels any pending load from a recycled holder before the fallback
            // drawable is set.
            Glide.with(context).clear(holder.ivPoster);
            holder.ivPoster.setImageResource(R.drawable.logo_seriexion_3d);
        }

        holder.itemView.setOnClickListener(v -> {
            // The position is resolved when clicked and checked against the current list, so a
            // click after an updateData that shrank the list is ignored.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION && pos < seriesList.size()) {
                listener.onSeriesClick(seriesList.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return seriesList != null ? seriesList.size() : 0;
    }

    static class SeriesViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPoster;
        TextView tvBadge;
        TextView tvTitle;
        TextView tvMeta;

        SeriesViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPoster = itemView.findViewById(R.id.ivGuideMoviePoster);
            tvBadge = itemView.findViewById(R.id.tvGuideMovieBadge4K);
            tvTitle = itemView.findViewById(R.id.tvGuideMovieTitle);
            tvMeta = itemView.findViewById(R.id.tvGuideMovieMeta);
        }
    }
}
