package toolkit.downloaderforfacebook.helperclass.GallaryView.pager;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A PagerAdapter that keeps one holder per live page and reuses the holders of destroyed pages.
 * Every change rebuilds the pages, so notifyDataSetChanged shows the current list.
 */
public abstract class GalleryPagerBase extends PagerAdapter {
    private final SparseArray<GalleryPageHolderBase> pageHolders = new SparseArray<>();
    private final ArrayList<GalleryPageHolderBase> freeHolders = new ArrayList<>();

    public abstract GalleryPageHolderBase onCreateHolder(ViewGroup parent);

    public abstract void onBindHolder(GalleryPageHolderBase holder, int position);

    /**
     * Called when a page is removed, before its holder is kept for reuse.
     */
    public void onDestroyHolder(GalleryPageHolderBase holder) {
    }

    /**
     * The holder of the live page at that position, or null when there is none.
     */
    public GalleryPageHolderBase getPageHolder(int position) {
        return pageHolders.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GalleryPageHolderBase holder = freeHolders.isEmpty() ? onCreateHolder(container) : freeHolders.remove(freeHolders.size() - 1);
        container.addView(holder.view);
        onBindHolder(holder, position);
        pageHolders.put(position, holder);
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        GalleryPageHolderBase holder = (GalleryPageHolderBase) object;
        if (pageHolders.get(position) == holder) {
            pageHolders.remove(position);
        }
        container.removeView(holder.view);
        onDestroyHolder(holder);
        freeHolders.add(holder);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((GalleryPageHolderBase) object).view == view;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public static class GalleryPageHolderBase {
        public final View view;

        public GalleryPageHolderBase(View view) {
            this.view = view;
        }
    }
}
