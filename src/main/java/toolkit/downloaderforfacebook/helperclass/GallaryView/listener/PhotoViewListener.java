package toolkit.downloaderforfacebook.helperclass.GallaryView.listener;

import toolkit.downloaderforfacebook.helperclass.GallaryView.views.GestureImageView;

/**
 * Called by the pager adapters each time they create or bind a photo view, so its settings can be
 * applied.
 */
public interface PhotoViewListener {
    void onSetupPhotoView(GestureImageView view);
}
