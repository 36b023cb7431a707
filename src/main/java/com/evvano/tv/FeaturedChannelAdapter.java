/*
 * Renders up to 25 channels as focusable cards, each with a gradient background taken from a fixed
 * set of five palettes by position. The background is a state list whose focused and selected
 * states draw a thicker colored border. A focus listener scales the card up while it holds focus.
 * Subtitle, live badge and logo come from the channel's fields with fallbacks, and clicks hand the
 * bound channel to the listener.
 */
package com.evvano.tv;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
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

public class FeaturedChannelAdapter extends RecyclerView.Adapter<FeaturedChannelAdapter.FeaturedViewHolder> {

    public interface OnFeaturedChannelClickListener {
        void onChannelClick(Channel channel);
    }

    private List<Channel> channels;
    private OnFeaturedChannelClickListener listener;

    public FeaturedChannelAdapter(List<Channel> channels, OnFeaturedChannelClickListener listener) {
        this.channels = channels;
        this.listener = listener;
    }

    /**
     * Swaps the list reference and rebinds all rows; the 25-item cap in getItemCount still
     * applies.
     */
    public void updateChannels(List<Channel> newChannels) {
        this.channels = newChannels;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FeaturedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_featured_channel, parent, false);
        return new FeaturedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeaturedViewHolder holder, int position) {
        Channel channel = channels.get(position);
        float dp = holder.itemView.getResources().getDisplayMetrics().density;

        int[][] palettes = {
                {0xFF26180B, 0xFF0D0C0E},
                {0xFF102245, 0xFF0B0D12},
                {0xFF341240, 0xFF0B0C12},
                {0xFF0E331B, 0xFF0B0E0D},
                {0xFF3D1125, 0xFF0C0B0E}
        };
        // The palette repeats every five positions, so position 7 uses 7 % 5 = 2, the third pair.
        int[] palette = palettes[position % palettes.length];
        holder.itemView.setBackground(createCardBackground(palette[0], palette[1], dp));

        holder.tvName.setText(channel.getName());

        // Optional views are null-checked because findViewById returns null when the inflated
        // layout lacks that id.
        if (holder.tvSub != null) {
            String category = channel.getCategory();
            // Uses the trimmed category first; if it is blank, the country; if that is also null
            // or empty, a fixed live label.
            if (category == null || category.trim().isEmpty()) {
                String country = channel.getCountry();
                holder.tvSub.setText(country != null && !country.isEmpty() ? country : "En vivo");
            } else {
                holder.tvSub.setText(category.trim());
            }
        }

        if (holder.tvLiveBadge != null) {
            // A channel counts as live if it is playable or if its status badge equals the live
            // text, ignoring case.
            boolean live = channel.isPlayable() || "EN VIVO".equalsIgnoreCase(channel.getStatusBadge());
            holder.tvLiveBadge.setText(live ? "• En vivo" : "En revisión");
        }

        // The same substring is tested case-sensitively in the slug but against a lower-cased
        // name, and a match shows the bundled logo instead of any remote one.
        if ((channel.getSlug() != null && channel.getSlug().contains("seriexion")) ||
                (channel.getName() != null && channel.getName().toLowerCase(Locale.US).contains("seriexion"))) {
            // Clearing cancels any pending request from a recycled holder so that request cannot
            // replace the static image later.
            Glide.with(holder.itemView.getContext()).clear(holder.imgThumb);
            holder.imgThumb.setImageResource(R.drawable.logo_seriexion);
        } else if (channel.getLogo() != null && !channel.getLogo().isEmpty()) {
            Glide.with(holder.itemView.getContext())
                    .load(channel.getLogo())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(120, 80)
                    .placeholder(R.drawable.logo_seriexion)
                    .error(R.drawable.logo_seriexion)
                    .into(holder.imgThumb);
        } else {
            Glide.with(holder.itemView.getContext()).clear(holder.imgThumb);
            holder.imgThumb.setImageResource(R.drawable.logo_seriexion);
        }

        // Scale and elevation animate over 130 ms on both gaining and losing focus, so a card
        // returns to normal size when focus moves on.
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.animate().scaleX(1.06f).scaleY(1.06f).translationZ(10f).setDuration(130).start();
            } else {
                view.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(130).start();
            }
        });

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onChannelClick(channel);
            }
        });
    }

    /**
     * Pixel sizes round to the nearest value: at density 2.0 the stroke is (int) 4.5 = 4 px and
     * the corner radius is (int) 20.5 = 20 px.
     */
    private static StateListDrawable createCardBackground(int colorTop, int colorBottom, float dp) {
        int strokeWidth = (int) (2f * dp + 0.5f);
        GradientDrawable focused = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{colorTop, colorBottom});
        focused.setCornerRadius((int) (10f * dp + 0.5f));
        focused.setStroke(strokeWidth, 0xFFFF7A18);

        GradientDrawable selected = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{colorTop, colorBottom});
        selected.setCornerRadius((int) (10f * dp + 0.5f));
        selected.setStroke(strokeWidth, 0xFFFF6500);

        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{colorTop, colorBottom});
        normal.setCornerRadius((int) (10f * dp + 0.5f));
        normal.setStroke((int) (1f * dp + 0.5f), 0x40FFFFFF);

        StateListDrawable state = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so focus outranks selection, and the
        // empty state set must stay last as the default.
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[]{android.R.attr.state_selected}, selected);
        state.addState(new int[0], normal);
        return state;
    }

    @Override
    public int getItemCount() {
        // Shows at most 25 rows whatever the list size; a null list counts as empty.
        return channels != null ? Math.min(channels.size(), 25) : 0;
    }

    static class FeaturedViewHolder extends RecyclerView.ViewHolder {
        android.widget.ImageView imgThumb;
        android.widget.TextView tvName;
        android.widget.TextView tvSub;
        android.widget.TextView tvLiveBadge;

        public FeaturedViewHolder(@NonNull View itemView) {
            super(itemView);
            imgThumb = itemView.findViewById(R.id.imgFeaturedThumb);
            tvName = itemView.findViewById(R.id.tvFeaturedName);
            tvSub = itemView.findViewById(R.id.tvFeaturedSub);
            tvLiveBadge = itemView.findViewById(R.id.tvFeaturedLiveBadge);
        }
    }
}
