/*
 * Serves a real directory as a documents tree so code that uses DocumentFile can run against real
 * files in tests. Each document id is a file path, so every Uri maps straight back to a File and
 * no state is kept outside the file system. tree() must run first: it registers the provider under
 * AUTHORITY and returns the tree Uri that later calls build on. query answers row and child
 * lookups, call handles create and delete, and openFile opens the file itself.
 */
package toolkit.downloaderforfacebook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A folder chosen through the system picker, for the tests: a document provider over real files
 * whose document ids are their paths. It answers what DocumentFile asks: rows, children,
 * create, delete and open.
 */
public class DocumentFolderProvider extends ContentProvider {
    /**
     * Every Uri this provider resolves carries this authority, and tree() registers the provider
     * under it.
     */
    public static final String AUTHORITY = "toolkit.downloaderforfacebook.test.documents";

    /** Registers the provider and gives the tree Uri of the folder, as the picker returns it. */
    public static String tree(File folder) {
        Robolectric.setupContentProvider(DocumentFolderProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getPath()).toString();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The document id is the path itself, so no lookup table is needed.
        File file = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        // A Uri ending in "children" lists the directory. Any other Uri gives one row if the file
        // exists and none if not, so an exists check sees an empty cursor.
        File[] rows = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : file.exists() ? new File[]{file} : new File[0];
        for (File row : rows) {
            MatrixCursor.RowBuilder values = cursor.newRow();
            // Values are added in projection order so each row lines up with the columns asked
            // for, and any column not handled gets null. For example, a projection of
            // [document_id, flags] gives [path, null].
            for (String column : projection) {
                if (Document.COLUMN_DOCUMENT_ID.equals(column)) values.add(row.getPath());
                else if (Document.COLUMN_DISPLAY_NAME.equals(column)) values.add(row.getName());
                else if (Document.COLUMN_SIZE.equals(column)) values.add(row.length());
                else if (Document.COLUMN_MIME_TYPE.equals(column)) values.add(row.isDirectory() ? Document.MIME_TYPE_DIR : "video/*");
                else values.add(null);
            }
        }
        return cursor;
    }

    // DocumentsContract.createDocument and deleteDocument arrive here, with the document in "uri".
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The target Uri comes in the extras under "uri". For a create it names the parent
        // directory.
        Uri uri = extras.getParcelable("uri");
        File file = new File(DocumentsContract.getDocumentId(uri));
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File created = new File(file, name);
            // As the system's providers do, a name already taken gets a number: "clip (1).mp4".
            if (created.exists()) created = new File(file, name.replaceFirst("(\\.[^.]*)?$", " (1)$1"));
            try {
                // The directory MIME type makes a folder and any other type makes an empty file.
                // An IOException is rethrown unchecked because call declares no checked
                // exceptions.
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) created.mkdir();
                else created.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The new Uri is built on the incoming tree Uri so later calls stay inside the same
            // tree. It goes back under "uri", the key the create call reads.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, created.getPath()));
        } else if ("android:deleteDocument".equals(method)) {
            // The result of the delete is ignored and the Bundle goes back empty.
            file.delete();
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "rw", is turned into open flags, and the file is opened
        // directly.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type is given through the query's COLUMN_MIME_TYPE instead.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The document calls used here never reach insert, delete or update, so each of them does
        // nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
