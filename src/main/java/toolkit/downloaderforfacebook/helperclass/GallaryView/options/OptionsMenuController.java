package toolkit.downloaderforfacebook.helperclass.GallaryView.options;

import android.view.Menu;
import android.view.MenuItem;

import toolkit.downloaderforfacebook.helperclass.GallaryView.listener.PhotoViewListener;
import toolkit.downloaderforfacebook.helperclass.GallaryView.views.GestureImageView;

/**
 * The "Zoom" option: a checkable menu item, on at first, applied to each photo view as the pager
 * sets it up.
 */
public class OptionsMenuController implements PhotoViewListener {
    private static final int ZOOM_ITEM_ID = Menu.FIRST;
    /**
     * The max zoom the pager adapters give their photo views.
     */
    private static final float MAX_ZOOM = 10f;
    private boolean zoomEnabled = true;

    public boolean createMenu(Menu menu) {
        menu.add(Menu.NONE, ZOOM_ITEM_ID, Menu.NONE, "Zoom").setCheckable(true).setChecked(zoomEnabled);
        return true;
    }

    /**
     * Flips the Zoom item; false for any other item.
     */
    public boolean handleItemSelected(MenuItem item) {
        if (item.getItemId() != ZOOM_ITEM_ID) {
            return false;
        }
        zoomEnabled = !zoomEnabled;
        item.setChecked(zoomEnabled);
        return true;
    }

    /**
     * With zoom off the max zoom is 1, so pinch and double tap leave the photo as it is.
     */
    @Override
    public void onSetupPhotoView(GestureImageView view) {
        view.getController().getSettings().setMaxZoom(zoomEnabled ? MAX_ZOOM : 1f);
    }
}
