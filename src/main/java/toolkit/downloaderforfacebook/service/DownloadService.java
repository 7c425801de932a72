/*
 * Downloads a detected video in a background thread per start request, tracking it through the
 * DetectedVideo passed in the "Download" extra. The thread stamps the video with a notification id
 * and picks a target named after the URL's last segment. That target is a document through the
 * storage access framework when a main directory is selected, and otherwise a file in the videos
 * folder. Only the bytes after what is already stored are requested. While streaming, and once
 * more on completion, it updates the notification and sends the DetectedVideo in a local broadcast
 * with action "send.request.ui.changes". Completion also records the saved path.
 */
package toolkit.downloaderforfacebook.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.activity.DownloadsActivity;
import toolkit.downloaderforfacebook.model.DetectedVideo;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.helperclass.StorageHelper;

public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Only intents with action "start.download.detect.video" start a download. A null
            // intent after a sticky restart, or a missing "Download" extra, raises
            // NullPointerException, which is caught so no thread starts.
            if (intent.getAction() != null && intent.getAction().equals("start.download.detect.video")) {
                DetectedVideo t = (DetectedVideo) intent.getSerializableExtra("Download");
                DownloadThread download = new DownloadThread(t, getApplicationContext());
                download.setName(t.getUrl());
                download.start();
            }
        } catch (NullPointerException e) {
        }
        return START_STICKY;
    }

    class DownloadThread extends Thread {

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        DetectedVideo t;
        Context context;
        LocalBroadcastManager broadcastManager;
        StorageHelper storage;

        DownloadThread(DetectedVideo t, Context context) {
            this.t = t;
            this.context = context;
            broadcastManager = LocalBroadcastManager.getInstance(context);
            storage = new StorageHelper(context);
        }

        /**
         * Divides bytes by 1,048,576 and keeps two decimals, so 2,621,440 of 10,485,760 bytes
         * shows "2.50M/10.00M".
         */
        String formatSizes(float down, float total) {
            String downloadedText = decimalFormat.format((down / (1024 * 1024f))) + "M";
            String totalText = decimalFormat.format((total / (1024 * 1024f))) + "M";
            return downloadedText + "/" + totalText;
        }

        /**
         * Besides the completed notification, clears the size text, records the saved path and
         * broadcasts the final state. It runs both after a download and for a video already
         * complete.
         */
        void showCompleted(DetectedVideo t, String name, NotificationCompat.Builder nb) {
            nb.setContentTitle("Download Completed");
            nb.setProgress(0, 0, false);
            nb.setContentText("Click to open all downloads");
            nb.setContentInfo("");
            Intent intent = new Intent(context, DownloadsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
            nb.setContentIntent(pending);
            nb.setSmallIcon(R.drawable.noti_downloaded);
            NotificationManagerCompat.from(context).notify(t.getId(), nb.build());
            new DownloadRecorder(context).savePath(name);
            Intent in = new Intent();
            in.setAction("send.request.ui.changes");
            in.putExtra("Download", t);
            broadcastManager.sendBroadcast(in);
        }

        /**
         * Reads the percent from t, so callers set it first; each refresh also broadcasts t for
         * the UI.
         */
        void updateProgress(DetectedVideo t, String sizes, NotificationCompat.Builder nb) {
            nb.setProgress(100, t.getProgress(), false);
            nb.setContentInfo(sizes);
            nb.setContentText("Downloading");
            NotificationManagerCompat.from(context).notify(t.getId(), nb.build());
            Intent in = new Intent();
            in.setAction("send.request.ui.changes");
            in.putExtra("Download", t);
            broadcastManager.sendBroadcast(in);
        }

        @Override
        public void run() {
            float length;
            OutputStream output = null;
            // The id is the current time in milliseconds cut to an int, so it can be negative; it
            // keys the notification and travels inside the broadcasts.
            t.setId((int) System.currentTimeMillis());
            try {
                File outputFile = null;
                NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
                // The title is the URL's last segment cut before any "?".
                nb.setContentTitle((new File(t.getUrl())).getName().split("\\?")[0]);
                nb.setSmallIcon(R.drawable.noti_downloading).setProgress(100, 0, true).setContentText("Connecting").setContentInfo("0.00/0 MB");
                NotificationManagerCompat.from(context).notify(t.getId(), nb.build());
                URL url = new URL(t.getUrl());
                // Each status check below calls getResponseCode, whose first call sends the
                // request, so any Range header is set before it.
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setConnectTimeout(3000);
                httpConnection.setRequestMethod("GET");
                long total = 0;
                boolean isAlreadyDownloaded = false;
                DocumentFile docs = null;
                if (storage.isMainDirSelected()) {
                    try {
                        // findFile returns null when no document has that name; exists() then
                        // throws NullPointerException. That sends control to the catch, which
                        // creates the document and requests the whole video without a Range
                        // header, leaving total at 0.
                        docs = storage.getVideosDocumentFolder().findFile(new File(t.getUrl()).getName().split("\\?")[0]);
                        docs.exists();
                        // total here holds the bytes already stored, not the video size. Example:
                        // with 4,000,000 stored and a 206 answer of 6,000,000, length becomes
                        // 10,000,000.
                        total = docs.length();
                        httpConnection.setRequestProperty("Range", "bytes=" + (int) total + "-");
                        // An error status fails before anything counts as whole or is written (416 means whole).
                        if (httpConnection.getResponseCode() >= 400 && httpConnection.getResponseCode() != 416) throw new IOException("HTTP " + httpConnection.getResponseCode());
                        // A file already whole is refused a range from its end (416). A partial one
                        // gets the rest (206), appended to it; any other answer holds the whole
                        // video, which replaces it.
                        if (httpConnection.getResponseCode() == 416) {
                            isAlreadyDownloaded = true;
                        } else {
                            output = context.getContentResolver().openOutputStream(docs.getUri(), httpConnection.getResponseCode() == 206 ? "wa" : "w");
                        }
                    } catch (NullPointerException e) {
                        // The document is created only after the status check, so a failing
                        // request leaves no empty document.
                        if (httpConnection.getResponseCode() >= 400 && httpConnection.getResponseCode() != 416) throw new IOException("HTTP " + httpConnection.getResponseCode());
                        docs = storage.getVideosDocumentFolder().createFile("video/*", new File(t.getUrl()).getName().split("\\?")[0]);
                        output = context.getApplicationContext().getContentResolver().openOutputStream(docs.getUri());
                    }
                    // The content length is -1 when the server does not report it. A resumed answer
                    // (206) holds only the rest, so the part already saved is added.
                    length = httpConnection.getContentLength() + (httpConnection.getResponseCode() == 206 ? total : 0);
                } else {
                    // When the file exists the request resumes from its length; otherwise no Range
                    // is sent and total stays 0.
                    outputFile = new File(storage.getVideosFolder() + "/" + (new File(t.getUrl()).getName()).split("\\?")[0]);
                    if (outputFile.exists()) {
                        total = outputFile.length();
                        httpConnection.setRequestProperty("Range", "bytes=" + (int) total + "-");
                    }
                    // An error status fails before anything counts as whole or is written (416 means whole).
                    if (httpConnection.getResponseCode() >= 400 && httpConnection.getResponseCode() != 416) throw new IOException("HTTP " + httpConnection.getResponseCode());
                    length = httpConnection.getContentLength() + (httpConnection.getResponseCode() == 206 ? total : 0);
                    // A local file whose size equals the whole video's, or one refused a range from
                    // its end (416), counts as complete.
                    if (outputFile.length() == length || httpConnection.getResponseCode() == 416) {
                        isAlreadyDownloaded = true;
                    } else {
                        // Only the rest of a resumed download (206) is appended to the file.
                        output = new FileOutputStream(outputFile, httpConnection.getResponseCode() == 206);
                    }
                }
                if (!isAlreadyDownloaded) {
                    // Read through httpConnection, so its Range header and timeout apply.
                    InputStream input = new BufferedInputStream(httpConnection.getInputStream());
                    int count;
                    byte data[] = new byte[1024];
                    int progress;
                    long last_update = 0;
                    while ((count = input.read(data, 0, 1024)) != -1) {
                        // output is open on every path that reaches this loop: the found
                        // document's stream, the created document's stream, or the file stream.
                        output.write(data, 0, count);
                        // last_update starts at 0, so the first chunk refreshes at once. After
                        // that the else branch keeps the time of the last refresh, so the next one
                        // comes only when more than a second has passed since it.
                        long first_progress = System.currentTimeMillis();
                        // refresh the notification at most once per second
                        if ((first_progress - last_update) > 1000) {
                            float size = 0;
                            // Size is read from storage and so includes any part saved before a
                            // resume; e.g. 2,621,440 stored of a length of 10,485,760 gives 25.
                            if (storage.isMainDirSelected()) size = docs.length();
                            else size = outputFile.length();
                            // A length of zero or below, as when the server reports none, or an
                            // empty file, shows 0 instead of dividing.
                            if (length <= 0 || size == 0) progress = 0;
                            else progress = (int) ((100 * size) / length);
                            Log.e("FileTotalLength", length + "");
                            Log.e("DownloadedFile", size + "");
                            t.setProgress(progress);
                            String sizes = formatSizes(size, length);
                            updateProgress(t, sizes, nb);
                        } else {
                            first_progress = last_update;
                        }
                        last_update = first_progress;
                    }
                    output.close();
                    input.close();
                    // Set before showCompleted so the final broadcast carries 100.
                    t.setProgress(100);
                    if (storage.isMainDirSelected()) {
                        showCompleted(t, String.valueOf(docs.getUri()), nb);
                        MediaScanner.scanFile(context, String.valueOf(docs.getUri()));
                    }
                    else {
                        showCompleted(t, String.valueOf(outputFile), nb);
                        MediaScanner.scanFile(context, String.valueOf(outputFile));
                    }
                } else {
                    //Notification Completed
                    if (storage.isMainDirSelected()) {
                        // The already-complete case still records the path through showCompleted
                        // but does not call the media scanner.
                        t.setProgress(100);
                        showCompleted(t, String.valueOf(docs.getUri()), nb);
                    } else {
                        t.setProgress(100);
                        showCompleted(t, String.valueOf(outputFile), nb);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including an HTTP error status, removes the notification, and no
                // broadcast is sent for it.
                NotificationManagerCompat.from(context).cancel(t.getId());
            }
        }
    }
}
