/*
 * Installs voice-guide packages from a zip file: the zip is extracted into a destination folder,
 * and in the unzip-finished callback each extracted subfolder's JSON description is parsed and its
 * package, categories, subcategories and statements are written to the database with image and mp3
 * bytes. A shared-preferences flag is set to ongoing before work starts and reset to done on
 * failure and after unzipping, so hasOngoingTask can detect a run that never reached those points.
 * Progress goes to an optional Listener: 50 when unzipping finishes, then 50 to 100 as statements
 * are inserted. Call startInThread before startInstall to choose between a new thread and the
 * caller's thread.
 */
package com.calterio.voiceguide.mini.service.install;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.util.Log;

import com.calterio.voiceguide.mini.data.pkgjson.Category;
import com.calterio.voiceguide.mini.data.pkgjson.Statement;
import com.calterio.voiceguide.mini.data.pkgjson.SubCategory;
import com.calterio.voiceguide.mini.data.pkgjson.VoiceArchive;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.utility.file.FileHandler;
import com.calterio.voiceguide.mini.utility.file.ZipFileHandler;

import java.io.File;

import org.json.JSONObject;

/**
 * Implements the zip listener so that the unzip callbacks below drive the database phase of the
 * installation.
 */
public final class PackageInstaller implements ZipFileHandler.ZipFileListener {

    /**
     * The state value is stored under this key in the preference file named below, as 0 for
     * ongoing and 1 for done.
     */
    private static final String PREFERENCE_KEY_STATE = "state";
    private static final String PREFERENCE_NAME = "voiceguide_package_installation";
    private static final int PREFERENCE_VALUE_STATE_DONE = 1;
    private static final int PREFERENCE_VALUE_STATE_ONGONING = 0;
    private static final String ARCHIVE_IMAGE_FOLDER = "/images";
    private static final String ARCHIVE_IMAGE_COVER = "cover.png";
    private static final String ARCHIVE_SOUND_FOLDER = "/files";

    private SharedPreferences preference;
    /**
     * Guards every read and write of the state flag, since the install thread and the caller may
     * use it at the same time.
     */
    private final Object preferenceLocker = new Object();

    private Listener listener;
    private boolean startInThread;

    private String srcZipFile;
    private String desFolder;

    /**
     * Progress counters used by insertToDb; allMp3Num is reset only when an archive has a files
     * folder, otherwise the previous archive's count stays.
     */
    private int allMp3Num;
    private int currentMp3Num = 0;
    private int current;

    public PackageInstaller(Context context, String srcZipFile, String desFolder) {
        this.preference =
                context.getSharedPreferences(PREFERENCE_NAME,
                        Context.MODE_PRIVATE);
        this.srcZipFile = srcZipFile;
        this.desFolder = desFolder;
    }

    public void setPackageInstallationListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before startInstall; while it is false the whole installation runs on the
     * calling thread.
     */
    public void startInThread(boolean startInThread) {
        this.startInThread = startInThread;
    }

    public void startInstall() {
        // The flag is written before any work starts, so hasOngoingTask reports true at once and
        // stays true if the process dies mid-install.
        saveState(PREFERENCE_VALUE_STATE_ONGONING);
        
        if (startInThread) {
            new Thread() {

                @Override
                public void run() {
                    runInstallation();
                }

            }.start();
        } else {
            runInstallation();
        }
    }

    private void runInstallation() {
        publishOnStart();

        // unzip file
        try {
            ZipFileHandler zipHandler = new ZipFileHandler();
            // Registers this instance for the onStart and onFinished callbacks overridden below.
            zipHandler.setZipFileListener(this);
            zipHandler.unzipFile(srcZipFile, desFolder);
        } catch (Exception e) {
            e.printStackTrace();
            saveState(PREFERENCE_VALUE_STATE_DONE);
            deleteTmpFile();
            publishOnException(e.getMessage());
            return;
        }

        saveState(PREFERENCE_VALUE_STATE_DONE);
    }

    /**
     * check if app still has an ongoing unzip-n-db task which
     * needs to be handled
     */
    public boolean hasOngoingTask() {
        synchronized (preferenceLocker) {
            // Defaulting to done means a device that never stored the flag reports no ongoing
            // task.
            int state = preference.getInt(PREFERENCE_KEY_STATE,
                    PREFERENCE_VALUE_STATE_DONE);
            return state == PREFERENCE_VALUE_STATE_ONGONING;
        }
    }

    private void saveState(int state) {
        synchronized (preferenceLocker) {
            SharedPreferences.Editor edit = preference.edit();
            edit.putInt(PREFERENCE_KEY_STATE, state);
            // commit writes synchronously, so the new state is persisted before this method
            // returns.
            edit.commit();
        }
    }

    private void publishHasOngoingTask() {
        if (null != listener) {
            listener.onHasOngoingTask();
        }
    }

    /**
     * Each publish helper skips the call when no listener is set, so registering one is optional.
     */
    private void publishOnStart() {
        if (null != listener) {
            listener.onStart();
        }
    }

    private void publishOnException(String exceptionMsg) {
        if (null != listener) {
            listener.onException(exceptionMsg);
        }
    }

    private void publishOnComplete() {
        if (null != listener) {
            listener.onComplete();
        }
    }

    private void publishOnProgress(int progress) {
        if (null != listener) {
            listener.onProgress(progress);
        }
    }

    @Override
    public void onStart(ZipFileHandler.ZipType type, String srcFilePath) {
        Log.d("Voiceguide", "start to zip or unzip" + type + " " + srcFilePath);
    }

    @Override
    public void onFinished(ZipFileHandler.ZipType type, String desPath) {
        Log.d("Voiceguide", "unzip finished, start pkg installation");
        // 50 marks the end of extraction; the insert phase reports from 50 up to 100.
        publishOnProgress(50);
        File desFolderFile = new File(desPath);
        if (desFolderFile.isDirectory()) {
            // Only subdirectories are treated as archives, each with its JSON named after the
            // folder, for example folder "en" gives en/en.json.
            for (File childFile : desFolderFile.listFiles()) {
                if (childFile.isDirectory()) {
                    // load json data
                    String jsonFileName = childFile.getName();
                    File jsonFile = new File(childFile.getAbsoluteFile() + "/" + jsonFileName + ".json");
                    VoiceArchive va = null;
                    try {
                        va = parseJsonData(jsonFile);
                    } catch (Exception e) {
                        // A parse failure stops the remaining archives too, after temp cleanup.
                        saveState(PREFERENCE_VALUE_STATE_DONE);
                        deleteTmpFile();
                        publishOnException(e.getMessage());
                        return;
                    }

                    if (null == va) {
                        break;
                    }

                    // load voice data and insert data into db
                    // Sent once per archive folder that installed, so the listener may get several
                    // completions; a failed insert has reported its exception instead.
                    if (insertToDb(va, childFile)) {
                        publishOnComplete();
                    }

                    // delete current archive folder
                    FileHandler.deleteFileOrFolderContent(childFile);
                }
            }
        }

        // delete tmp file
        deleteTmpFile();
    }

    /**
     * Reads the whole file as text and builds the archive model from it; malformed JSON throws,
     * and onFinished turns that into a reported exception.
     */
    private VoiceArchive parseJsonData(File jsonFile) throws Exception {
        // read whole json string from the file
        String jsonStr = FileHandler.readTextFromFile(jsonFile);

        return new VoiceArchive(new JSONObject(jsonStr));
    }

    /**
     * Removes both the source zip and the destination folder; used after all archives are
     * processed and on either failure path.
     */
    private void deleteTmpFile() {
        File srcFile = new File(srcZipFile);
        FileHandler.deleteFileOrFolderContent(srcFile);

        File des = new File(desFolder);
        FileHandler.deleteFileOrFolderContent(des);
    }

    /**
     * Writes one archive inside a single transaction and returns true only if every step,
     * including the final isInstalled update, ran without throwing.
     */
    private boolean insertToDb(VoiceArchive va, File targetFolder) {
        // insert archive record
        String folderPath = targetFolder.getAbsolutePath();
        DBAdapter adapter = new DBAdapter();
        adapter.openDb();
        adapter.beginTransation();
        try {
            // insert package record with its cover
            String imageFolder = targetFolder.getAbsolutePath()
                    + ARCHIVE_IMAGE_FOLDER;
            File coverFile = new File(imageFolder, ARCHIVE_IMAGE_COVER);
            byte[] coverRawData = FileHandler.readRawDataFromFile(coverFile);
            ContentValues cv = new ContentValues();
            cv.put("uId", va.getId());
            cv.put("name", va.getName());
            cv.put("lanId", va.getLangId());
            cv.put("download", va.getDownload());
            cv.put("icon", coverRawData);
            // The cover length is stored as a decimal string of the file size in bytes.
            cv.put("iconLen", "" + coverFile.length());

            // package already exists: update it instead
            if (!adapter.insert("pkg", cv)) {
                String where = "uId="
                        + DatabaseUtils.sqlEscapeString(String.valueOf(va.getId()));
                cv = new ContentValues();
                cv.put("download", va.getDownload());
                cv.put("icon", coverRawData);
                cv.put("iconLen", "" + coverFile.length());

                adapter.update("pkg", where, cv);
            }

            // get mp3 num
            File filesFolder = new File(folderPath
                    + ARCHIVE_SOUND_FOLDER);
            if (filesFolder.isDirectory()) {
                // Counts every entry in the files folder, which becomes the denominator of the
                // progress formula.
                allMp3Num = filesFolder.listFiles().length;
                currentMp3Num = 0;
            }

            // insert categories if exist
            for (Category cat : va.getListOfCategory()) {

                String tArchiveImageFolder = folderPath
                        + ARCHIVE_IMAGE_FOLDER;
                File file = new File(tArchiveImageFolder, cat.getIconName());
                // Each category reads two images from the images folder, the normal icon and the
                // selected icon, and stores their sizes as strings.
                byte[] iconData = FileHandler.readRawDataFromFile(file);

                File selectedfile = new File(tArchiveImageFolder,
                        cat.getSelIconName());
                byte[] selIconData = FileHandler
                        .readRawDataFromFile(selectedfile);

                cv = new ContentValues();
                cv.put("lanId", va.getId());
                cv.put("uId", cat.getId());
                cv.put("name", cat.getName());
                cv.put("parentId", cat.getParentId());
                cv.put("icon", iconData);
                cv.put("iconLen", "" + file.length());
                cv.put("selIcon", selIconData);
                cv.put("selIconLen", "" + selectedfile.length());
                adapter.insert("cat", cv);

                // insert subcategories if exist
                for (SubCategory subcat : cat.getSubCategoryList()) {
                    // Subcategory rows go into the same cat table but carry no icon columns.
                    cv = new ContentValues();
                    cv.put("lanId", va.getId());
                    cv.put("uId", subcat.getId());
                    cv.put("name", subcat.getName());
                    cv.put("parentId", subcat.getParentId());
                    adapter.insert("cat", cv);

                    // insert statement if exist
                    for (Statement statement : subcat.getStatementList()) {
                        currentMp3Num++;
                        // Maps statements onto 50..100, for example with 20 files the fifth
                        // statement gives 5/20 = 0.25, times 50 is 12.5, cast to 12, plus 50 gives
                        // 62.
                        current = (int) ((currentMp3Num / Float
                                .parseFloat("" + allMp3Num)) * 50) + 50;
                        Log.e("Main", "---------------currentMp3Num"
                                + currentMp3Num + "---" + current);
                        String mp3Folder = folderPath
                                + ARCHIVE_SOUND_FOLDER;
                        File mp3File = new File(mp3Folder, statement.getMp3());
                        byte[] voiceData = FileHandler
                                .readRawDataFromFile(mp3File);

                        cv = new ContentValues();
                        cv.put("lanId", va.getId());
                        cv.put("uId", statement.getId());
                        cv.put("parentId", statement.getParentId());
                        cv.put("original", statement.getSubject());
                        cv.put("translation", statement.getText());
                        cv.put("voice", voiceData);
                        // voiceLen is stored as a numeric length, unlike the icon lengths, which
                        // are strings.
                        cv.put("voiceLen", mp3File.length());
                        adapter.insert("voice", cv);

                        publishOnProgress(current);
                    }
                }
            }

            cv = new ContentValues();
            // isInstalled is set only after all category and statement rows were inserted, inside
            // the same transaction.
            cv.put("isInstalled", "1");
            String where = String.format("%s=%s", "uId",
                    DatabaseUtils.sqlEscapeString(String.valueOf(va.getId())));
            adapter.update("pkg", where, cv);

            // Marks the transaction successful before endTransation runs in the finally block.
            adapter.setTransationSuccessful();
            return true;

        } catch (Exception e) {
            // The exception is reported here and not rethrown; false keeps the caller from
            // reporting completion.
            saveState(PREFERENCE_VALUE_STATE_DONE);
            publishOnException(e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the transaction is ended and the database
            // closed whatever the outcome.
            adapter.endTransation();
            adapter.closeDb();
        }
        return false;
    }

    /**
     * Callbacks may arrive on the installer's own thread when startInThread is true; onComplete
     * can fire once per archive folder.
     */
    public interface Listener {
        void onStart();

        void onProgress(int progress);

        void onException(String errorMsg);

        void onHasOngoingTask();

        void onComplete();
    }
}
