/*
 * Robolectric tests for HomeActivity: its row of recent records, its buttons that open other
 * screens or share the app, the how-to-use panel closed by back, and the empty label refreshed on
 * resume. Records are written through DownloadRecorder with the application context, before the
 * activity is built or between pause and resume. The click helper clicks, drains the main looper
 * and returns the next activity the screen started.
 */
package toolkit.downloaderforfacebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Same application the activity runs in, so records written here are the ones it loads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * newFile creates an empty real file, and its absolute path is what gets recorded.
     */
    private String record(String name) throws Exception {
        File file = folder.newFile(name);
        new DownloadRecorder(context).savePath(file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The row item's play icon tells a video from a photo, which shows the order of the row.
    private static boolean showsPlayIcon(RecyclerView row, int index) {
        return row.getChildAt(index).findViewById(R.id.IVPlay).getVisibility() == View.VISIBLE;
    }

    /**
     * The looper is drained before reading the started intent, in case the click posts the launch.
     */
    private static Intent click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void rowListsRecordsNewestFirstAndButtonsOpenTheirScreens() throws Exception {
        // The photo is recorded first, so the video is the newest and must fill the first slot.
        record("photo.jpg");
        record("clip.mp4");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();

        RecyclerView row = home.findViewById(R.id.RVStatusList);
        assertEquals(2, row.getChildCount());
        assertTrue("newest (the video) first", showsPlayIcon(row, 0));
        assertFalse(showsPlayIcon(row, 1));
        assertEquals(View.GONE, home.findViewById(R.id.TVEmpty).getVisibility());

        assertEquals(BatchSaveActivity.class.getName(), click(home, R.id.IBBrowse_Facebook).getComponent().getClassName());
        assertEquals(DownloadsActivity.class.getName(), click(home, R.id.IBSavedStories).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), click(home, R.id.IBSetting).getComponent().getClassName());

        // The share button opens a chooser whose send text contains the app's package name.
        Intent chooser = click(home, R.id.IBShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(context.getPackageName()));
    }

    @Test
    public void howToUseIsClosedByTheFirstBackAndOnlyTheSecondLeaves() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        View panel = home.findViewById(R.id.LLHow_To_Use);
        assertEquals(View.GONE, panel.getVisibility());

        home.findViewById(R.id.IBHow_To_Use).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Back closes the open panel instead of leaving.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // The panel stays visible while it slides out, and is hidden after 300 ms.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Advancing the main looper 300 ms lets the slide-out animation end and hide the panel.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());

        // Close does the same as back.
        home.findViewById(R.id.IBHow_To_Use).performClick();
        home.findViewById(R.id.BTNClose).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(home.isFinishing());

        // With the panel closed, the next back finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void emptyLabelFollowsTheRecordsOnResume() throws Exception {
        // Nothing is recorded yet, so the label shows and the row is empty.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        idle();
        RecyclerView row = home.findViewById(R.id.RVStatusList);
        assertEquals(View.VISIBLE, home.findViewById(R.id.TVEmpty).getVisibility());
        assertEquals(0, row.getChildCount());

        // A file saved on another screen shows up when Home comes back, and the label goes.
        // Saving the same path again is refused, so it is listed once.
        String path = record("saved.jpg");
        new DownloadRecorder(context).savePath(path);
        // Pausing and resuming the same activity makes it reload the records.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.TVEmpty).getVisibility());
        assertEquals(1, row.getChildCount());

        // A record deleted elsewhere leaves the row, and the label comes back.
        new DownloadRecorder(context).deletePath(path);
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.TVEmpty).getVisibility());
        assertEquals(0, row.getChildCount());
    }
}
