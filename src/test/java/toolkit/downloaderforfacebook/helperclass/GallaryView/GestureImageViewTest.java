/*
 * Drives a GestureImageView under Robolectric with hand-built touch events and reads its zoom back
 * from the image matrix. setUp gives the view a fixed layout so the fitted scale is known in
 * advance. Each test changes the controller's Settings, then replays double taps or two-finger
 * pinches and checks the matrix. doubleTap idles the main looper itself, so a zoom it starts has
 * settled before the next reading.
 */
package toolkit.downloaderforfacebook.helperclass.GallaryView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import toolkit.downloaderforfacebook.helperclass.GallaryView.views.GestureImageView;

@RunWith(RobolectricTestRunner.class)
public class GestureImageViewTest {
    private GestureImageView view;
    private GestureImageView.Settings settings;

    /** A 100 x 50 image in a 400 x 400 view: fitted at scale 4, 100 px from the top. */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        view = new GestureImageView(activity);
        root.addView(view, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(root);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // Measures and lays out by hand so the view has its 400 x 400 size before the first matrix
        // reading.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);
        // Tests change this object between gestures and expect the next gesture to obey the new
        // limits.
        settings = view.getController().getSettings();
    }

    /**
     * Matrix.getValues lays the values out so that index 0 is the x scale, 2 the x translation and
     * 5 the y translation.
     */
    private float[] matrix() {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    /**
     * Gives the zoom relative to the fit: the fitted x scale of 4 reads as 1, so an x scale of 12
     * reads as 3.
     */
    private float zoom() {
        return matrix()[0] / 4f;
    }

    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point, each 50 ms long and starting 100 ms apart, close enough
        // together to count as one double tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 100, 200, 0));
        // Runs a second of queued main-looper work, so a zoom animation started by the taps
        // reaches its end before the caller reads the matrix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Two fingers on the middle row, spread from 200 px apart to 400 px apart. */
    private void pinchOut() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 1, 100);
        // Packs pointer index 1 into the action bits, marking the second finger as the one going
        // down.
        touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100);
        for (int step = 1; step <= 10; step++) {
            // Each step moves both fingers 10 px outward; after step 10 they sit at x = 0 and x =
            // 400.
            touch(t, t + 10 + 10 * step, MotionEvent.ACTION_MOVE, 2, 100 - 10 * step);
        }
        touch(t, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0);
        touch(t, t + 130, MotionEvent.ACTION_UP, 1, 0);
    }

    /** The first finger at x, the second mirrored about the middle (x = 400 - x). */
    private void touch(long down, long time, int action, int count, float x) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids 0 and 1 stay the same in every event, so the view can follow the same two
            // fingers from one event to the next.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x : 400 - x;
            coords[i].y = 200;
        }
        // The trailing arguments are zero meta and button state, unit x and y precision, and zero
        // device id, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void zoomsToTheDoubleTapZoomAndBackNeverPastTheMax() {
        // Before any gesture the matrix holds the fitted scale of 4.
        assertEquals(4f, matrix()[0], 0.01f);
        settings.setMaxZoom(10f).setDoubleTapZoom(3f);
        doubleTap();
        assertEquals(3f, zoom(), 0.01f);
        doubleTap();
        assertEquals(1f, zoom(), 0.01f);
        // Back at the fit: the image is centred again.
        assertEquals(0f, matrix()[2], 0.01f);
        assertEquals(100f, matrix()[5], 0.01f);

        pinchOut();
        // The fingers end twice as far apart, but the test only asks for more than 1.5, not
        // exactly 2.
        assertTrue(zoom() > 1.5f);
        settings.setMaxZoom(3f);
        // Three more pinches would go past 3, so the zoom must stop exactly at the newly lowered
        // max.
        pinchOut();
        pinchOut();
        pinchOut();
        assertEquals(3f, zoom(), 0.01f);
        // A double tap while zoomed in goes back to the fit.
        doubleTap();
        assertEquals(1f, zoom(), 0.01f);

        // A double-tap zoom above the max stops at the max.
        settings.setMaxZoom(2f);
        doubleTap();
        assertEquals(2f, zoom(), 0.01f);
        doubleTap();
        assertEquals(1f, zoom(), 0.01f);
    }

    @Test
    public void noZoomWhileGesturesAreDisabled() {
        settings.setMaxZoom(10f).setDoubleTapZoom(3f);
        settings.disableGestures();
        doubleTap();
        pinchOut();
        // With gestures disabled, neither the double tap nor the pinch moves the zoom off the fit.
        assertEquals(1f, zoom(), 0.01f);
        settings.enableGestures();
        pinchOut();
        assertTrue(zoom() > 1.5f);
    }
}
