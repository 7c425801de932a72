/*
 * Finds and creates the app's output folders under a chosen base location kept in shared
 * preferences, with parallel File and DocumentFile versions. A separate preference flag records
 * whether a base folder was chosen; DownloadRecorder reads it when saving. The File methods treat
 * the saved value as a filesystem path and the DocumentFile methods parse it as a tree URI, and
 * both read the same key.
 */
package toolkit.downloaderforfacebook.helperclass;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;

public class StorageHelper {
    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public StorageHelper(Context context) {
        this.context = context;
    }

    public void markMainDirSelected()
    {
        // The flag lives in its own preferences file, apart from the path; nothing here sets it
        // back to false.
        preferences = context.getSharedPreferences("MDSELECTED", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean("MD", true);
        editor.apply();
    }

    public void saveMainDirPath(String Path)
    {
        preferences = context.getSharedPreferences("Main_Dir_Name", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("Main_Dir_Key", Path);
        editor.apply();

        Log.e("SetPath",Path);
    }

    public Boolean isMainDirSelected()
    {
        SharedPreferences preferences = context.getSharedPreferences("MDSELECTED", Context.MODE_PRIVATE);
        return preferences.getBoolean("MD", false);
    }


    public String getAppFolder()
    {
        preferences = context.getSharedPreferences("Main_Dir_Name", Context.MODE_PRIVATE);
        // With no saved value the base is the external storage root, so the folder becomes
        // <root>/FBSaver_By_Sampleapps.
        String savedPath = preferences.getString("Main_Dir_Key",Environment.getExternalStorageDirectory()+"");
        File file = new File(savedPath);

        if (!new File(file + "/FBSaver_By_Sampleapps").exists())
            new File(file + "/FBSaver_By_Sampleapps").mkdir();

        return String.valueOf(new File(file + "/FBSaver_By_Sampleapps"));
    }

    public DocumentFile getAppDocumentFolder()
    {
        preferences = context.getSharedPreferences("Main_Dir_Name", Context.MODE_PRIVATE);
        String savedPath = preferences.getString("Main_Dir_Key",Environment.getExternalStorageDirectory()+"");

        Log.e("GetPath",savedPath);
        DocumentFile file = DocumentFile.fromTreeUri(context, Uri.parse(savedPath));

        // The lookup yields null when the folder is missing, so create it then.
        try
        {
            file.findFile("FBSaver_By_Sampleapps").exists();
        }
        catch (Exception e)
        {
            file.createDirectory("FBSaver_By_Sampleapps");
        }
        return  file.findFile("FBSaver_By_Sampleapps");
    }

    public File getPhotosFolder() {
        File file = new File(getAppFolder() + "/photos");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    public DocumentFile getPhotosDocumentFolder() {
        // Calling dir.exists() on a null lookup throws, which sends control to the catch that
        // creates the folder and looks it up again; each getAppDocumentFolder call rereads the
        // preferences and the base folder.
        DocumentFile dir = getAppDocumentFolder().findFile("photos");

        try {
            dir.exists();
        }
        catch (Exception e)
        {
            getAppDocumentFolder().createDirectory("photos");
            dir = getAppDocumentFolder().findFile("photos");
        }
        return dir;
    }

    public DocumentFile getVideosDocumentFolder() {
        // The same create-on-null pattern as the photos folder, under the name videos.
        DocumentFile dir = getAppDocumentFolder().findFile("videos");

        try {
            dir.exists();
        }
        catch (Exception e)
        {
            getAppDocumentFolder().createDirectory("videos");
            dir = getAppDocumentFolder().findFile("videos");
        }
        return dir;
    }

    public File getVideosFolder() {
        File file = new File(getAppFolder() + "/videos");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }
}
