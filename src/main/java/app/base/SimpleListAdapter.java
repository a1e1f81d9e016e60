/*
 * Thin RecyclerView adapter over a list supplied by the caller, holding the context and an
 * inflater for subclasses, which still create and bind the view holders. The list is kept by
 * reference, so changes made to it outside show up in getItemCount once the caller notifies the
 * adapter.
 */
package app.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import app.ui.BaseViewHolder;

import java.util.List;

public abstract class SimpleListAdapter<T, VH extends BaseViewHolder> extends
        RecyclerView.Adapter<VH> {
    public List<T> items;
    public Context context;
    public LayoutInflater inflater;

    public SimpleListAdapter(List<T> items, Context context) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<T> getItems() {
        return items;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * No range check, so an out-of-range position makes List.get throw, unlike
     * BaseRecyclerAdapter.getItem.
     */
    public T getItem(int pos) {
        return items.get(pos);
    }
}
