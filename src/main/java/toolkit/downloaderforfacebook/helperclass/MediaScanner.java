package toolkit.downloaderforfacebook.helperclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.model.MediaItem;

public class MediaScanner {

    // Set by HomeActivity; the grid adapters size their cells from it.
    public static int screenWidth;

    // Shares a text with this app's store page.
    public static void shareApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "Save photos and videos with this app: https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(share, "Share via"));
    }

    // Disables the view for about a second so a second tap does not repeat the action.
    public static void preventDoubleClick(final View view) {
        view.setEnabled(false);
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.scale_btn));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1000);
    }

    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void scanFile(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }

    // Videos are saved under the URL's ".mp4" name, as DownloadRecorder decides.
    public static boolean isVideo(String path) {
        return path.endsWith(".mp4");
    }

    // Permitted items hold a content URI, the others a plain file path.
    public static void shareMedia(Context context, MediaItem item, boolean isVideo) {
        if (item == null) {
            Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Boolean.TRUE.equals(item.getPermitted()) ? Uri.parse(item.getLocation()) : Uri.fromFile(new File(item.getLocation()));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(context.getString(isVideo ? R.string.type_video : R.string.type_image));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooser = Intent.createChooser(share, "Share via");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    // The downloaders name a file after the URL's last segment cut before "?". A permitted record
    // holds a document Uri whose decoded last segment ends with "/" and the file's name.
    public static MediaItem findDownloadedMedia(ArrayList<MediaItem> items, String url) {
        String name = new File(url).getName();
        if (name.contains("?")) {
            name = name.substring(0, name.indexOf("?"));
        }
        for (MediaItem item : items) {
            String saved = Boolean.TRUE.equals(item.getPermitted()) ? Uri.parse(item.getLocation()).getLastPathSegment() : item.getLocation();
            if (new File(saved).getName().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
