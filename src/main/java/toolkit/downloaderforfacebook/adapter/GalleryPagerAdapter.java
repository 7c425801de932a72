/*
 * Supplies the pages of a ViewPager that shows MediaItem images full size in zoomable
 * GestureImageViews loaded with Glide. GalleryPagerBase drives each page through onCreateHolder,
 * onBindHolder and onDestroyHolder, which hand off to createPageHolder, bindItem and clearItem.
 * The page count stays zero until setActive(true), and setActive reloads pages only when the flag
 * actually changes. A holder's fullSizeLoaded flag marks a page whose gestures were switched off
 * at bind and not yet switched back on by a finished load or by clearItem.
 */
package toolkit.downloaderforfacebook.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.GallaryView.pager.GalleryPagerBase;
import toolkit.downloaderforfacebook.helperclass.GallaryView.pager.GalleryPagerBase.GalleryPageHolderBase;
import toolkit.downloaderforfacebook.helperclass.GallaryView.animation.PositionAnimator;
import toolkit.downloaderforfacebook.helperclass.GallaryView.listener.PhotoViewListener;
import toolkit.downloaderforfacebook.helperclass.GallaryView.views.GestureImageView;
import toolkit.downloaderforfacebook.model.MediaItem;

public class GalleryPagerAdapter extends GalleryPagerBase {
    private Context context;
    private boolean isActive;
    private ArrayList<MediaItem> items;
    private PhotoViewListener photoListener;
    /**
     * Kept only to hand to each photo view's controller when its holder is created.
     */
    private final ViewPager pager;

    /**
     * One page: the zoomable image plus a progress view that fades in while the full image loads.
     */
    static class GalleryViewHolder extends GalleryPageHolderBase {
        boolean fullSizeLoaded;
        final GestureImageView photoView;
        final View progressView;

        GalleryViewHolder(ViewGroup container) {
            super(LayoutInflater.from(container.getContext()).inflate(R.layout.raw_layout_status_pager_item, container, false));
            photoView = (GestureImageView) view.findViewById(R.id.photo_full_image);
            progressView = view.findViewById(R.id.photo_full_progress);
        }
    }

    public GalleryPagerAdapter(ViewPager pager, Context c, ArrayList<MediaItem> imageItems) {
        this.context = c;
        this.pager = pager;
        this.items = imageItems;
    }

    /**
     * The cast assumes the holder came from this adapter; any other holder type throws
     * ClassCastException.
     */
    public static GestureImageView getPhotoView(GalleryPageHolderBase viewHolder) {
        return ((GalleryViewHolder) viewHolder).photoView;
    }

    public GalleryViewHolder createPageHolder(ViewGroup container) {
        final GalleryViewHolder holder = new GalleryViewHolder(container);
        // Zoom limits are set once per holder: at most 10x, and a double tap zooms to 3x.
        holder.photoView.getController()
                .getSettings()
                .setMaxZoom(10.0f)
                .setDoubleTapZoom(3.0f);
        // The photo listener is applied here and again on every bind, so a listener set after
        // pages exist still reaches them.
        if (this.photoListener != null) {
            this.photoListener.onSetupPhotoView(holder.photoView);
        }
        holder.photoView.getController().enableScrollInViewPager(this.pager);
        holder.photoView.getPositionAnimator().addPositionUpdateListener(new PositionAnimator.PositionUpdateListener() {
            @Override
            public void onPositionUpdate(float position, boolean isLeaving) {
                // Progress may show only while the view sits fully in place at position 1.0;
                // during enter and exit animations it stays hidden.
                holder.progressView.setVisibility(position == 1.0f ? View.VISIBLE : View.INVISIBLE);
            }
        });
        return holder;
    }

    public void clearItem(GalleryViewHolder holder) {
        super.onDestroyHolder(holder);
        // If the load never finished, gestures are still off from bindItem, so they are turned
        // back on before the holder is reused.
        if (holder.fullSizeLoaded) {
            holder.photoView.getController().getSettings().enableGestures();
            holder.fullSizeLoaded = false;
        }
        // Glide.clear cancels any pending request for the view, so a late result cannot land on a
        // reused page; alpha returns to 0 so the next bind fades in from hidden.
        Glide.clear(holder.photoView);
        holder.progressView.animate().cancel();
        holder.progressView.setAlpha(0.0f);
        holder.photoView.setImageDrawable(null);
    }

    public void bindItem(final GalleryViewHolder holder, int position) {
        if (this.photoListener != null) {
            this.photoListener.onSetupPhotoView(holder.photoView);
        }
        // Gestures stay off until the load succeeds, and the flag records that they must be
        // switched back on.
        if (!holder.fullSizeLoaded) {
            holder.photoView.getController().getSettings().disableGestures();
            holder.fullSizeLoaded = true;
        }
        // The fade-in starts only after 300 ms, so a load that ends sooner cancels the animation
        // before anything shows.
        holder.progressView.animate().setStartDelay(300).alpha(1.0f);
        MediaItem imageItem = this.items.get(position);
                Glide.with(context).load(imageItem.getLocation()).listener(new RequestListener<String, GlideDrawable>()
                {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.progressView.animate().cancel();
                        holder.progressView.animate().alpha(0.0f);
                        if (holder.fullSizeLoaded) {
                            holder.photoView.getController().getSettings().enableGestures();
                            holder.fullSizeLoaded = false;
                        }
                        // Returning false lets Glide go on and set the image on the view.
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // The progress fades out on failure; returning false leaves Glide's
                        // default failure handling in place.
                        holder.progressView.animate().alpha(0.0f);
                        return false;
                    }
                }).into(holder.photoView);
    }

    public void setPhotoListener(PhotoViewListener photoListener) {
        this.photoListener = photoListener;
    }

    public void setActive(boolean isActive) {
        // notifyDataSetChanged runs only on a real change, since getCount depends on this flag.
        if (this.isActive != isActive) {
            this.isActive = isActive;
            notifyDataSetChanged();
        }
    }

    @Override   // GalleryPagerBase
    public GalleryPageHolderBase onCreateHolder(ViewGroup container) {
        return createPageHolder(container);
    }

    @Override   // GalleryPagerBase
    public void onBindHolder(GalleryPageHolderBase holder, int position) {
        bindItem((GalleryViewHolder) holder, position);
    }

    @Override   // GalleryPagerBase
    public void onDestroyHolder(GalleryPageHolderBase holder) {
        clearItem((GalleryViewHolder) holder);
    }

    @Override   // GalleryPagerBase
    public int getCount() {
        // A null list also yields zero pages.
        if (this.isActive && this.items != null)
            return this.items.size();
        else
            return 0;
    }
}
