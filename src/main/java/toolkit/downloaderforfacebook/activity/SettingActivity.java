/*
 * Runs the settings screen. It shows the current save location read from StorageHelper and lets
 * the user pick a new folder with the system document-tree picker. It clears download history
 * through DownloadRecorder after a confirmation dialog, and it opens outside targets: a demo
 * video, a mail composer, store pages and app sharing. A folder pick comes back through
 * onActivityResult under request code 42, where the new URI is stored, its permission is persisted
 * and the location text is refreshed. preferences is created in onCreate before updateLocationText
 * first runs, and every later use depends on that order.
 */
package toolkit.downloaderforfacebook.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.StorageHelper;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    StorageHelper preferences;
    boolean howToUseVisible = false;
    AdView bottomBannerAd;

    /**
     * Reads the stored folder string from preferences and rewrites it as a path-like text for
     * display; it is called at the end of onCreate and after each successful folder pick.
     */
    private void updateLocationText() {
        TextView tvLocation = (TextView) findViewById(R.id.TVLocation);
        // The replacements that follow map the document-provider prefix to /storage and turn both
        // percent escapes, %3A (':') and %2F ('/'), into '/'. The last step then collapses any
        // doubled slashes, including ones the earlier steps produce.
        String location = preferences.getAppFolder();

        // Turn the stored document tree URI into a readable storage path
        location = location.replace("content:/com.android.externalstorage.documents/tree", "/storage").replace("%3A", "/").replace("%2F", "/").replace("//", "/");

        tvLocation.setText(location);
    }

    /**
     * Same slide-out-then-hide sequence as on the home screen; the 300 ms delay lets right_out
     * play before the panel becomes GONE, and the flag is cleared immediately.
     */
    private void hideHowToUse() {
        howToUseVisible = false;
        findViewById(R.id.LLHow_To_Use).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.LLHow_To_Use).setVisibility(View.GONE);
            }
        }, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 42 matches the request code used when onClick launches the folder picker. A cancelled
        // pick returns a different result code, which leaves the stored folder unchanged.
        if (requestCode == 42 && resultCode == RESULT_OK) {
            Uri treeUri = resultData.getData();
            // The tree URI is stored in its string form, and a separate flag records that the user
            // has chosen a folder.
            preferences.saveMainDirPath(String.valueOf(treeUri));
            preferences.markMainDirSelected();

            updateLocationText();

            // Only the read and write grant bits from the returned intent are kept, since those
            // are the bits takePersistableUriPermission accepts. Taking them, on KitKat and up,
            // keeps access to the chosen tree after the app restarts.
            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        if (howToUseVisible) {
            hideHowToUse();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BTNClose:
                hideHowToUse();
                break;

            case R.id.LLChooseFolder:
                // The document-tree picker is launched only from Lollipop on. onCreate makes this
                // row visible only on those versions, so on older devices the tap has no effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 42);
                }
                break;

            case R.id.LLClearHistory:
                // History is cleared only when the user confirms with the positive button, which
                // then shows a "done" toast. The negative button does nothing beyond closing the
                // dialog.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingActivity.this);
                alertDialog.setMessage(getResources().getString(R.string.clear_history));
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadRecorder recorder = new DownloadRecorder(getApplicationContext());
                        recorder.openSavedPaths();

                        Toast.makeText(SettingActivity.this, getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
                    }
                });

                alertDialog.setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
                break;

            case R.id.LLDemoVideo:
                // Prefer the YouTube app, fall back to the browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:DEMO_VIDEO_ID"));
                // If no app handles the vnd.youtube scheme, startActivity throws
                // ActivityNotFoundException and the same video is opened through its web URL
                // instead.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=DEMO_VIDEO_ID"));
                // start intent
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    startActivity(webIntent);
                }
                break;

            case R.id.LLHowToUse:
                howToUseVisible = true;
                findViewById(R.id.LLHow_To_Use).setVisibility(View.VISIBLE);
                findViewById(R.id.LLHow_To_Use).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in));
                break;

            case R.id.LLMail:
                // The mail subject carries the manufacturer, model and release, plus the name of
                // the Build.VERSION_CODES field found at the index equal to the running SDK level.
                String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();

                Intent mail = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type steers the chooser toward mail apps. Wrapping the intent
                // in createChooser makes the user pick an app each time, and with no handler at
                // all the catch shows a toast.
                mail.setType("message/rfc822");
                mail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@developer.example"});
                mail.putExtra(Intent.EXTRA_SUBJECT, "Downloader for Facebook : " + deviceInfo);
                mail.putExtra(Intent.EXTRA_TEXT, "Suggestion Or Problem:-");

                try {
                    startActivity(Intent.createChooser(mail, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(SettingActivity.this, "There are no email apps installed.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.LLMore:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID_WEB")));
                }
                break;

            case R.id.LLRate:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;

            case R.id.LLShare:
                MediaScanner.shareApp(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            // The folder-choosing row stays hidden below Lollipop, matching the version check in
            // onClick.
            findViewById(R.id.LLChooseFolder).setVisibility(View.VISIBLE);
        }

        // Bottom banner ad
        bottomBannerAd = (AdView) findViewById(R.id.setting_bottom_banner);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        bottomBannerAd.loadAd(adRequest);
        bottomBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bottomBannerAd.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // The Up arrow is handled in onOptionsItemSelected, which routes it through onBackPressed,
        // so an open help panel closes before the screen does.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);

        // Must be created before the updateLocationText call at the end of this method, which
        // reads from it.
        preferences = new StorageHelper(getApplicationContext());

        findViewById(R.id.LLChooseFolder).setOnClickListener(this);
        findViewById(R.id.LLClearHistory).setOnClickListener(this);
        findViewById(R.id.LLHowToUse).setOnClickListener(this);
        findViewById(R.id.LLDemoVideo).setOnClickListener(this);
        findViewById(R.id.LLShare).setOnClickListener(this);
        findViewById(R.id.LLRate).setOnClickListener(this);
        findViewById(R.id.LLMail).setOnClickListener(this);
        findViewById(R.id.LLMore).setOnClickListener(this);
        findViewById(R.id.BTNClose).setOnClickListener(this);
        findViewById(R.id.LLHow_To_Use).setOnClickListener(this);

        updateLocationText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is treated as a back press; the method still returns the superclass result
                // afterwards.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The banner is paused before the superclass call and resumed before it in onResume, as on
        // the home screen.
        if (bottomBannerAd != null) {
            bottomBannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (bottomBannerAd != null) {
            bottomBannerAd.resume();
        }
        super.onResume();
    }
}
