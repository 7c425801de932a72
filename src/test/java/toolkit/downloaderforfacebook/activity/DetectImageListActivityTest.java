/*
 * Tests the image list screen end to end. open() fills a BatchSaveActivity's found images with
 * loopback URLs, clicks its image-list button and builds DetectImageListActivity from the intent
 * that started, so the list arrives just as it does in the app. A LoopbackServer serves one 40×20
 * PNG at every path. Saves land in a temporary folder set as external storage, under
 * FBSaver_By_Sampleapps/photos. Image loads and saves run off the main thread, so waitFor polls a
 * condition while running main-looper work. idle() advances the main looper by 500 ms for posted
 * UI work. recorded() reads back the paths that DownloadRecorder stored.
 */
package toolkit.downloaderforfacebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import toolkit.downloaderforfacebook.LoopbackServer;
import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.GallaryView.pager.GalleryPagerBase;
import toolkit.downloaderforfacebook.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class DetectImageListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LoopbackServer server;
    private ActivityController<BatchSaveActivity> browse;
    private DetectImageListActivity activity;
    private File photos;

    @Before
    public void setUp() throws Exception {
        // Every URL serves these same bytes, so any two saved images have the same length.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server = new LoopbackServer(png.toByteArray());
        // The photos folder is only the expected save location and is not created here.
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        photos = new File(tmp.getRoot(), "FBSaver_By_Sampleapps/photos");
    }

    @After
    public void tearDown() {
        server.close();
        // browse exists only because every test calls open().
        browse.destroy();
    }

    /** Opens the screen as the browse page does: its found images, then its image list button. */
    private void open(String... urls) {
        browse = Robolectric.buildActivity(BatchSaveActivity.class).setup();
        for (String url : urls) {
            MediaItem item = new MediaItem();
            // Each item starts unchecked, so the screen opens with "0 selected".
            item.setChecked(false);
            item.setLocation(url);
            browse.get().imageItems.add(item);
        }
        // The click starts the list activity with the items in its intent, and that same intent
        // builds the screen under test.
        browse.get().findViewById(R.id.FLImageList).performClick();
        Intent intent = shadowOf(browse.get()).getNextStartedActivity();
        assertEquals(DetectImageListActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(DetectImageListActivity.class, intent).setup().get();
        // Idling lets the grid lay out its cells before any test looks them up.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 10 seconds. Sleeping gives the background threads time to work, and
        // idling delivers the results they post. If time runs out, the final assert fails.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private View cell(int position) {
        RecyclerView grid = activity.findViewById(R.id.advanced_grid);
        // Only positions already laid out have a view holder. With three images, all three are
        // laid out, as the child count of 3 shows.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private ToggleButton check(int position) {
        return cell(position).findViewById(R.id.IVCheck);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ArrayList<String> recorded() {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaItem item : new DownloadRecorder(RuntimeEnvironment.getApplication()).loadPaths()) {
            paths.add(item.getLocation());
        }
        return paths;
    }

    @Test
    public void selectsAndSavesTheFoundImages() throws Exception {
        // Each URL has its own query string, yet the saved files are named a.jpg and c.jpg, which
        // shows the name comes from the path without the query.
        open(server.url("a.jpg?x=1"), server.url("b.jpg?x=2"), server.url("c.jpg?x=3"));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.advanced_grid)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.TVNOImage).getVisibility());
        // IVDefult hides once the cell's image has loaded. Cell 2 is checked as one of the three
        // loads.
        waitFor(() -> cell(2).findViewById(R.id.IVDefult).getVisibility() == View.GONE);
        assertNotNull(((ImageView) cell(2).findViewById(R.id.IVImageView)).getDrawable());

        ImageView checkAll = activity.findViewById(R.id.IVCheckA);
        check(1).performClick();
        assertEquals("1 selected", text(R.id.TVImageCount));
        // With only one image checked, FLCheck selects all three and shows check_all. Pressing it
        // again clears every check and shows uncheck_all.
        activity.findViewById(R.id.FLCheck).performClick();
        idle();
        assertEquals(R.drawable.check_all, shadowOf(checkAll.getDrawable()).getCreatedFromResId());
        assertTrue(check(0).isChecked() && check(1).isChecked() && check(2).isChecked());
        assertEquals("3 selected", text(R.id.TVImageCount));
        activity.findViewById(R.id.FLCheck).performClick();
        idle();
        assertEquals(R.drawable.uncheck_all, shadowOf(checkAll.getDrawable()).getCreatedFromResId());
        assertFalse(check(0).isChecked() || check(1).isChecked() || check(2).isChecked());
        assertEquals("0 selected", text(R.id.TVImageCount));

        // With nothing selected, Download only shows a toast and nothing is saved.
        activity.findViewById(R.id.FLDownload).performClick();
        assertEquals("No Photos Selected", ShadowToast.getTextOfLatestToast());

        // The grid shows the found images last found first: cell 0 is c, cell 2 is a.
        check(0).performClick();
        check(2).performClick();
        assertEquals("2 selected", text(R.id.TVImageCount));
        activity.findViewById(R.id.FLDownload).performClick();
        waitFor(() -> "Photos saved".equals(ShadowToast.getTextOfLatestToast()));
        // Only the two selected images are saved. Their lengths are equal because the server sends
        // the same PNG for both.
        assertEquals(2, photos.list().length);
        File a = new File(photos, "a.jpg");
        File c = new File(photos, "c.jpg");
        assertTrue(a.length() > 0 && c.length() == a.length());
        ArrayList<String> paths = recorded();
        assertEquals(2, paths.size());
        assertTrue(paths.contains(a.getPath()) && paths.contains(c.getPath()));
        // After saving, the selection clears through posted work, so the main looper is idled
        // before the checks.
        idle();
        assertFalse(check(0).isChecked() || check(2).isChecked());
        assertEquals("0 selected", text(R.id.TVImageCount));
    }

    @Test
    public void theSelectAllIconFollowsEveryWayOfSelecting() throws Exception {
        open(server.url("a.jpg?x=1"), server.url("b.jpg?x=2"), server.url("c.jpg?x=3"));
        ImageView checkAll = activity.findViewById(R.id.IVCheckA);
        // A tap on the photo selects it as its check does; the checks then complete the set.
        cell(0).findViewById(R.id.IVImageView).performClick();
        check(1).performClick();
        check(2).performClick();
        // Selecting every image, by photo tap or by check, shows check_all. Removing any one
        // brings back uncheck_all.
        assertEquals(R.drawable.check_all, shadowOf(checkAll.getDrawable()).getCreatedFromResId());
        check(2).performClick();
        assertEquals(R.drawable.uncheck_all, shadowOf(checkAll.getDrawable()).getCreatedFromResId());
        // After Select all, one check off and on again is all selected once more.
        activity.findViewById(R.id.FLCheck).performClick();
        idle();
        // Starting from Select all, turning one check off and on again gives all three checked,
        // and the icon follows.
        check(2).performClick();
        check(2).performClick();
        assertEquals(R.drawable.check_all, shadowOf(checkAll.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void keepsAnExistingFileAndGoesOnPastAFailedImage() throws Exception {
        // Nothing listens on port 0, so that image fails to download.
        open(server.url("a.jpg?x=1"), "http://127.0.0.1:0/gone.jpg?x=2", server.url("b.jpg?x=3"));
        // mkdirs returning true shows the folder did not exist yet. Writing a.jpg beforehand makes
        // a 3-byte file sit at its save path.
        assertTrue(photos.mkdirs());
        File a = new File(photos, "a.jpg");
        Files.write(a.toPath(), new byte[]{1, 2, 3});
        // Select all and then Download, so all three images are attempted.
        activity.findViewById(R.id.FLCheck).performClick();
        activity.findViewById(R.id.FLDownload).performClick();
        waitFor(() -> "Some photos could not be saved".equals(ShadowToast.getTextOfLatestToast()));
        // The file already there is left as it is but recorded; the unreachable one is skipped.
        assertEquals(3, a.length());
        // More than 3 bytes means b.jpg holds the PNG and not the pre-written bytes.
        assertTrue(new File(photos, "b.jpg").length() > 3);
        assertFalse(new File(photos, "gone.jpg").exists());
        ArrayList<String> paths = recorded();
        // Two paths are recorded: the kept a.jpg and the new b.jpg. The failed image is not
        // recorded.
        assertEquals(2, paths.size());
        assertTrue(paths.contains(a.getPath()) && paths.contains(new File(photos, "b.jpg").getPath()));
    }

    @Test
    public void opensAnImageFullScreenAndTogglesZoom() throws Exception {
        open(server.url("a.jpg?x=1"), server.url("b.jpg?x=2"));
        View background = activity.findViewById(R.id.advanced_full_background);
        View fullToolbar = activity.findViewById(R.id.advanced_full_toolbar);
        // The full-screen background stays INVISIBLE until an image is opened.
        assertEquals(View.INVISIBLE, background.getVisibility());

        // IVOpen on cell 1 opens the pager at position 1. The counter shows that position counting
        // from one, out of the total: "2/2".
        cell(1).findViewById(R.id.IVOpen).performClick();
        idle();
        ViewPager pager = activity.findViewById(R.id.advanced_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, background.getVisibility());
        assertEquals(View.VISIBLE, fullToolbar.getVisibility());
        assertEquals("2/2", text(R.id.TVCurrentImage));
        // FLCheckA in full screen selects the image being shown. The grid's check for cell 1 still
        // shows this after back.
        activity.findViewById(R.id.FLCheckA).performClick();
        assertEquals("1 selected", text(R.id.TVImageCount));
        // Double-tap zoom is on by default, so a double tap reaches 3× the fitted scale.
        assertEquals(3f, zoomOnDoubleTap(pager), 0.01f);

        // Back from full screen hides the background and toolbar without finishing the activity.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(View.INVISIBLE, background.getVisibility());
        assertEquals(View.INVISIBLE, fullToolbar.getVisibility());
        assertTrue(check(1).isChecked());

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The first toolbar item is Zoom and starts checked. Unchecking it turns double-tap zoom
        // off, so the scale stays at 1×.
        MenuItem zoom = menu.getItem(0);
        assertEquals("Zoom", zoom.getTitle().toString());
        assertTrue(zoom.isChecked());
        menu.performIdentifierAction(zoom.getItemId(), 0);
        idle();
        assertFalse(menu.findItem(zoom.getItemId()).isChecked());
        cell(0).findViewById(R.id.IVOpen).performClick();
        idle();
        assertEquals(1f, zoomOnDoubleTap(pager), 0.01f);
        activity.onBackPressed();
        idle();
        // Checking Zoom again brings back the 3× double tap.
        menu.performIdentifierAction(zoom.getItemId(), 0);
        idle();
        assertTrue(menu.findItem(zoom.getItemId()).isChecked());
        cell(0).findViewById(R.id.IVOpen).performClick();
        idle();
        assertEquals(3f, zoomOnDoubleTap(pager), 0.01f);

        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        // With nothing open full screen, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Checks that the page shown is opaque, waits for its photo, double taps it and gives the zoom it reached. */
    private float zoomOnDoubleTap(ViewPager pager) throws Exception {
        // The adapter is cast to reach the view of the current page.
        GalleryPagerBase adapter = (GalleryPagerBase) pager.getAdapter();
        View page = adapter.getPageHolder(pager.getCurrentItem()).view;
        // An alpha of exactly 1 shows the page has fully faded in.
        assertEquals(1f, page.getAlpha(), 0f);
        final ImageView photo = page.findViewById(R.id.photo_full_image);
        waitFor(() -> photo.getDrawable() != null);
        idle();
        // The scale is read after the photo has loaded and the looper has idled, so it is the
        // settled fitted scale.
        float before = scale(photo);
        long t = SystemClock.uptimeMillis();
        float x = photo.getWidth() / 2f;
        float y = photo.getHeight() / 2f;
        // Two 50 ms taps at the center, starting 100 ms apart, fall within the standard double-tap
        // timeout.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The result is a ratio. For example, a fitted scale of 0.5 that becomes 1.5 gives 3.
        return scale(photo) / before;
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Index 0 of the 3×3 matrix is the x scale, which stands for the zoom when scaling is
        // uniform.
        return values[0];
    }
}
