/*
 * Bridges a RecyclerView adapter to three simpler hooks: getCount, createHolder and bindItem.
 * Every position has one view type and is bound through bindItem. The item count adds one slot
 * while EndlessScrollAdapter reports loading or all loaded.
 */
package toolkit.downloaderforfacebook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

abstract class LoadMoreAdapter<VH extends RecyclerView.ViewHolder> extends EndlessScrollAdapter<RecyclerView.ViewHolder> {
    public abstract int getCount();
    protected abstract void bindItem(VH view,int pos);
    protected abstract VH createHolder(ViewGroup parent,int viewType);

    private static final int ITEM_TYPE = 0;

    /**
     * The count is getCount()'s size plus one extra slot while loading or once everything is
     * loaded. For example, 12 items while loading gives 13.
     */
    @Override
    public final int getItemCount() {
        int size = getCount();
        if(this.isLoading()||this.isAllLoaded()){
            size++;
        }
        return size;
    }



    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Unchecked cast to the subclass's holder type, valid as long as createHolder
                // produced the holder.
                bindItem((VH) holder, position);
    }
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Payloads are ignored, so a partial update always does a full rebind.
        onBindViewHolder(holder,position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
    @Override
    public final int getItemViewType(int position) {
        return ITEM_TYPE;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
