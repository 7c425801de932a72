/*
 * Starts DownloadService with a DetectedVideo for a URL served by a local LoopbackServer. It waits
 * for the download thread, which is named after that URL, then checks the saved file, the
 * DownloadRecorder entry and the progress broadcasts. A local receiver registered in setUp stores
 * every video sent with the "send.request.ui.changes" action in received and its progress in
 * progresses; tearDown removes it. StorageHelper starts on a temporary folder. Tests on a chosen
 * document folder switch it through DocumentFolderProvider before downloading.
 */
package toolkit.downloaderforfacebook.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import toolkit.downloaderforfacebook.DocumentFolderProvider;
import toolkit.downloaderforfacebook.LoopbackServer;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.StorageHelper;
import toolkit.downloaderforfacebook.model.DetectedVideo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: DownloadService saves a detected video into the Videos folder, records it and broadcasts progress. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    private final byte[] body = new byte[5000];
    private final List<DetectedVideo> received = new ArrayList<>();
    private final List<Integer> progresses = new ArrayList<>();
    /**
     * Stores each broadcast video and its progress in arrival order, so tests can check both the
     * count and the last value.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            DetectedVideo video = (DetectedVideo) intent.getSerializableExtra("Download");
            received.add(video);
            progresses.add(video.getProgress());
        }
    };
    private File videos;

    @Before
    public void setUp() {
        // Bytes run 0 to 255 and repeat, so a zero-filled file of the right length fails the
        // comparison.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        new StorageHelper(context).saveMainDirPath(tmp.getRoot().getPath());
        videos = new File(tmp.getRoot(), "FBSaver_By_Sampleapps/videos");
        // Registered before any download starts, so no progress broadcast is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("send.request.ui.changes"));
    }

    @After
    public void tearDown() {
        // Unregistering keeps this receiver from collecting broadcasts sent during the next test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Starts the service as DetectedVideoAdapter's Download does and waits (bounded) for its thread, named after the URL. */
    private void download(String url) throws InterruptedException {
        // Only the URL is set on the video that the service is given.
        DetectedVideo video = new DetectedVideo();
        video.setUrl(url);
        Intent intent = new Intent(context, DownloadService.class).setAction("start.download.detect.video").putExtra("Download", video);
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // Waits up to 10 s for each thread whose name equals the URL, so the wait stays bounded if
        // the thread never finishes.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(url)) thread.join(10000);
        }
        // LocalBroadcastManager delivers through the main looper, so idling it hands the queued
        // broadcasts to the receiver before the assertions run.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void downloadsIntoVideosFolderRecordsAndBroadcasts() throws Exception {
        try (LoopbackServer server = new LoopbackServer(body)) {
            download(server.url("clip.mp4?x=1"));
            File saved = new File(videos, "clip.mp4");
            assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
            assertEquals(saved.getPath(), new DownloadRecorder(context).loadPaths().get(0).getLocation());
            // a progress broadcast from the first chunk, then the final one
            assertTrue(progresses.size() >= 2);
            assertEquals(100, (int) progresses.get(progresses.size() - 1));
            // Every broadcast must carry the downloaded URL, query included.
            for (DetectedVideo video : received) assertEquals(server.url("clip.mp4?x=1"), video.getUrl());
        }
    }

    @Test
    public void fileOfFullSizeIsNotWrittenAgain() throws Exception {
        assertTrue(videos.mkdirs());
        File saved = new File(videos, "clip.mp4");
        // A file with all 5000 bytes already exists before the download starts.
        Files.write(saved.toPath(), body);
        try (LoopbackServer server = new LoopbackServer(body)) {
            download(server.url("clip.mp4?x=1"));
        }
        // The length must stay 5000, the file must still be recorded, and exactly one broadcast,
        // at 100, must be sent.
        assertEquals(body.length, saved.length());
        assertEquals(saved.getPath(), new DownloadRecorder(context).loadPaths().get(0).getLocation());
        assertEquals(1, progresses.size());
        assertEquals(100, (int) progresses.get(0));
    }

    @Test
    public void resumesAPartFileWithTheRestAndNeverShowsMoreThanAll() throws Exception {
        assertTrue(videos.mkdirs());
        File saved = new File(videos, "clip.mp4");
        // Leaves 1000 of the 5000 bytes still to fetch.
        Files.write(saved.toPath(), Arrays.copyOf(body, 4000));
        try (LoopbackServer server = new LoopbackServer(body)) {
            download(server.url("clip.mp4?x=1"));
        }
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        // While the remaining 1000 bytes arrive, every progress value must stay at or below 100,
        // and the last one must be 100.
        for (int progress : progresses) assertTrue(progress <= 100);
        assertEquals(100, (int) progresses.get(progresses.size() - 1));
    }

    @Test
    public void inAChosenFolderAPartFileIsResumedInPlace() throws Exception {
        File folder = tmp.newFolder("picked");
        // Moves saving into a document tree over the picked folder and marks it selected, so the
        // part file below is the one the service finds.
        new StorageHelper(context).saveMainDirPath(DocumentFolderProvider.tree(folder));
        new StorageHelper(context).markMainDirSelected();
        File saf = new File(folder, "FBSaver_By_Sampleapps/videos");
        assertTrue(saf.mkdirs());
        File part = new File(saf, "clip.mp4");
        // Puts 3000 of the 5000 bytes in place under the chosen folder.
        Files.write(part.toPath(), Arrays.copyOf(body, 3000));
        try (LoopbackServer server = new LoopbackServer(body)) {
            download(server.url("clip.mp4?x=1"));
        }
        // Only clip.mp4 may be in the folder afterwards, so the rest must be added to the part
        // file and not written as a second file beside it.
        assertArrayEquals(new String[]{"clip.mp4"}, saf.list());
        assertArrayEquals(body, Files.readAllBytes(part.toPath()));
        String recorded = new DownloadRecorder(context).loadPaths().get(0).getLocation();
        // The recorded location is a document URI, and its document id must be the part file's own
        // path.
        assertEquals(part.getPath(), DocumentsContract.getDocumentId(Uri.parse(recorded)));
        assertEquals(100, (int) progresses.get(progresses.size() - 1));
    }

    @Test
    public void failedDownloadRecordsNothingAndRemovesItsNotification() throws Exception {
        LoopbackServer server = new LoopbackServer(body);
        String url = server.url("clip.mp4?x=1");
        // The server is closed before the request is made, so the connection fails.
        server.close();
        download(url);
        // So ends a 404 answer, empty or not, in the app's folder and then in a chosen one.
        File picked = tmp.newFolder("picked");
        // On the false pass the app folder under tmp is used; on the true pass StorageHelper is
        // switched to a document tree over picked and marked selected.
        for (boolean chosen : new boolean[]{false, true}) {
            if (chosen) {
                new StorageHelper(context).saveMainDirPath(DocumentFolderProvider.tree(picked));
                new StorageHelper(context).markMainDirSelected();
            }
            for (byte[] answer : new byte[][]{new byte[0], "Not Found".getBytes()}) {
                try (LoopbackServer missing = new LoopbackServer(answer, 404)) {
                    download(missing.url("clip.mp4?x=1"));
                }
            }
        }
        assertFalse(new File(videos, "clip.mp4").exists());
        // Neither 404 answer may leave a file in the chosen folder's videos directory, so it must
        // list as empty.
        assertArrayEquals(new String[0], new File(picked, "FBSaver_By_Sampleapps/videos").list());
        assertTrue(new DownloadRecorder(context).loadPaths().isEmpty());
        // A failed download must send no progress broadcast at all, not even one at 0.
        assertTrue(received.isEmpty());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification may remain from any of the five failed downloads.
        assertEquals(0, shadowOf(notifications).size());
    }
}
