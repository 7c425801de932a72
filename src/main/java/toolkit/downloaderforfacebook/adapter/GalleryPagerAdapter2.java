/*
 * Supplies full-screen pages of zoomable GestureImageView photos to a ViewPager, one per
 * MediaItem. createPage sets zoom limits and hooks the photo into the pager's scrolling. bindPage
 * turns gestures off and fades in a progress view until Glide finishes. clearPage undoes that
 * state when a page is destroyed. No pages exist until setVisible(true) is called, because
 * getCount reports 0 while visible is false.
 */
package toolkit.downloaderforfacebook.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.GallaryView.animation.PositionAnimator;
import toolkit.downloaderforfacebook.helperclass.GallaryView.pager.GalleryPagerBase;
import toolkit.downloaderforfacebook.helperclass.GallaryView.listener.PhotoViewListener;
import toolkit.downloaderforfacebook.helperclass.GallaryView.views.GestureImageView;
import toolkit.downloaderforfacebook.model.MediaItem;

public class GalleryPagerAdapter2 extends GalleryPagerBase {
    private Context context;
    private ArrayList<MediaItem> items;
    /**
     * Gates getCount; while false the pager has no pages.
     */
    private boolean visible;
    private final ViewPager pager;
    private PhotoViewListener listener;

    /**
     * Throws ClassCastException for any holder that is not a PageHolder.
     */
    public static GestureImageView getPhotoView(GalleryPageHolderBase holder) {
        return ((PageHolder) holder).photo;
    }

    public GalleryPagerAdapter2(ViewPager pager, Context context, ArrayList<MediaItem> infoArrayList) {
        this.context = context;
        this.pager = pager;
        this.items = infoArrayList;
    }

    /**
     * Allows zoom up to 10x and a 3x double-tap zoom. The optional listener may then adjust the
     * photo view before the pager scroll link is set.
     */
    public PageHolder createPage(ViewGroup parent) {
        PageHolder holder = new PageHolder(parent);
        holder.photo.getController().getSettings().setMaxZoom(10f).setDoubleTapZoom(3f);
        if (listener != null) {
            listener.onSetupPhotoView(holder.photo);
        }
        holder.photo.getController().enableScrollInViewPager(pager);
        holder.photo.getPositionAnimator().addPositionUpdateListener(new PositionAnimator.PositionUpdateListener() {
            @Override
            public void onPositionUpdate(float position, boolean isLeaving) {
                // The progress view is visible only while the position animator is at 1, and
                // hidden during any enter or exit animation.
                holder.progress.setVisibility(position == 1f ? View.VISIBLE : View.INVISIBLE);
            }
        });
        return holder;
    }

    /**
     * Re-enables gestures if a load was still pending, cancels the Glide request, and hides the
     * progress and image. This leaves the holder ready for reuse.
     */
    public void clearPage(PageHolder holder) {
        super.onDestroyHolder(holder);
        // True here means gestures were disabled in bindPage and never re-enabled by a successful
        // load.
        if (holder.loaded) {
            holder.photo.getController().getSettings().enableGestures();
            holder.loaded = false;
        }
        Glide.clear(holder.photo);
        holder.progress.animate().cancel();
        holder.progress.setAlpha(0f);
        holder.photo.setImageDrawable(null);
    }

    /**
     * The listener hook runs on every bind as well as on creation.
     */
    public void bindPage(final PageHolder holder, int position) {
        MediaItem item = items.get(position);
        if (listener != null) {
            listener.onSetupPhotoView(holder.photo);
        }
        // Gestures stay off until the image arrives, so the user cannot pan or zoom an empty view.
        if (!holder.loaded) {
            holder.photo.getController().getSettings().disableGestures();
            holder.loaded = true;
        }
        // The 300 ms delay means a fast cached load cancels the fade before the progress view
        // shows.
        holder.progress.animate().setStartDelay(300).alpha(1f);
        Glide.with(context).load(item.getLocation()).listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
            @Override
            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                holder.progress.animate().cancel();
                holder.progress.animate().alpha(0f);
                // Re-enables gestures only if this bind disabled them.
                if (holder.loaded) {
                    holder.photo.getController().getSettings().enableGestures();
                    holder.loaded = false;
                }
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                // On failure the progress fades out but gestures stay disabled until clearPage
                // runs.
                holder.progress.animate().alpha(0f);
                return false;
            }
        }).into(holder.photo);

    }

    @Override
    public void onBindHolder(GalleryPageHolderBase holder, int position) {
        bindPage((PageHolder) holder, position);
    }

    static class PageHolder extends GalleryPageHolderBase {
        GestureImageView photo;
        View progress;
        /**
         * Set while gestures are disabled and waiting for the image to load.
         */
        boolean loaded;

        PageHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_layout_detect_pager_item, parent, false));
            photo = view.findViewById(R.id.photo_full_image);
            progress = view.findViewById(R.id.photo_full_progress);
        }
    }

    /**
     * Notifies the pager only when the value actually changes.
     */
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            notifyDataSetChanged();
        }
    }

    public void setListener(PhotoViewListener imageSelectionListener) {
        this.listener = imageSelectionListener;
    }

    @Override
    public GalleryPageHolderBase onCreateHolder(ViewGroup parent) {
        return createPage(parent);
    }

    @Override
    public void onDestroyHolder(GalleryPageHolderBase holder) {
        clearPage((PageHolder) holder);
    }

    @Override
    public int getCount() {
        // Also returns 0 when the list is null.
        if (visible && items != null) {
            return items.size();
        } else {
            return 0;
        }
    }
}
