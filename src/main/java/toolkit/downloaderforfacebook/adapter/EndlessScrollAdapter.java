/*
 * Provides a RecyclerView adapter base that watches scrolling to see whether the last attached
 * child has reached the end of the data, and if so starts a load guarded by two flags. The scroll
 * listener and the attach-time check both go through checkNearEnd, which posts loadMore to the
 * view's queue. loadMore sets loading first, so repeated triggers during one load are ignored, and
 * reset clears the flags for the next round.
 */
package toolkit.downloaderforfacebook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class EndlessScrollAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private boolean loading;
    private boolean allLoaded;

    /**
     * Kept as a single instance so the exact object added on attach can be removed on detach.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            checkNearEnd(recyclerView);
        }
    };

    private void loadMore() {
        if (!loading && !allLoaded) {
            loading = true;
            // the nested call returns at once because loading is now set
            loadMore();
        }
    }

    private void checkNearEnd(RecyclerView recyclerView) {
        if (!loading && !allLoaded) {
            View child = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
            int nearEnd = recyclerView.getChildAdapterPosition(
                    child) - 0;

            if (nearEnd >= getItemCount()) {
                // Posting defers the load until the current scroll callback has finished instead
                // of running it mid-scroll.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMore();
                    }
                });
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(scrollListener);
        // Checking right after attaching lets a list that already shows its last row trigger a
        // load without waiting for a scroll.
        checkNearEnd(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnScrollListener(scrollListener);
    }

    final boolean isLoading() {
        return loading;
    }


    final boolean isAllLoaded() {
        return allLoaded;
    }


    /**
     * Clears both flags only while a load is in progress; when loading is false, an allLoaded of
     * true is left unchanged.
     */
    public void reset() {
        if (this.loading) {
            this.loading = false;
            this.allLoaded = false;
        }
    }
}
