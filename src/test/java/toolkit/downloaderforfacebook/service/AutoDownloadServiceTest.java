/*
 * Starts AutoDownloadService with a URL served by a local LoopbackServer and waits for its worker
 * thread. It then checks the saved file, the DownloadRecorder entry and the notification posted
 * under the request's id. setUp points StorageHelper at a temporary folder, so the files the
 * service writes land under tmp. The failure test switches StorageHelper to a chosen document
 * folder partway through. download is the only way the tests start the service; it returns the
 * notification left under id 7, or null when none remains.
 */
package toolkit.downloaderforfacebook.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
import java.util.Arrays;

import toolkit.downloaderforfacebook.DocumentFolderProvider;
import toolkit.downloaderforfacebook.LoopbackServer;
import toolkit.downloaderforfacebook.activity.DownloadsActivity;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.StorageHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: AutoDownloadService saves a URL into the Videos folder under its notification and records it. */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    private final byte[] body = new byte[3000];
    private File videos;

    @Before
    public void setUp() {
        // Fills the body with a varying pattern rather than zeros, so a zero-filled file of the
        // right length fails the byte comparisons.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        new StorageHelper(context).saveMainDirPath(tmp.getRoot().getPath());
        // The folder where the tests expect the service to write, below the saved main directory.
        videos = new File(tmp.getRoot(), "FBSaver_By_Sampleapps/videos");
    }

    /** Starts the service as BatchSaveActivity's Download does and waits (bounded) for its download thread. */
    private Notification download(String url) throws InterruptedException {
        // Id 7 set here is the same id used to look up the notification at the end.
        Intent intent = new Intent(context, AutoDownloadService.class).putExtra("Download_Url", url).putExtra("Download_Id", 7);
        Robolectric.buildService(AutoDownloadService.class, intent).create().startCommand(0, 1);
        // Waits up to 10 s for each thread whose class is named AutoDownloadThread, so the test
        // neither reads a half-written file nor hangs if the thread never ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("AutoDownloadThread")) thread.join(10000);
        }
        // Runs posted main-looper work so the last change to the notification is applied before it
        // is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    }

    @Test
    public void downloadsWithNotificationAndRecords() throws Exception {
        Notification notification;
        try (LoopbackServer server = new LoopbackServer(body)) {
            // The query is dropped from the saved name: "clip.mp4?x=1" is stored as clip.mp4.
            notification = download(server.url("clip.mp4?x=1"));
        }
        File saved = new File(videos, "clip.mp4");
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        // The first recorded entry must be the saved file's path.
        assertEquals(saved.getPath(), new DownloadRecorder(context).loadPaths().get(0).getLocation());
        assertEquals("Download Completed", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Click to open all downloads", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open DownloadsActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DownloadsActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void failedDownloadIsNotRecorded() throws Exception {
        LoopbackServer server = new LoopbackServer(body);
        String url = server.url("clip.mp4?x=1");
        // The server is closed before the request is made, so the connection fails.
        server.close();
        // The notification of the failed download is taken away.
        assertNull(download(url));
        assertFalse(new File(videos, "clip.mp4").exists());
        assertTrue(new DownloadRecorder(context).loadPaths().isEmpty());
        // So ends a 404 answer, empty or not, in the app's folder and then in a chosen one: no file, no record.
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
                    // Each 404 answer must also leave no notification under id 7.
                    assertNull(download(missing.url("clip.mp4?x=1")));
                }
            }
        }
        assertFalse(new File(videos, "clip.mp4").exists());
        // Neither 404 answer may leave a file in the chosen folder's videos directory, so it must
        // list as empty.
        assertArrayEquals(new String[0], new File(picked, "FBSaver_By_Sampleapps/videos").list());
        assertTrue(new DownloadRecorder(context).loadPaths().isEmpty());
    }

    @Test
    public void resumesAPartFileAndLeavesAWholeOneAsItIs() throws Exception {
        assertTrue(videos.mkdirs());
        File saved = new File(videos, "clip.mp4");
        // Writes a part file holding the first 1000 of the 3000 bytes.
        Files.write(saved.toPath(), Arrays.copyOf(body, 1000));
        try (LoopbackServer server = new LoopbackServer(body)) {
            // The first run fetches the missing 2000 bytes and completes the file.
            download(server.url("clip.mp4?x=1"));
            assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
            // The second run finds the file already whole and must leave its bytes as they are.
            download(server.url("clip.mp4?x=1"));
        }
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aLinkWithoutAQueryIsSavedUnderItsWholeName() throws Exception {
        try (LoopbackServer server = new LoopbackServer(body)) {
            // With no query, the last part of the path is used as the name just as it stands.
            download(server.url("clip.mp4"));
        }
        assertArrayEquals(body, Files.readAllBytes(new File(videos, "clip.mp4").toPath()));
    }
}
