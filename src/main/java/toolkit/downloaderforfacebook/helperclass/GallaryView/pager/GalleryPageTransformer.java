package toolkit.downloaderforfacebook.helperclass.GallaryView.pager;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades a page as it slides away from the middle; a page in place is fully opaque. A page not laid
 * out yet has no real position (the pager opening on it places it only after this call), so it
 * stays opaque until the next scroll.
 */
public class GalleryPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(ViewCompat.isLaidOut(page) ? Math.max(0f, 1f - Math.abs(position)) : 1f);
    }
}
