/*
 * Shows category names as chips with exactly one marked selected, tracked by an index that starts
 * at 0. A click moves that index, repaints only the old and new chips, and hands the clicked
 * category text to the listener. setSelectedPosition moves the index from code without calling the
 * listener, and updateLabels swaps the texts while keeping the same index. The selected look comes
 * from the view's selected flag applied to a state-list background.
 */
package com.evvano.tv;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter de categorías: cada categoría es un chip directamente seleccionable.
 */
public class CategoryChipAdapter extends RecyclerView.Adapter<CategoryChipAdapter.CategoryViewHolder> {

    public interface OnCategorySelectListener {
        void onCategorySelected(String category);
    }

    private List<String> categories;
    /**
     * This is an index, not a name, so after updateLabels it marks whatever label now sits in that
     * slot.
     */
    private int selectedPosition = 0;
    private OnCategorySelectListener listener;

    public CategoryChipAdapter(List<String> categories, OnCategorySelectListener listener) {
        this.categories = categories;
        this.listener = listener;
        // Cada categoría mantiene su propio id por posición.
        setHasStableIds(true);
    }

    /** Actualiza SOLO las etiquetas visibles sin tocar la selección. */
    @SuppressLint("NotifyDataSetChanged")
    public void updateLabels(List<String> newCategories) {
        // A null list is ignored; otherwise every current row is rebound with its new text while
        // selectedPosition is left as it is.
        if (newCategories == null) return;
        this.categories = newCategories;
        notifyItemRangeChanged(0, getItemCount());
    }

    /** Marca la categoría activa sin disparar el listener. */
    public void setSelectedPosition(int position) {
        int count = getItemCount();
        // Out-of-range values and the already-selected position return early, so nothing is
        // rebound; with 5 categories, -1 and 5 are both ignored.
        if (position < 0 || position >= count || position == selectedPosition) return;
        int previous = selectedPosition;
        selectedPosition = position;
        // Invalidación quirúrgica: solo repintamos el chip viejo y el nuevo.
        if (previous >= 0 && previous < count) notifyItemChanged(previous);
        notifyItemChanged(selectedPosition);
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_chip, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        String cat = categories.get(position);
        holder.tvName.setText(cat);

        boolean isSelected = position == selectedPosition;
        // El color lo resuelve el state list drawable (bg_chip_category_selector)
        // según el mismo estado `selected`.
        holder.tvName.setSelected(isSelected);
        // Background and white text are reapplied on every bind; only the selected flag differs
        // between chips, so a recycled chip never keeps another chip's state.
        holder.tvName.setBackgroundResource(R.drawable.bg_chip_category_selector);
        holder.tvName.setTextColor(Color.WHITE);

        holder.itemView.setOnClickListener(v -> {
            // The position is read when the click happens, since rows can move after binding;
            // NO_POSITION means the row is leaving the list, so the click is dropped.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            int prev = selectedPosition;
            // Unlike setSelectedPosition, clicking the chip that is already selected still rebinds
            // it and still calls the listener.
            selectedPosition = pos;
            // Invalidación quirúrgica también al hacer click.
            if (prev >= 0 && prev < getItemCount()) notifyItemChanged(prev);
            notifyItemChanged(selectedPosition);
            // The size check keeps the lookup inside the current list even if it has been replaced
            // since the row was bound.
            if (listener != null && pos < categories.size()) {
                listener.onCategorySelected(categories.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the stable id, so an id follows its slot and not its label.
        return position;
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvCategoryChipName);
        }
    }
}
