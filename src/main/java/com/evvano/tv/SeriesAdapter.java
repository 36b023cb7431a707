/*
 * Shows a list of series as wide poster cards in a RecyclerView. Each card gets its title and a
 * Glide-loaded backdrop or poster, its sub-label and badges are hidden, and it scales up while
 * focused. Click and focus callbacks look up the item by the holder's position when the event
 * fires, not when the card was bound, so they follow later list changes. Stable ids are hashed
 * from each item's id or slug, so the same series keeps the same id after updateItems swaps the
 * list.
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

public class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder> {
    /**
     * May be null; getItemCount then reports zero and getItemId falls back to the position.
     * updateItems replaces the whole list.
     */
    private List<SeriesModel> items;
    private final OnSeriesClickListener listener;
    /**
     * Optional and settable after construction; it is checked for null on every focus gain.
     */
    private OnSeriesFocusListener focusListener;

    public interface OnSeriesClickListener {
        void onSeriesClick(SeriesModel series);
    }

    public interface OnSeriesFocusListener {
        void onSeriesFocus(SeriesModel series);
    }

    public SeriesAdapter(List<SeriesModel> items, OnSeriesClickListener listener) {
        this.items = items;
        this.listener = listener;
        // RecyclerView only accepts this before an observer is registered, so it must stay in the
        // constructor, ahead of attaching the adapter.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // A null list or an out-of-range position returns the position itself as the id.
        if (items == null || position < 0 || position >= items.size()) return position;
        SeriesModel item = items.get(position);
        // The key is the id, then the slug, then the position text; for id "" and slug "abc" the
        // key is "abc".
        String key = item.getId() != null && !item.getId().isEmpty() ? item.getId() :
                item.getSlug() != null && !item.getSlug().isEmpty() ? item.getSlug() :
                String.valueOf(position);
        // Stable id derived from a polynomial string hash of the key
        long hash = 1125899906842597L;
        // Arithmetic wraps on overflow and distinct keys can collide; for key "a" the result is 31
        // times the seed plus 97.
        for (int i = 0; i < key.length(); i++) hash = 31L * hash + key.charAt(i);
        return hash;
    }

    public void updateItems(List<SeriesModel> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    public void refreshLocalization() {
        // Rebinds every row in place from the current list without replacing it or changing the
        // count.
        notifyItemRangeChanged(0, getItemCount());
    }

    @NonNull
    @Override
    public SeriesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poster_wide, parent, false);
        return new SeriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeriesViewHolder holder, int position) {
        SeriesModel item = items.get(position);
        Context ctx = holder.itemView.getContext();

        holder.tvTitle.setText(item.getTitle());
        // Holders are recycled, so these views are hidden on each bind; the null checks cover
        // layouts that lack these ids.
        if (holder.tvBadgeTopLeft != null) holder.tvBadgeTopLeft.setVisibility(View.GONE);
        if (holder.tvBadge != null) holder.tvBadge.setVisibility(View.GONE);
        if (holder.tvSub != null) holder.tvSub.setVisibility(View.GONE);

        String image = item.getBackdropUrl();
        // The backdrop is preferred and an empty backdrop falls back to the poster. If both are
        // empty, a load still pending from an earlier bind is cleared and the logo is set.
        if (image == null || image.isEmpty()) image = item.getPosterUrl();

        if (image != null && !image.isEmpty()) {
            // Decodes at 360 by 220 and crops to fill; the logo is shown both while loading and if
            // the load fails.
            Glide.with(ctx)
                    .load(image)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(360, 220)
                    .centerCrop()
                    .placeholder(R.drawable.logo_seriexion_3d)
                    .error(R.drawable.logo_seriexion_3d)
                    .into(holder.imgPoster);
        } else {
            Glide.with(ctx).clear(holder.imgPoster);
            holder.imgPoster.setImageResource(R.drawable.logo_seriexion_3d);
        }

        // Set on each bind, replacing the recycled holder's old listener; the position is read
        // when focus changes and is NO_POSITION while the item is being removed or is pending
        // layout.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Focus scales to 1.07 and raises elevation; losing focus restores scale 1 and
                // elevation 0 over the same 140 ms.
                v.animate().scaleX(1.07f).scaleY(1.07f).translationZ(10f).setDuration(140).start();
                int pos = holder.getAdapterPosition();
                if (focusListener != null && pos != RecyclerView.NO_POSITION && items != null && pos < items.size()) {
                    focusListener.onSeriesFocus(items.get(pos));
                }
            } else {
                v.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(140).start();
            }
        });

        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION && pos < items.size()) {
                listener.onSeriesClick(items.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setOnSeriesFocusListener(OnSeriesFocusListener l) {
        focusListener = l;
    }

    /**
     * Looks up its views once per inflation, so binds reuse these references.
     */
    static class SeriesViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPoster;
        TextView tvTitle;
        TextView tvSub;
        TextView tvBadge;
        TextView tvBadgeTopLeft;

        SeriesViewHolder(@NonNull View itemView) {
            super(itemView);
            imgPoster = itemView.findViewById(R.id.imgPoster);
            tvTitle = itemView.findViewById(R.id.tvPosterTitle);
            tvSub = itemView.findViewById(R.id.tvPosterSub);
            tvBadge = itemView.findViewById(R.id.tvBadge4K);
            tvBadgeTopLeft = itemView.findViewById(R.id.tvBadgeTopLeft);
        }
    }
}
