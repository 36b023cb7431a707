/*
 * Shows movies as poster cards with stable ids derived from each item's id, which lets
 * RecyclerView keep holders tied to items across full refreshes. Each bind builds a year and
 * resolution line, toggles a 4K badge and loads a downsized poster, falling back to a bundled
 * drawable. Clicks read the holder's current position at click time and pass the matching movie
 * from the current list.
 */
package com.evvano.tv;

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

public class GuideMovieAdapter extends RecyclerView.Adapter<GuideMovieAdapter.MovieViewHolder> {

    public interface OnMovieClickListener {
        void onMovieClick(MediaItemModel movie);
    }

    private List<MediaItemModel> movies;
    private OnMovieClickListener listener;

    public GuideMovieAdapter(List<MediaItemModel> movies, OnMovieClickListener listener) {
        this.movies = movies;
        this.listener = listener;
        // RecyclerView requires this before any observer is attached; getItemId supplies the ids.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // A null list or an out-of-range position returns the position itself as the id.
        if (movies == null || position < 0 || position >= movies.size()) return position;

        MediaItemModel item = movies.get(position);
        String stableKey = item.getId();

        // An item without an id falls back to its position's string, so its id changes if it
        // moves.
        if (stableKey == null || stableKey.isEmpty()) {
            stableKey = String.valueOf(position);
        }

        return stableKey.hashCode();
    }

    public void updateData(List<MediaItemModel> newMovies) {
        this.movies = newMovies;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_movie, parent, false);
        return new MovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MovieViewHolder holder, int position) {
        MediaItemModel movie = movies.get(position);

        holder.tvTitle.setText(movie.getTitle());
        // With year 2020 and 4K the meta line reads 2020 • 4K UHD; without a year only the
        // resolution label shows.
        String yearPrefix = (movie.getYear() != null && !movie.getYear().isEmpty()) ? movie.getYear() + " • " : "";
        String res = movie.is4k() ? "4K UHD" : "1080p Full HD";
        holder.tvMeta.setText(yearPrefix + res);
        holder.tvBadge4k.setVisibility(movie.is4k() ? View.VISIBLE : View.GONE);

        if (movie.getPosterUrl() != null && !movie.getPosterUrl().isEmpty()) {
            Glide.with(holder.itemView.getContext())
                    .load(movie.getPosterUrl())
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(120, 180)
                    .placeholder(R.drawable.logo_seriexion_3d)
                    .error(R.drawable.logo_seriexion_3d)
                    .into(holder.ivPoster);
        } else {
            // Clearing first stops a stale request from a recycled holder from replacing the
            // fallback image.
            Glide.with(holder.itemView.getContext()).clear(holder.ivPoster);
            holder.ivPoster.setImageResource(R.drawable.logo_seriexion_3d);
        }

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind. It is checked
            // against the current list size, so a click that arrives after updateData with a
            // shorter list does nothing.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION && pos < movies.size()) {
                listener.onMovieClick(movies.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return movies != null ? movies.size() : 0;
    }

    static class MovieViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPoster;
        TextView tvBadge4k;
        TextView tvTitle;
        TextView tvMeta;

        public MovieViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPoster = itemView.findViewById(R.id.ivGuideMoviePoster);
            tvBadge4k = itemView.findViewById(R.id.tvGuideMovieBadge4K);
            tvTitle = itemView.findViewById(R.id.tvGuideMovieTitle);
            tvMeta = itemView.findViewById(R.id.tvGuideMovieMeta);
        }
    }
}
