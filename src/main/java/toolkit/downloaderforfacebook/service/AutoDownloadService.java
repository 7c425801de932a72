/*
 * Downloads one video per start request in a background thread, reporting progress in a
 * notification keyed by the "Download_Id" extra. The target is named after the URL's last segment.
 * It is a document in the chosen folder, through the storage access framework, when a main
 * directory is selected, and otherwise a file in the videos folder. The request asks only for
 * bytes after what is already stored. Data is streamed in 1 KB chunks. Then the path is recorded,
 * the media scanner is told, and the notification switches to a completed one that opens
 * DownloadsActivity.
 */
package toolkit.downloaderforfacebook.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.activity.DownloadsActivity;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.helperclass.StorageHelper;

public class AutoDownloadService extends Service {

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
     // With START_STICKY the system may restart the service with a null intent; the resulting
     // NullPointerException is caught, so no thread starts. Intents without "Download_Url" are
     // ignored.
     try{
         if(intent.getStringExtra("Download_Url")!=null){
             new AutoDownloadThread(intent).start();
         } }
     catch (NullPointerException e){}
        return START_STICKY;
    }
    class AutoDownloadThread extends Thread{
        /**
         * Kept for the whole run: its "Download_Id" extra, 0 when absent, keys every notification
         * of this download, so downloads without an id share one notification.
         */
        Intent intent;
        AutoDownloadThread(Intent intent){
            this.intent=intent;
        }
        /**
         * Shows a determinate bar out of 100 at the given percent, replacing the earlier
         * notification with the same id.
         */
        void updateProgress(Intent intent,int progress,NotificationCompat.Builder nb){
            nb.setProgress(100,progress,false);
            nb.setContentText("Downloading");
            NotificationManagerCompat.from(getApplicationContext()).notify(intent.getIntExtra("Download_Id",0),nb.build());
        }
        /**
         * A progress of 0 of 0 removes the bar; tapping the notification opens DownloadsActivity
         * in a new, cleared task.
         */
        void showCompleted(Intent intent,NotificationCompat.Builder nb){
            nb.setContentTitle("Download Completed");
            nb.setProgress(0, 0,false );
            nb.setContentText("Click to open all downloads");
            Intent in=new Intent(getApplicationContext(), DownloadsActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pending=PendingIntent.getActivity(getApplicationContext(),0,in,0);
            nb.setContentIntent(pending);
            nb.setSmallIcon(R.drawable.noti_downloaded);
            NotificationManagerCompat.from(getApplicationContext()).notify(intent.getIntExtra("Download_Id", 0),nb.build());
        }
        @Override
        public void run() {
            try {
                InputStream input;
                StorageHelper stored = new StorageHelper(getApplicationContext());
                OutputStream output = null;
                NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext());
                // The title is the last path segment cut before any "?".
                nb.setContentTitle((new File(intent.getStringExtra("Download_Url"))).getName().split("\\?")[0]);
                nb.setSmallIcon(R.drawable.noti_downloading).setProgress(100,  0, true).setContentText("Connecting");
                NotificationManagerCompat.from(getApplicationContext()).notify(intent.getIntExtra("Download_Id", 0),  nb.build());
                String URL_Video = intent.getStringExtra("Download_Url");
                URL url = new URL(URL_Video);
                // Each status check below calls getResponseCode, whose first call sends the
                // request, so any Range header is set before it.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("GET");
                FileOutputStream fileOutputStream = null;
                long length = 0;
                int total = 0;
                int progress;
                boolean is_completed=false;
                File outputFile = null;
                DocumentFile pathForSaf = null;
                long first_progress = 0;
                if (stored.isMainDirSelected()) {
                    try {
                        // findFile returns null when no document has that name; exists() on null
                        // then throws NullPointerException. That leads to the catch below, which
                        // creates the document and requests the whole video without a Range
                        // header.
                        pathForSaf = stored.getVideosDocumentFolder().findFile(new File(URL_Video).getName().split("\\?")[0]);
                        pathForSaf.exists();
                        // Asks for bytes from the stored length onward. Example: with 4,000,000
                        // bytes saved, a 206 answer of length 6,000,000 gives total 10,000,000.
                        conn.setRequestProperty("Range", "bytes=" + (int) pathForSaf.length() + "-");
                        // An error status fails before anything counts as whole or is written (416 means whole).
                        if (conn.getResponseCode() >= 400 && conn.getResponseCode() != 416) throw new IOException("HTTP " + conn.getResponseCode());
                        // A resumed answer (206) holds only the rest, so the part already saved is
                        // added.
                        total = conn.getContentLength() + (conn.getResponseCode() == 206 ? (int) pathForSaf.length() : 0);
                        // A stored file whose length equals the whole video's, or one refused a
                        // range from its end (416), is treated as already complete, and nothing is
                        // written.
                        if(pathForSaf.length()==total || conn.getResponseCode() == 416){
                            is_completed=true;
                        }
                        else {
                            // Only the rest of a resumed download (206) is appended to the file.
                            output = getContentResolver().openOutputStream(pathForSaf.getUri(), conn.getResponseCode() == 206 ? "wa" : "w");
                        }
                    } catch (NullPointerException e) {
                        // The document is created only after the status check, so a failing
                        // request leaves no empty document.
                        if (conn.getResponseCode() >= 400 && conn.getResponseCode() != 416) throw new IOException("HTTP " + conn.getResponseCode());
                        pathForSaf = stored.getVideosDocumentFolder().createFile("video/*", new File(URL_Video).getName().split("\\?")[0]);
                        output = getContentResolver().openOutputStream(pathForSaf.getUri());
                    }
                } else {
                    // When the file exists the request resumes from its length; otherwise no Range
                    // is sent, length stays 0 and total is just the content length.
                    outputFile = new File(stored.getVideosFolder() + "/" +(new File(URL_Video).getName()).split("\\?")[0]);
                    if (outputFile.exists()) {
                        length = outputFile.length();
                        conn.setRequestProperty("Range", "bytes=" + (int) length + "-");
                    }
                    // An error status fails before anything counts as whole or is written (416 means whole).
                    if (conn.getResponseCode() >= 400 && conn.getResponseCode() != 416) throw new IOException("HTTP " + conn.getResponseCode());
                    total = conn.getContentLength() + (conn.getResponseCode() == 206 ? (int) length : 0);
                    if (outputFile.length() == total || conn.getResponseCode() == 416) {
                        is_completed = true;
                    } else {
                        // Only the rest of a resumed download (206) is appended to the file.
                        fileOutputStream = new FileOutputStream(outputFile, conn.getResponseCode() == 206);
                    }
                } if(!is_completed) {
                    // Read through conn, so its Range header and timeout apply.
                    input = new BufferedInputStream(conn.getInputStream());
                    int count;
                    byte[] data = new byte[1024];
                    long last_update = 0;
                    while ((count = input.read(data, 0, 1024)) != -1) {
                        // Only one of the two streams is open: output for a document,
                        // fileOutputStream for a plain file.
                        if (output != null) output.write(data, 0, count);
                        if (fileOutputStream != null) fileOutputStream.write(data, 0, count);
                        // The first chunk sets the baseline time, so the first refresh comes more
                        // than a second after data starts. Example: baseline 10,000 ms; a chunk at
                        // 10,800 keeps it through the else branch, and a chunk at 11,050 refreshes
                        // and moves it to 11,050.
                        if (last_update == 0)
                            last_update = System.currentTimeMillis();
                        first_progress = System.currentTimeMillis();
                        // refresh the notification at most once per second
                        if ((first_progress - last_update) > 1000) {
                            long size=0;
                            if (stored.isMainDirSelected()) {
                                // Progress comes from the stored size, which includes any part
                                // saved before a resume; e.g. 2,500,000 stored of a total of
                                // 10,000,000 gives 25.
                                if(pathForSaf != null){size = (int) pathForSaf.length();
                                }
                            }
                            else {
                                if(outputFile != null){size = (int) outputFile.length();
                                }
                            }
                            // A total of zero or below, or an empty file, shows 0 instead of
                            // dividing.
                            if (total <= 0 || size == 0) progress = 0;
                            else progress = (int) ((100 * size) / total);
                            updateProgress(intent, progress, nb);
                        } else {
                            first_progress = last_update;
                        }
                        last_update = first_progress;
                    }
                    if(output!=null) {
                        output.close();
                    }
                    if(fileOutputStream != null){
                        fileOutputStream.close();
                    }
                    input.close();
                    conn.disconnect();
                    DownloadRecorder download;
                    download = new DownloadRecorder(getApplicationContext());
                    // For a document, its Uri string is scanned and recorded; for a plain file,
                    // its path. The completed notification is shown before either.
                    if (stored.isMainDirSelected()) {
                        showCompleted(intent, nb);
                        if(pathForSaf!=null){
                            MediaScanner.scanFile(getApplicationContext(),String.valueOf(pathForSaf.getUri()));
                        }
                        if(pathForSaf!=null){
                            download.savePath(String.valueOf(pathForSaf.getUri()));
                        }
                    } else {
                        showCompleted(intent, nb);
                        MediaScanner.scanFile(getApplicationContext(), String.valueOf(outputFile));
                        download.savePath(String.valueOf(outputFile));
                    }
                } else {
                    // An already complete video is only announced; it is neither scanned nor
                    // recorded again.
                    conn.disconnect();
                    showCompleted(intent, nb);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed download leaves no "Connecting" or "Downloading" notification behind.
                NotificationManagerCompat.from(getApplicationContext()).cancel(intent.getIntExtra("Download_Id", 0));
            }
            // No Runnable was given to this thread, so Thread.run does nothing here.
            super.run();
        }
    }
}
