/*
 * Binds Channel objects to list rows showing a number, name, category and country, a live or
 * review badge, quality, a favorite heart and a logo, and passes row clicks to a listener. Two
 * pieces of state outside the row decide its look: activeChannelId highlights the playing row, and
 * each channel's favorite flag sets the heart. setActiveChannelId and notifyChannelFavoriteChanged
 * send PAYLOAD_ACTIVE or PAYLOAD_FAV, so the payload overload updates just those views, while
 * updateData and refreshLocalization cause full binds. Each holder remembers the logo it last
 * loaded, so rebinding the same row skips a reload; recycling clears that memory and the pending
 * image request.
 */
package com.evvano.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    public interface OnChannelClickListener {
        void onChannelClick(Channel channel);
    }

    /** Payloads para actualizaciones PARCIALES (evitan recargar el logo al cambiar favorito/activo). */
    public static final String PAYLOAD_FAV = "FAV";
    /**
     * The payload overload compares payloads to these strings with equals; any other payload
     * object is ignored there.
     */
    public static final String PAYLOAD_ACTIVE = "ACTIVE";

    private List<Channel> channels;
    private final OnChannelClickListener listener;
    /**
     * An empty string means no channel is active; it is never null, because setActiveChannelId
     * turns null into an empty string.
     */
    private String activeChannelId = "";

    public ChannelAdapter(List<Channel> channels, OnChannelClickListener listener) {
        this.channels = channels;
        this.listener = listener;
        // IDs estables (hash por id/slug).
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // A null list or an out-of-range position falls back to the position itself as the id.
        if (channels == null || position < 0 || position >= channels.size()) return position;
        Channel c = channels.get(position);
        // The key is the id if it is non-empty, else the slug if non-empty, else the position as
        // text; channels that share a key get the same item id.
        String key = (c.getId() != null && !c.getId().isEmpty()) ? c.getId()
                : (c.getSlug() != null && !c.getSlug().isEmpty()) ? c.getSlug() : String.valueOf(position);
        // The hash multiplies by 31 and adds each char, starting from a fixed seed; it runs in a
        // long, so overflow just wraps. For key "a" the result is seed*31 + 97.
        long h = 1125899906842597L;
        for (int i = 0; i < key.length(); i++) { h = (h * 31L) + key.charAt(i); }
        return h;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<Channel> newChannels) {
        this.channels = newChannels;
        // The whole list is rebound because no diff is computed; the stable ids let RecyclerView
        // match existing rows to channels by key.
        notifyDataSetChanged();
    }

    public void setActiveChannelId(String activeId) {
        if (activeId == null) activeId = "";
        // Setting the id that is already active does nothing, so no rows are rebound.
        if (activeId.equals(this.activeChannelId)) return;
        String previous = this.activeChannelId;
        this.activeChannelId = activeId;
        // The new id is stored even when there is no list, so the next full bind highlights the
        // matching row.
        if (channels == null) return;
        // Invalidación quirúrgica: solo los dos ítems implicados.
        for (int i = 0; i < channels.size(); i++) {
            String cid = channels.get(i).getId();
            // Both the old and the new active rows get PAYLOAD_ACTIVE, and an empty id on either
            // side matches nothing. The loop has no break, so every row with a matching id is
            // notified.
            if (cid != null && ((!previous.isEmpty() && cid.equals(previous))
                    || (!activeId.isEmpty() && cid.equals(activeId)))) {
                notifyItemChanged(i, PAYLOAD_ACTIVE);
            }
        }
    }

    public void notifyChannelFavoriteChanged(String id) {
        if (id == null || id.isEmpty() || channels == null) return;
        for (int i = 0; i < channels.size(); i++) {
            // Only the first row with this id is updated. The heart is read from the channel's own
            // favorite flag, so the flag must be set before this call.
            if (id.equals(channels.get(i).getId())) {
                notifyItemChanged(i, PAYLOAD_FAV);
                break;
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refreshLocalization() {
        // Notifies every row without a payload, which leads to full binds, so the localized badge
        // texts are looked up again.
        notifyItemRangeChanged(0, getItemCount());
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    /** Actualización parcial: solo toca el corazón y el estado "activo"; no recarga el logo. */
    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position,
                                 @NonNull List<Object> payloads) {
        // No payloads means a full bind was asked for, so the full overload does all the work,
        // logo included.
        if (payloads == null || payloads.isEmpty()) {
            // Bind completo.
            onBindViewHolder(holder, position);
            return;
        }
        Channel channel = channels.get(position);
        // Several payloads can arrive at once, for example ACTIVE and FAV when both changed before
        // the next layout; each is applied in turn and the logo is never touched.
        for (Object payload : payloads) {
            if (PAYLOAD_ACTIVE.equals(payload)) {
                boolean isSelected = channel.getId() != null && channel.getId().equals(activeChannelId);
                holder.itemView.setSelected(isSelected);
            } else if (PAYLOAD_FAV.equals(payload) && holder.tvFavorite != null) {
                if (channel.isFavorite()) {
                    holder.tvFavorite.setText("❤️");
                    holder.tvFavorite.setTextColor(Color.parseColor("#FF3366"));
                } else {
                    holder.tvFavorite.setText("♡");
                    holder.tvFavorite.setTextColor(Color.parseColor("#8E9BAE"));
                }
            }
        }
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);
        Context ctx = holder.itemView.getContext();
        
        // Marcar número correlativo del canal
        if (holder.tvNumber != null) {
            // The number shown is the 1-based position, padded with zeros to at least three
            // digits: position 6 shows 007, while position 1233 shows 1234.
            holder.tvNumber.setText(String.format(Locale.US, "%03d", position + 1));
        }

        // Nombre puro
        holder.tvName.setText(channel.getName());

        // Categoría y Country impresos estéticamente
        holder.tvCat.setText((channel.getCategory() != null ? channel.getCategory().toUpperCase(Locale.US) : "GENERAL") + " • " + channel.getCountry());

        // ── Estado "EN VIVO / EN REVISIÓN": según si es reproducible o según su insignia. ──
        if (holder.tvStatus != null) {
            String badge = channel.getStatusBadge();
            // A row counts as live if it is playable or if its badge contains "vivo" in any case.
            // An unplayable channel whose badge is "en vivo" therefore still gets the live text
            // and background. Only the localized key text is shown, never the channel's own badge
            // string.
            boolean live = channel.isPlayable()
                    || "EN VIVO".equalsIgnoreCase(badge)
                    || (badge != null && badge.toUpperCase(Locale.US).contains("VIVO"));
            holder.tvStatus.setText(SxI18n.t(ctx, live ? "badge_live" : "badge_review"));
            if (live) holder.tvStatus.setBackgroundResource(R.drawable.badge_live_red);
            else      holder.tvStatus.setBackgroundResource(R.drawable.badge_review_amber);
        }

        // Calidad
        if (holder.tvQuality != null) {
            holder.tvQuality.setText(channel.getQuality());
        }

        // Icono de favorito
        if (holder.tvFavorite != null) {
            if (channel.isFavorite()) {
                holder.tvFavorite.setText("❤️");
                holder.tvFavorite.setTextColor(Color.parseColor("#FF3366"));
            } else {
                holder.tvFavorite.setText("♡");
                holder.tvFavorite.setTextColor(Color.parseColor("#8E9BAE"));
            }
        }

        // Resaltar el canal de reproducción activo
        boolean isSelected = channel.getId() != null && channel.getId().equals(activeChannelId);
        // The selected flag is set on every full bind, so a recycled row loses any highlight left
        // from its previous channel.
        holder.itemView.setSelected(isSelected);

        // ── Logo. Seriexión se detecta SOLO por identidad (slug/nombre del canal),
        //    no por la URL del logo. ──
        boolean isSeriexion = (channel.getSlug() != null && channel.getSlug().contains("seriexion"))
                || (channel.getName() != null && channel.getName().toLowerCase(Locale.US).contains("seriexion"));
        // There are three logo cases: a slug or lowercased name containing the marker gets the
        // bundled drawable, a non-empty URL is loaded with Glide, and an empty or null URL gets
        // the same drawable. The two drawable cases store their own sentinel keys in boundLogoUrl,
        // so a change of case always does work and a repeat of the same case does none.
        String imgUrl = channel.getLogo();
        if (isSeriexion) {
            String key = "__sx__";
            if (!key.equals(holder.boundLogoUrl)) {
                holder.boundLogoUrl = key;
                // Any pending Glide request on the view is cleared before the drawable is set, and
                // an exception from the clear is swallowed.
                try { Glide.with(ctx).clear(holder.imgLogo); } catch (Exception ignored) {}
                holder.imgLogo.setImageResource(R.drawable.logo_seriexion);
            }
        } else if (imgUrl != null && !imgUrl.isEmpty()) {
            if (!imgUrl.equals(holder.boundLogoUrl)) {
                holder.boundLogoUrl = imgUrl;
                // Loads a 64x64 bitmap with no animation and a 3000 ms timeout, using the bundled
                // drawable as the placeholder and as the error image.
                Glide.with(ctx)
                        .load(imgUrl)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .override(64, 64)   // logo pequeño -> bitmap chico y rápido
                        .timeout(3000)
                        .placeholder(R.drawable.logo_seriexion)
                        .error(R.drawable.logo_seriexion)
                        .into(holder.imgLogo);
            }
        } else {
            // Logotipo vacío -> aplicar fallback Seriexión
            String key = "__none__";
            if (!key.equals(holder.boundLogoUrl)) {
                holder.boundLogoUrl = key;
                try { Glide.with(ctx).clear(holder.imgLogo); } catch (Exception ignored) {}
                holder.imgLogo.setImageResource(R.drawable.logo_seriexion);
            }
        }

        // The position is read at click time and checked against the current list, so the listener
        // gets the channel now in that slot, even after updateData.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION && pos < channels.size()) {
                listener.onChannelClick(channels.get(pos));
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull ChannelViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the remembered URL makes the next bind load the logo again, because the request
        // for this view is cleared below.
        holder.boundLogoUrl = null;
        try {
            Context ctx = holder.itemView.getContext();
            // When the row's context is an activity that is finishing or destroyed, the Glide
            // clear is skipped; the remembered URL has already been reset.
            if (ctx instanceof Activity) {
                Activity a = (Activity) ctx;
                if (a.isDestroyed() || a.isFinishing()) return;
            }
            Glide.with(ctx).clear(holder.imgLogo);
        } catch (Exception ignored) {}
    }

    @Override
    public int getItemCount() {
        return channels != null ? channels.size() : 0;
    }

    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView imgLogo;
        /**
         * tvStatus, tvQuality, tvNumber and tvFavorite are null-checked before binding, so the
         * layout may leave them out; tvName, tvCat and imgLogo are used without checks and must
         * exist.
         */
        TextView tvName, tvCat, tvCountry, tvStatus, tvQuality, tvNumber, tvFavorite;
        String boundLogoUrl; // evita recargar el mismo logo al re-vincular la fila

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            imgLogo = itemView.findViewById(R.id.imgChannelLogo);
            tvName = itemView.findViewById(R.id.tvItemChannelName);
            tvCat = itemView.findViewById(R.id.tvItemChannelCat);
            tvCountry = itemView.findViewById(R.id.tvItemChannelCountry);
            tvStatus = itemView.findViewById(R.id.tvItemStatusBadge);
            tvQuality = itemView.findViewById(R.id.tvItemQualityBadge);
            tvNumber = itemView.findViewById(R.id.tvItemChannelNumber);
            tvFavorite = itemView.findViewById(R.id.tvItemFavoriteIcon);
        }
    }
}
