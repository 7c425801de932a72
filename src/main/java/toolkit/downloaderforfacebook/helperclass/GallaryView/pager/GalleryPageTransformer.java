package toolkit.downloaderforfacebook.helperclass.GallaryView.pager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades a page as it slides away from the middle; a page in place is fully opaque.
 */
public class GalleryPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
