/*
 * Keeps a SQLite log of downloaded files, one row per location, with a flag saying whether the
 * location is a document URI or a plain file path. Each location is stored as Base64 of its UTF-8
 * bytes, and savePath, deletePath and loadPaths must encode the same way for lookups to match.
 * openSavedPaths reads the whole log back through loadPaths, deletes each file in the way its flag
 * names, then clears its row through deletePath.
 */
package toolkit.downloaderforfacebook.helperclass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

import toolkit.downloaderforfacebook.model.MediaItem;

public class DownloadRecorder extends SQLiteOpenHelper {

    private String tableName = "tbl_paths";
    private Context context;

    public DownloadRecorder(Context context) {
        // Any change to version 11 runs onUpgrade, which drops the table, so every record is lost.
        super(context, "DBInsta", null, 11);
        this.context = context;
    }

    // Locations are stored Base64-encoded; newest entries come first.
    public ArrayList<MediaItem> loadPaths() {
        ArrayList<MediaItem> paths = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from " + tableName, null);
        if (cursor != null) {
            cursor.moveToFirst();
            byte[] encodedBytes;
            while (!cursor.isAfterLast()) {
                encodedBytes = Base64.decode(cursor.getString(cursor.getColumnIndex("location")), Base64.DEFAULT);
                try {
                    String s = new String(encodedBytes, "UTF-8");
                    // The permission column holds the text "true" or "false"; parseBoolean turns
                    // anything other than "true" (ignoring case) into false. Each item starts
                    // unchecked.
                    MediaItem allMediaHolder = new MediaItem(s, false, Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("permission"))), false);
                    paths.add(allMediaHolder);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        Collections.reverse(paths);
        return paths;
    }

    public void savePath(String filePath) {
        byte[] encodedBytes = new byte[0];
        try {
            // A null path becomes the text "null" through String.valueOf.
            encodedBytes = String.valueOf(filePath).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            String s = Base64.encodeToString(encodedBytes, Base64.DEFAULT);

            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("location", s);
            // The flag is read at save time, so a record keeps the storage mode in force when its
            // file was written, even if a folder is chosen later.
            values.put("permission", String.valueOf(new StorageHelper(context).isMainDirSelected()));
            // The location column is unique, so saving the same path twice makes insert return -1
            // and keeps the first row.
            db.insert(tableName, null, values);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Deletes every recorded file, removes its record and rescans its location.
    public void openSavedPaths() {
        ArrayList<MediaItem> paths = loadPaths();
        for (int i = 0; i < paths.size(); i++) {

            MediaItem pathHolder = paths.get(i);
            if (pathHolder.getPermitted()) {
                DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(pathHolder.getLocation()));
                file.delete();
            } else {
                File file = new File(pathHolder.getLocation());
                file.delete();
            }
            deletePath(pathHolder.getLocation());

            String type;
            if (pathHolder.getLocation().endsWith(".mp4"))
                type = "video/*";
            else
                type = "image/*";
            MediaScanner.scanFile(context, new File(pathHolder.getLocation()), type);

        }
    }

    public void deletePath(String filePath) {

        try {
            byte[] encodedBytes = new byte[0];
            try {
                encodedBytes = String.valueOf(filePath).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Base64.DEFAULT ends the text with a newline; using the same flags as savePath keeps
            // the encoded value identical to the stored one.
            String s = Base64.encodeToString(encodedBytes, Base64.DEFAULT);

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT location FROM " + tableName + " WHERE location=?", new String[]{s});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                db.delete(tableName, "location=?", new String[]{s});
            }
            cursor.close();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + tableName + " (id integer primary key autoincrement, location text not null unique, permission text not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldPath, int newPath) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }
}
