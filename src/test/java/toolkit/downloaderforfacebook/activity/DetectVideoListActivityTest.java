/*
 * Robolectric tests for the detected-video list screen, reached the way users reach it. openList
 * fills BatchSaveActivity's found videos, clicks its list button, and builds
 * DetectVideoListActivity from the intent that click started. Rows are then found by their shown
 * file name and checked through view visibility and the drawable resource behind the first button.
 * Progress reaches the screen as local broadcasts that mirror DownloadService. A download counts
 * as done once DownloadRecorder holds its path. The static broadcast-manager singleton is cleared
 * before each test, and both activity controllers are torn down after it.
 */
package toolkit.downloaderforfacebook.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import toolkit.downloaderforfacebook.LoopbackServer;
import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.StorageHelper;
import toolkit.downloaderforfacebook.model.DetectedVideo;
import toolkit.downloaderforfacebook.service.DownloadService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the detected-video list, its Download row following DownloadService's broadcasts, and Watch. */
@RunWith(RobolectricTestRunner.class)
public class DetectVideoListActivityTest {
    /**
     * Gives each test fresh real files for saved videos, which the screen's open and share actions
     * point at.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by openList and used by tearDown, so every test has to open the list before it ends.
     */
    private ActivityController<BatchSaveActivity> batch;
    private ActivityController<DetectVideoListActivity> list;

    // LocalBroadcastManager keeps the first instance made in the run, and with it that test's
    // application (and database) as the receivers' context.
    @Before
    public void forgetBroadcastManager() throws Exception {
        // The field is private and static, so reflection reaches it, and set takes null as its
        // target object; the next getInstance then builds a manager bound to this test's
        // application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Runs both activities through the rest of their lifecycle so neither stays live into the
        // next test.
        list.pause().stop().destroy();
        batch.pause().stop().destroy();
    }

    /**
     * A blank 40×30 RGB image encoded as PNG, served as the thumbnail body so the row's image view
     * gets a real decodable picture.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Sends a row update the way DownloadService does: a local broadcast with the video attached. */
    private void broadcast(DetectVideoListActivity activity, String url, int progress) {
        // Only the URL decides which row changes; the id stays 12 for every call, and the test
        // shows another URL with that same id leaves the row alone.
        DetectedVideo update = new DetectedVideo();
        update.setUrl(url);
        update.setId(12);
        update.setProgress(progress);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("send.request.ui.changes").putExtra("Download", update));
        // LocalBroadcastManager hands the intent to receivers on the main looper, so it is drained
        // here before the caller's assertions read the row.
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the list as the browse page does: its found videos (URL, thumbnail), then its video list button. */
    private DetectVideoListActivity openList(String... urlsAndThumbnails) {
        batch = Robolectric.buildActivity(BatchSaveActivity.class).setup();
        // Arguments come in URL and thumbnail pairs, so an odd count would index past the array at
        // i + 1.
        for (int i = 0; i < urlsAndThumbnails.length; i += 2) {
            DetectedVideo video = new DetectedVideo();
            video.setUrl(urlsAndThumbnails[i]);
            video.setThumbnailUrl(urlsAndThumbnails[i + 1]);
            batch.get().videoItems.add(video);
        }
        // The list is opened by the real button, so the started intent carries whatever extras
        // BatchSaveActivity puts on it.
        batch.get().findViewById(R.id.FLVideoList).performClick();
        Intent open = shadowOf(batch.get()).getNextStartedActivity();
        // setup takes the activity through create, start, resume and visible, so the RecyclerView
        // has laid out its rows by the time this returns.
        list = Robolectric.buildActivity(DetectVideoListActivity.class, open).setup();
        return list.get();
    }

    /** The row whose file name is shown as the given name. */
    private static View row(DetectVideoListActivity activity, String name) {
        // Only attached children are searched, so a video scrolled off screen is not found and the
        // helper throws.
        RecyclerView videos = activity.findViewById(R.id.RVVideoList);
        for (int i = 0; i < videos.getChildCount(); i++) {
            View row = videos.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.TVFileName)).getText().toString())) return row;
        }
        throw new AssertionError("no row for " + name);
    }

    private static int firstButton(View row) {
        // getCreatedFromResId returns the drawable resource the background was inflated from,
        // which lets tests compare against R.drawable ids.
        return shadowOf(row.findViewById(R.id.BTNFirst).getBackground()).getCreatedFromResId();
    }

    @Test
    public void listsVideoDownloadsItAndOpensOrSharesTheFile() throws Exception {
        // try-with-resources shuts the loopback server at the end of the test, even when an
        // assertion fails.
        try (LoopbackServer server = new LoopbackServer(png())) {
            // The query part is not shown: the row for this URL is named plain clip.mp4.
            String url = server.url("clip.mp4?x=1");
            DetectVideoListActivity activity = openList(url, server.url("thumb.png"));

            View row = row(activity, "clip.mp4");
            ImageView thumbnail = row.findViewById(R.id.IVThumb);
            // The thumbnail is fetched off the main thread, so this polls up to 100 times,
            // sleeping 100 ms and advancing the main looper 100 ms each time, about ten seconds at
            // most.
            for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertNotNull(thumbnail.getDrawable());
            assertEquals(View.GONE, activity.findViewById(R.id.TVNOVideo).getVisibility());

            // Watch streams the URL
            row.findViewById(R.id.FLSecond).performClick();
            Intent watch = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), watch.getComponent().getClassName());
            assertEquals(url, watch.getStringExtra("Video_Url"));

            // Download starts the service with the video and shows 0%
            View first = row.findViewById(R.id.FLFirst);
            first.performClick();
            Intent service = shadowOf(activity).getNextStartedService();
            assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
            assertEquals("start.download.detect.video", service.getAction());
            assertEquals(url, ((DetectedVideo) service.getSerializableExtra("Download")).getUrl());
            TextView progressText = row.findViewById(R.id.TVProgress);
            assertEquals("0%", progressText.getText().toString());
            assertEquals(View.GONE, first.getVisibility());

            // rows are matched by URL: another video's progress leaves this row alone
            broadcast(activity, server.url("other.mp4?x=1"), 70);
            assertEquals("0%", progressText.getText().toString());
            broadcast(activity, url, 40);
            assertEquals("40%", progressText.getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.Progress).getVisibility());

            // the service records the file, then sends 100: the row turns into open / share
            File saved = tmp.newFile("clip.mp4");
            new DownloadRecorder(activity).savePath(saved.getPath());
            broadcast(activity, url, 100);
            assertEquals(View.VISIBLE, first.getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.Progress).getVisibility());
            assertEquals(View.GONE, progressText.getVisibility());

            // The done row's first button plays the local path and marks the intent as coming from
            // a download.
            first.performClick();
            Intent play = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals(saved.getPath(), play.getStringExtra("Video_Url"));
            assertTrue(play.getBooleanExtra("From_Download", false));

            // In the done state the second button shares the file, wrapped in a chooser.
            row.findViewById(R.id.FLSecond).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("video/*", share.getType());
            assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void onlyAVideoWhoseOwnFileWasSavedShowsAsDone() throws Exception {
        // The recorder and storage helper use the same application the activity reads its records
        // from.
        Context context = RuntimeEnvironment.getApplication();
        // myclip.mp4 was saved as a plain file, then saf.mp4 into a chosen folder as a document Uri.
        File myclip = tmp.newFile("myclip.mp4");
        new DownloadRecorder(context).savePath(myclip.getPath());
        // The flag is set between the two saves, so the plain path is recorded first and the
        // document URI second.
        new StorageHelper(context).markMainDirSelected();
        new DownloadRecorder(context).savePath("content://com.android.externalstorage.documents/tree/primary%3ADL"
                + "/document/primary%3ADL%2FFBSaver_By_Sampleapps%2Fvideos%2Fsaf.mp4");
        // Port 0 cannot be connected to, so thumbnails never load; this test only checks names and
        // buttons.
        String thumbnail = "http://127.0.0.1:0/thumb.png";
        DetectVideoListActivity activity = openList("http://127.0.0.1:0/v/myclip.mp4?x=1", thumbnail,
                "http://127.0.0.1:0/v/clip.mp4?y=2", thumbnail, "http://127.0.0.1:0/v/saf.mp4?z=3", thumbnail);

        // myclip.mp4 matches its plain-file record and saf.mp4 the file name at the end of its
        // document URI, so both show the open icon.
        assertEquals(R.drawable.video_open, firstButton(row(activity, "myclip.mp4")));
        assertEquals(R.drawable.video_open, firstButton(row(activity, "saf.mp4")));
        // clip.mp4 was never saved, though myclip.mp4's name ends with it.
        assertEquals(R.drawable.video_download, firstButton(row(activity, "clip.mp4")));

        // Opening plays the recorded local path, not the remote URL the video was found at.
        row(activity, "myclip.mp4").findViewById(R.id.FLFirst).performClick();
        assertEquals(myclip.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("Video_Url"));
    }

    @Test
    public void aRecycledRowShowsItsOwnVideoAndNotAnotherOnesDownload() throws Exception {
        // 28 entries make 14 URL and thumbnail pairs, named clip0, clip2 … clip26 after their even
        // index.
        String[] found = new String[28];
        for (int i = 0; i < found.length; i += 2) {
            found[i] = "http://127.0.0.1:0/v/clip" + i + ".mp4?x=1";
            found[i + 1] = "http://127.0.0.1:0/thumb.png";
        }
        // The first row (the last video found) is downloading while the list opens, then ends.
        CountDownLatch end = new CountDownLatch(1);
        // The thread is named after clip26's URL and blocks on the latch; while it runs, the
        // clip26 row opens showing its progress text.
        Thread download = new Thread(() -> {
            try {
                end.await();
            } catch (InterruptedException ignored) {
            }
        }, found[26]);
        download.start();
        DetectVideoListActivity activity = openList(found);
        assertEquals(View.VISIBLE, row(activity, "clip26.mp4").findViewById(R.id.TVProgress).getVisibility());
        // Releasing the latch and joining ends the thread before scrolling, so no row should still
        // show progress.
        end.countDown();
        download.join();

        RecyclerView videos = activity.findViewById(R.id.RVVideoList);
        // Forty 40-pixel scrolls move 1600 pixels, so row views are recycled and rebound for other
        // videos many times.
        for (int step = 0; step < 40; step++) {
            videos.scrollBy(0, 40);
            for (int i = 0; i < videos.getChildCount(); i++) {
                View row = videos.getChildAt(i);
                // clip26 is skipped because its own row may still carry the progress state it
                // opened with.
                if ("clip26.mp4".equals(((TextView) row.findViewById(R.id.TVFileName)).getText().toString())) continue;
                // Every other row must show its download button and hide progress, proving the
                // clip26 state did not follow a recycled view.
                assertEquals(View.VISIBLE, row.findViewById(R.id.FLFirst).getVisibility());
                assertEquals(View.GONE, row.findViewById(R.id.TVProgress).getVisibility());
            }
        }
    }
}
