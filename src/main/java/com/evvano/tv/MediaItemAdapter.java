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

/**
 * Adapter for movie poster tiles. Click and focus callbacks look up the item at the holder's
 * current adapter position when the event fires.
 */
public class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.MediaViewHolder> {
    private final List<MediaItemModel> items;
    private final OnMediaClickListener listener;
    private OnMediaFocusListener focusListener;

    public interface OnMediaClickListener {
        void onMediaClick(MediaItemModel item);
    }

    public interface OnMediaFocusListener {
        void onMediaFocus(MediaItemModel item);
    }

    public MediaItemAdapter(List<MediaItemModel> items, OnMediaClickListener listener) {
        this.items = items;
        this.listener = listener;
        setHasStableIds(true);
    }

    public void setOnMediaFocusListener(OnMediaFocusListener l) {
        focusListener = l;
    }

    public void refreshLocalization() {
        // Rebinds every tile so badge texts are read again in the active language.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        if (items == null || position < 0 || position >= items.size()) return position;
        MediaItemModel item = items.get(position);
        // Key: id, then slug, then the position text.
        String key = item.getId() != null && !item.getId().isEmpty() ? item.getId() :
                item.getSlug() != null && !item.getSlug().isEmpty() ? item.getSlug() :
                String.valueOf(position);
        long hash = 1125899906842597L;
        for (int i = 0; i < key.length(); i++) hash = 31L * hash + key.charAt(i);
        return hash;
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poster, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        MediaItemModel item = items.get(position);
        Context ctx = holder.itemView.getContext();

        holder.tvTitle.setText(item.getTitle());

        if (holder.tvSub != null) {
            // "year • genre", or the duration when neither is known.
            String year = item.getYear() != null ? item.getYear().trim() : "";
            String genre = item.getGenre() != null ? item.getGenre().trim() : "";
            String sub = !year.isEmpty() && !genre.isEmpty() ? year + " • " + genre : year + genre;
            if (sub.isEmpty() && item.getDuration() != null) sub = item.getDuration().trim();
            holder.tvSub.setText(sub);
            holder.tvSub.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Badges are set on every bind so a recycled view never keeps a stale one.
        if (holder.tvBadge != null) {
            holder.tvBadge.setText("4K");
            holder.tvBadge.setVisibility(item.is4k() ? View.VISIBLE : View.GONE);
        }
        if (holder.tvBadgeTopLeft != null) {
            if (item.isFeatured()) {
                holder.tvBadgeTopLeft.setText(SxI18n.t(ctx, "badge_featured"));
                holder.tvBadgeTopLeft.setVisibility(View.VISIBLE);
            } else {
                holder.tvBadgeTopLeft.setVisibility(View.GONE);
            }
        }

        // The poster is preferred; an empty poster falls back to the backdrop, and with neither
        // a load still pending from an earlier bind is cleared and the logo is set.
        String image = item.getPosterUrl();
        if (image == null || image.isEmpty()) image = item.getBackdropUrl();
        if (image != null && !image.isEmpty()) {
            Glide.with(ctx)
                    .load(image)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(240, 360)
                    .centerCrop()
                    .placeholder(R.drawable.logo_seriexion_3d)
                    .error(R.drawable.logo_seriexion_3d)
                    .into(holder.imgPoster);
        } else {
            Glide.with(ctx).clear(holder.imgPoster);
            holder.imgPoster.setImageResource(R.drawable.logo_seriexion_3d);
        }

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.07f).scaleY(1.07f).translationZ(10f).setDuration(140).start();
                int pos = holder.getAdapterPosition();
                if (focusListener != null && pos != RecyclerView.NO_POSITION && items != null && pos < items.size()) {
                    focusListener.onMediaFocus(items.get(pos));
                }
            } else {
                v.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(140).start();
            }
        });

        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION && pos < items.size()) {
                listener.onMediaClick(items.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPoster;
        TextView tvTitle;
        TextView tvSub;
        TextView tvBadge;
        TextView tvBadgeTopLeft;

        MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            imgPoster = itemView.findViewById(R.id.imgPoster);
            tvTitle = itemView.findViewById(R.id.tvPosterTitle);
            tvSub = itemView.findViewById(R.id.tvPosterSub);
            tvBadge = itemView.findViewById(R.id.tvBadge4K);
            tvBadgeTopLeft = itemView.findViewById(R.id.tvBadgeTopLeft);
        }
    }
}
