/*
 * Splash screen that first broadcasts a start action, then checks that external storage is
 * mounted; if it is not, it shows a dialog whose confirm button finishes the activity and does
 * nothing else. With storage present it prepares directories and the database, then shows a cover
 * image. It then fills the shared static Config fields: device id, version, channel and the
 * network switch. A background thread waits two seconds and posts back through the UI-thread
 * handler to open MainTab and finish. The decoded cover bitmap is recycled in onDestroy, and the
 * back key is swallowed so the cover cannot be left early.
 */
package com.calterio.voiceguide.mini.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.data.db.SysInfo;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.db.DBHandler;
import com.calterio.voiceguide.mini.utility.helper.ImageHelper;
import com.mobclick.android.MobclickAgent;

public class StartCover extends Activity {

    /**
     * Created on the thread that builds the activity, so runnables posted from the sleep thread
     * run there and may start activities.
     */
    private Handler handler = new Handler();
    /**
     * Set only when SysInfo holds cover bytes; stays null when the default drawable is shown,
     * which onDestroy relies on.
     */
    private Bitmap cover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The broadcast goes out before the storage check, so it is sent even when the
        // missing-storage dialog is shown.
        Intent intent = new Intent();
        intent.setAction("com.calterio.voiceguide.mini.start");
        sendBroadcast(intent);

        if (!checkSdcard()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.insert_sdcard)
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    StartCover.this.finish();
                                }
                            }).create().show();
        } else {

            // Directory and database setup come before any SysInfo access below.
            Config.initDirectory();

            setupDatabase();

            ImageView view = new ImageView(this);

            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            view.setScaleType(ImageView.ScaleType.FIT_XY);

            SysInfo sysinfo = SysInfo.loadFromDb("voiceguide");
            if (sysinfo == null) {
                sysinfo = new SysInfo("voiceguide");
                sysinfo.setVer("1.0.0.0");
                sysinfo.openDb();
                sysinfo.insert();
                sysinfo.closeDb();

                view.setImageResource(R.drawable.cover_default);

            } else {
                byte[] data = sysinfo.getCover();
                if (data == null) {
                    view.setImageResource(R.drawable.cover_default);
                } else {
                    cover = ImageHelper.bytesToBitmap(data);
                    view.setImageBitmap(cover);
                }
            }

            setContentView(view);

            // The telephony device id is preferred. ANDROID_ID is used both when that call throws
            // and when it returns null.
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                Config.DEVICE_ID = tm.getDeviceId();
            } catch (Exception e) {
                Config.DEVICE_ID = Settings.Secure.getString(
                        getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            if (Config.DEVICE_ID == null) {
                Config.DEVICE_ID = Settings.Secure.getString(
                        getContentResolver(), Settings.Secure.ANDROID_ID);

                Log.e("Voiceguide", "device = " + Config.DEVICE_ID);
            }

            // NameNotFoundException is swallowed, leaving Config.VERSION and Config.CHANNEL at
            // whatever values they already had.
            try {
                PackageManager manager = this.getPackageManager();
                PackageInfo info = manager.getPackageInfo(this.getPackageName(),
                        0);
                Config.VERSION = info.versionName;
                ApplicationInfo appInfo = manager.getApplicationInfo(this.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                Config.CHANNEL = metaData.getString("UMENG_CHANNEL");
                Log.i("Voiceguide", Config.VERSION);
            } catch (NameNotFoundException e1) {
            }

            SharedPreferences sharedata = getSharedPreferences("app_setting",
                    MODE_PRIVATE);
            // Defaults to true when the preference has never been written.
            Config.isEnableNetwork = sharedata.getBoolean("isEnableNetwork",
                    true);
            Log.i("Voiceguide", "isEnableNetwork : " + Config.isEnableNetwork);

            // Show the cover for two seconds, then open the main tabs
            Thread thread = new Thread() {
                public void run() {
                    try {
                        // An interrupted sleep is ignored, so the switch to MainTab just happens
                        // sooner.
                        sleep(2000);
                    } catch (Exception e) {
                    }
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent(
                                    getApplicationContext(),
                                    MainTab.class);

                            startActivity(intent);
                            // Finishing keeps the cover out of the back stack, so back from
                            // MainTab does not return here.
                            StartCover.this.finish();
                        }
                    });
                }
            };
            thread.start();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onDestroy() {
        // Only a bitmap decoded from stored bytes is recycled; the default drawable belongs to the
        // resources.
        if (cover != null) {
            cover.recycle();
        }
        super.onDestroy();

    }

    private boolean checkSdcard() {
        boolean issd = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as missing.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            issd = true;
        }
        return issd;
    }

    private void setupDatabase() {
        // The path must be set before the adapter opens. The adapter is then opened and closed
        // straight away without running any query.
        DBHandler.setDBPath("/sdcard/mfo/voiceguide", "data");
        DBAdapter adapter = new DBAdapter();

        adapter.openDb(this);
        adapter.closeDb();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back, so the splash can only end through the timer or the
        // storage dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
}
