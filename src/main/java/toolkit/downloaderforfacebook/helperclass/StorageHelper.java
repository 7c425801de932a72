package toolkit.downloaderforfacebook.helperclass;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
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
        // With nothing saved, the app folder sits under the root of external storage.
        String savedPath = preferences.getString("Main_Dir_Key",Environment.getExternalStorageDirectory()+"");
        File file = new File(savedPath);

        // mkdir creates only the last level, so this fails if the base folder is missing; the
        // failure is ignored.
        if (!new File(file + "/FBSaver_By_Sampleapps").exists())
            new File(file + "/FBSaver_By_Sampleapps").mkdir();

        return String.valueOf(new File(file + "/FBSaver_By_Sampleapps"));
    }

    /**
     * The base is read as a tree URI and needs a saved path for it; the default file path is not a
     * URI.
     */
    public android.support.v4.d.a getAppDocumentFolder()
    {
        preferences = context.getSharedPreferences("Main_Dir_Name", Context.MODE_PRIVATE);
        String savedPath = preferences.getString("Main_Dir_Key",Environment.getExternalStorageDirectory()+"");

        Log.e("GetPath",savedPath);
        android.support.v4.d.a file = android.support.v4.d.a.b(context, Uri.parse(savedPath));

        // The lookup yields null when the folder is missing, so create it then.
        try
        {
            file.b("FBSaver_By_Sampleapps").e();
        }
        catch (Exception e)
        {
            file.a("FBSaver_By_Sampleapps");
        }
        return  file.b("FBSaver_By_Sampleapps");
    }

    public File getPhotosFolder() {
        File file = new File(getAppFolder() + "/photos");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    public android.support.v4.d.a getPhotosDocumentFolder() {
        // getAppDocumentFolder is called again after creating the folder, so the lookup sees the
        // new child.
        android.support.v4.d.a dir = getAppDocumentFolder().b("photos");

        try {
            dir.e();
        }
        catch (Exception e)
        {
            getAppDocumentFolder().a("photos");
            dir = getAppDocumentFolder().b("photos");
        }
        return dir;
    }

    public android.support.v4.d.a getVideosDocumentFolder() {
        android.support.v4.d.a dir = getAppDocumentFolder().b("videos");

        try {
            dir.e();
        }
        catch (Exception e)
        {
            getAppDocumentFolder().a("videos");
            dir = getAppDocumentFolder().b("videos");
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
