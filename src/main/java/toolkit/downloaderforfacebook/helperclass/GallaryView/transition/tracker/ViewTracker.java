package toolkit.downloaderforfacebook.helperclass.GallaryView.transition.tracker;

import android.view.View;

/**
 * Maps a position to the view that shows it, or null when no view shows it right now.
 */
public interface ViewTracker {
    View getViewAt(int position);
}
