/*
 * Stores the app's persistent state on the device in three places: one private SharedPreferences
 * file, an AES-encrypted token file on external storage, and a SQLite database for events and
 * media rows. The constructor opens the database once, and every background task then reads or
 * writes that one shared handle. Event and media calls queue AsyncTask work; results come back
 * through IAsyncResultCallback in onPostExecute, on the main thread. getDeviceToken reconciles the
 * preference copy and the file copy of the device token. Settings are saved both as raw JSON and
 * as separate keys, and loadSettings rebuilds from the JSON when it can.
 */
package com.syrelio.budka.taxitv.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.syrelio.budka.taxitv.interfaces.IAsyncResultCallback;
import com.syrelio.budka.taxitv.interfaces.IDataStorage;
import com.syrelio.budka.taxitv.interfaces.IEventService;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.ISyncService;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.models.MediaShowingStats;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements IDataStorage on top of the application object, which supplies the preferences, the
 * event service used for warnings and the sync service that gates event storage.
 */
public class DataStorage implements IDataStorage {

    // Constants

    private static final String SettingsPref = "SettingsPref";
    /**
     * Key strings inside the SettingsPref file. The string value, not the constant's name, is what
     * gets read back, so changing a string leaves any value saved under the old key unread.
     */
    private static final String SettingsPrefJSONData = "SettingsPrefJSONData";
    private static final String SettingsPrefDeviceToken = "DeviceToken";
    private static final String SettingsPrefToken = "token";
    private static final String SettingsPrefDeviceID = "deviceID";

    private static final String SettingsPrefMediaThreshold = "MediaThreshold";
    private static final String SettingsPrefIsDebug = "isDebugMode";
    private static final String SettingsPrefIsMuted = "isMuted";
    private static final String SettingsPrefMinEventLevel = "MinEventLevel";
    private static final String SettingsPrefIsStartMediasFromFirst = "isStartMediasFromFirst";
    private static final String SettingsPrefScreenBrightness = "ScreenBrightness";
    private static final String SettingsPrefLogoConfig = "logoConfig";
    private static final String SettingsNeedStartSamsungWhenOnCharge = "NeedStartSamsungWhenOnCharge";
    private static final String SettingsPrefClearAndroidDownloadsCache = "clearAndroidDownloadsCache";
    private static final String SettingsAutoClosePopups = "AutoClosePopups";
    private static final String SettingsHotSpotForceStart = "HotSpotForceStart";
    private static final String SettingsPrefRebootTimeInterval = "rebootTimeIntervalV2";
    private static final String SettingsPrefAutoConnectWiFiNameV2 = "autoConnectWiFiName";
    private static final String SettingServerFrequencyRequest = "ServerFrequencyRequest";
    private static final String SettingsPrefForceSSLCheck = "forceSSLCheck";
    private static final String SettingsPrefSplitViewLeftSideWeight = "splitViewLeftSideWeight";
    private static final String SettingsPrefIsSupportGeoStream = "isSupportGeoStream";
    private static final String SettingsPrefShowGeoStreamConfirmSelectionAlert = "showGeoStreamConfirmSelectionAlert";
    private static final String SettingsPrefHTMLAliveTimeout = "htmlAliveTimeout";
    private static final String SettingsPrefHTMLPreparationTimeout = "htmlPreparationTimeout";
    private static final String SettingsPrefHtmlStorageOn = "htmlStorageOn";
    private static final String SettingsPrefIsFreeStorageSpaceCheckActive = "isFreeStorageSpaceCheckActive";
    private static final String SettingsPrefFreeStorageSpaceCheckThreshold = "freeStorageSpaceCheckThreshold";
    private static final String SettingsPrefCheckOfflineMaxTime = "checkOfflineMaxTime";
    private static final String SettingsPrefOfflineMaxTime = "offlineMaxTime";
    private static final String SettingsPrefPlaybackInfo = "playbackInfo";

    /**
     * These user keys share the SettingsPref file with the settings but are written only by their
     * own setters, so saveSettings never overwrites them.
     */
    private static final String UserPrefSelectedGeoStreams = "UP_selectedGeoStreams";
    private static final String UserPrefMediaPlayedTimeWithoutSync = "UP_mediaPlayedTimeWithoutSync";

    /**
     * Computed once at class load from the external storage root. Because it is outside the app's
     * preferences, getDeviceToken can recover the token from it when the preference entry is
     * empty.
     */
    private static final String FolderForInfoFile = Environment.getExternalStorageDirectory()
            + File.separator + ".com.syrelio.budka.taxitv" + File.separator;
    /**
     * The single encrypted file that holds the device token bytes.
     */
    private static final String InfoFileName = FolderForInfoFile + "info";


    // Variables

    private final IGeoScreenApp app;
    /**
     * Source of the writable database handle that open() stores in database.
     */
    private final DBHelper dbHelper;
    /**
     * Shared by every task in this class; it is assigned in the constructor and never reassigned
     * in the shown code.
     */
    private SQLiteDatabase database;

    // Constructors

    public DataStorage(IGeoScreenApp app) {
        super();
        this.app = app;
        this.dbHelper = new DBHelper(app);
        // Opening here, before any method can queue a task, means the tasks can use database
        // directly without a null check.
        this.open();
    }


    // IDataStorage

    @Override
    public String getDeviceToken() {
        // Lookup order is preference entry, then encrypted file, then a freshly generated UDID;
        // whichever value wins is then written back so later calls return the same token.
        SharedPreferences settings = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);
        String result = settings.getString(SettingsPrefDeviceToken, "");
        // A missing key and an empty string both count as not found, because the default passed
        // above is "".
        boolean didFound = !(result == null || result.length() == 0);

        if (!didFound) {
            try {
                // The file is read only when preferences are empty, so preferences take priority
                // when the two copies differ.
                result = tryToLoadDeviceTokenFromFile();
            } catch (Throwable ex) {
                // A failed file read is only reported; result stays empty and a new token is
                // generated below.
                warn("Exception at getDeviceToken() when try reading token from file", Utils.getStackTrace(ex));
            }
        }

        if (result == null || result.length() == 0) {
            // Reached when neither copy yields a non-empty token, for example on first start with
            // no file present.
            result = Utils.generateUDID();
        }

        // Written only when the preference was empty, so an existing preference value is never
        // replaced here.
        if (!didFound) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(SettingsPrefDeviceToken, result);
            editor.apply();
        }

        try {
            // Runs on every call, even when the token came from preferences, so the file is
            // rewritten with the current value each time.
            saveDeviceTokenToFile(result);
        } catch (Throwable ex) {
            warn("Exception at getDeviceToken() when try saving token to file", Utils.getStackTrace(ex));
        }

        return result;
    }

    /**
     * Returns "" when the file does not exist, which getDeviceToken treats as not found, and
     * throws on any read or decryption error.
     */
    private String tryToLoadDeviceTokenFromFile() throws Exception {
        String result = "";
        File file = new File(InfoFileName);
        if (!file.exists()) {
            return result;
        }

        // The whole file is read in one call into a buffer sized to the file length, cast to int.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
        buf.read(bytes, 0, bytes.length);
        buf.close();

        // The key is derived again from device properties rather than stored, so decryption
        // depends on generateKey returning the same bytes it returned when the file was written.
        byte[] rawKey = generateKey();
        byte[] decrypted = decodeData(rawKey, bytes);

        result = new String(decrypted);
        return result;
    }

    /**
     * Writes nothing and throws nothing when the folder or file cannot be created, because both
     * creation calls only return false.
     */
    private void saveDeviceTokenToFile(String deviceToken) throws Exception {
        boolean folderExists = true;
        File dir = new File(FolderForInfoFile);
        if (!dir.exists()) {
            // mkdirs creates any missing parent folders; a false result skips the write entirely.
            folderExists = dir.mkdirs();
        }

        boolean fileExists = true;
        if (folderExists) {
            File file = new File(InfoFileName);
            if (!file.exists()) {
                fileExists = file.createNewFile();
            }

            if (fileExists) {
                // Opening a FileOutputStream without append truncates the file, so the new
                // ciphertext fully replaces the previous contents.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

                byte[] rawKey = generateKey();
                // Encoded as UTF-8 before encryption, so the stored ciphertext holds the UTF-8
                // bytes of the token.
                byte[] dataToEncrypt = deviceToken.getBytes("UTF-8");
                byte[] encrypted = encodeData(rawKey, dataToEncrypt);

                bos.write(encrypted);
                bos.flush();
                bos.close();
            }
        }
    }

    /**
     * Uses the provider's default mode and padding for the bare "AES" transformation; decodeData
     * requests the same transformation, so the two stay compatible only while both strings match.
     */
    private static byte[] encodeData(byte[] rawKey, byte[] data) throws Exception {
        SecretKey secretKey = new SecretKeySpec(rawKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        byte[] encrypted = cipher.doFinal(data);
        return encrypted;
    }

    /**
     * Reverses encodeData; a wrong key or damaged bytes surface as an exception from doFinal,
     * which the callers catch.
     */
    private static byte[] decodeData(byte[] rawKey, byte[] encrypted) throws Exception {
        SecretKey secretKey = new SecretKeySpec(rawKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * Builds a deterministic 128-bit key with no stored secret: a fixed prefix joined to the build
     * model and serial is hashed with SHA-1, which gives 20 bytes, then cut to 16.
     */
    private static byte[] generateKey() throws Exception {
        // A different model or serial gives a different key, so a file written under one
        // combination cannot be decoded to the same token under another.
        final String password = "<DEVICE_TOKEN_KEY_PASSWORD>" + android.os.Build.MODEL + android.os.Build.SERIAL;
        final byte[] seed = password.getBytes("UTF-8");
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] result = digest.digest(seed);
        result = Arrays.copyOf(result, 16); // Use only first 128 bit
        return result;
    }

    @Override
    public String getAccessToken() {
        SharedPreferences settings = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);
        // Returns "" when no token has been saved yet.
        return settings.getString(SettingsPrefToken, "");
    }

    @Override
    public void updatePlaybackInfo(String playbackInfo) {
        SharedPreferences settings = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // getPlaybackInfo sees the new value immediately.
        editor.putString(SettingsPrefPlaybackInfo, playbackInfo);
        editor.apply();
    }

    @Override
    public String getPlaybackInfo() {
        SharedPreferences settings = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);
        return settings.getString(SettingsPrefPlaybackInfo, "");
    }

    @Override
    public void setAccessToken(String accessToken) {
        SharedPreferences settings = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SettingsPrefToken, accessToken);
        editor.apply();
    }

    @Override
    public void saveSelectedGeoStreamIds(List<Integer> geoStreamIds) {
        // Saved as a string set, so duplicates and order are lost: ids [3, 1, 3] are stored as the
        // set {"1", "3"}.
        Set<String> set = new HashSet<>();
        for (Integer geoStreamId : geoStreamIds) {
            set.add(String.valueOf(geoStreamId));
        }
        SharedPreferences sp = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet(UserPrefSelectedGeoStreams, set);
        editor.apply();
    }

    @Override
    public List<Integer> loadSelectedGeoStreamIds() {
        SharedPreferences settings = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);
        // A null default separates nothing saved from an empty saved set; both give an empty list.
        Set<String> set = settings.getStringSet(UserPrefSelectedGeoStreams, null);
        List<Integer> result = new ArrayList<>();
        if (set != null) {
            for (String str : set) {
                try {
                    // Entries that do not parse as integers are skipped silently, and the list
                    // follows the set's iteration order, not the order originally saved.
                    int geoStreamID = Integer.parseInt(str);
                    result.add(geoStreamID);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return result;
    }

    @Override
    public void setMediaPlayedTimeWithoutSync(long mediaPlayedTimeWithoutSync) {
        SharedPreferences sp = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(UserPrefMediaPlayedTimeWithoutSync, mediaPlayedTimeWithoutSync);
        editor.apply();
    }

    @Override
    public long getMediaPlayedTimeWithoutSync() {
        SharedPreferences sp = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing has been recorded.
        return sp.getLong(UserPrefMediaPlayedTimeWithoutSync, 0);
    }

    /**
     * Writes every setting in one editor, so the whole group goes through a single apply(); the
     * raw JSON copy is what loadSettings tries first.
     */
    public void saveSettings(AppSettings settings) {
        SharedPreferences sp = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The server's source JSON is kept so the full AppSettings can be rebuilt later, including
        // fields that have no key of their own.
        editor.putString(SettingsPrefJSONData, settings.getSourceJsonData());
        editor.putInt(SettingsPrefDeviceID, settings.getDeviceID());
        editor.putBoolean(SettingsPrefIsMuted, settings.isMuted());
        editor.putBoolean(SettingsPrefIsDebug, settings.isDebugModeOn());
        editor.putFloat(SettingsPrefMediaThreshold, settings.getMediaThreshold());
        editor.putString(SettingsPrefMinEventLevel, settings.getMinEventLevel());
        editor.putString(SettingsPrefScreenBrightness, settings.getBrightnessConfig());
        editor.putBoolean(SettingsNeedStartSamsungWhenOnCharge, settings.needStartSamsungWhenOnCharge());
        editor.putBoolean(SettingsPrefClearAndroidDownloadsCache, settings.shouldClearAndroidDownloadsCache());
        editor.putBoolean(SettingsAutoClosePopups, settings.isAutoClosePopups());
        editor.putBoolean(SettingsHotSpotForceStart, settings.isHotSpotForceStart());
        editor.putString(SettingsPrefRebootTimeInterval, settings.getRebootTimeIntervalConfig());
        editor.putString(SettingsPrefAutoConnectWiFiNameV2, settings.getAutoConnectWiFiConfig());
        editor.putInt(SettingServerFrequencyRequest, settings.getServerFrequencyRequest());
        editor.putBoolean(SettingsPrefForceSSLCheck, settings.isForceSSLCheck());
        editor.putFloat(SettingsPrefSplitViewLeftSideWeight, settings.getSplitViewLeftSideWeight());
        editor.putBoolean(SettingsPrefIsSupportGeoStream, settings.isSupportGeoStream());
        editor.putBoolean(SettingsPrefShowGeoStreamConfirmSelectionAlert, settings.showGeoStreamConfirmSelectionAlert());
        editor.putBoolean(SettingsPrefIsFreeStorageSpaceCheckActive, settings.isFreeStorageSpaceCheckActive());
        editor.putFloat(SettingsPrefFreeStorageSpaceCheckThreshold, settings.getFreeStorageSpaceCheckThreshold());
        editor.putBoolean(SettingsPrefCheckOfflineMaxTime, settings.checkOfflineMaxTime());
        editor.putInt(SettingsPrefOfflineMaxTime, settings.getOfflineMaxTime());
        editor.putString(SettingsPrefLogoConfig, settings.getRawLogoConfig());
        editor.putInt(SettingsPrefHTMLAliveTimeout, settings.getHTMLAliveTimeout());
        editor.putInt(SettingsPrefHTMLPreparationTimeout, settings.getHTMLPreparationTimeout());
        editor.putBoolean(SettingsPrefHtmlStorageOn, settings.isHTMLWebStorageOn());
        editor.putBoolean(SettingsPrefIsStartMediasFromFirst, settings.isStartMediasFromFirst());

        editor.apply();
    }

    /**
     * Tries the saved JSON first; only when it is empty or cannot be parsed does it rebuild from
     * the individual keys and defaults.
     */
    public AppSettings loadSettings() {
        SharedPreferences sp = app.getSharedPreferences(SettingsPref, Context.MODE_PRIVATE);

        // 0 when no device id has been saved; it is passed to both construction paths.
        int deviceID = sp.getInt(SettingsPrefDeviceID, 0);
        String jsonData = sp.getString(SettingsPrefJSONData, "");
        AppSettings result = null;
        if (jsonData != null && !jsonData.isEmpty()) {
            // A null result here means the JSON was not a usable array, which sends control to the
            // key-by-key fallback below.
            result = getAppSettingsFromRawJSONData(jsonData, deviceID);
        }
        if (result != null) {
            return result;
        }

        result = new AppSettings(deviceID);
        // The fallback object still carries whatever JSON string was stored, possibly empty.
        result.setSourceJsonData(jsonData);
        result.setIsDebugMode(sp.getBoolean(SettingsPrefIsDebug, false));
        result.setIsMuted(sp.getBoolean(SettingsPrefIsMuted, false));
        result.setMediaThreshold(sp.getFloat(SettingsPrefMediaThreshold, AppSettings.DefaultMediaThreshold));
        result.setMinEventLevel(sp.getString(SettingsPrefMinEventLevel, AppSettings.DefaultMinEventLevel));
        // These config setters also receive the event service along with the stored string, and ""
        // is passed when the key is absent.
        result.setBrightnessConfig(app.eventService(), sp.getString(SettingsPrefScreenBrightness, ""));
        result.setRebootTimeIntervalConfig(app.eventService(), sp.getString(SettingsPrefRebootTimeInterval, ""));
        result.setAutoConnectWiFiConfig(app.eventService(), sp.getString(SettingsPrefAutoConnectWiFiNameV2, ""));
        result.setNeedStartSamsungWhenOnCharge(sp.getBoolean(SettingsNeedStartSamsungWhenOnCharge, false));
        // Unlike most flags here, this one defaults to true when never saved, as does the free
        // storage space check further down.
        result.setClearAndroidDownloadsCache(sp.getBoolean(SettingsPrefClearAndroidDownloadsCache, true));
        result.setAutoClosePopups(sp.getBoolean(SettingsAutoClosePopups, false));
        result.setHotSpotForceStart(sp.getBoolean(SettingsHotSpotForceStart, false));
        result.setServerFrequencyRequest(sp.getInt(SettingServerFrequencyRequest, 1 * 60 * 60));  // 1 hour
        result.setForceSSLCheck(sp.getBoolean(SettingsPrefForceSSLCheck, false));
        result.setSplitViewLeftSideWeight(sp.getFloat(SettingsPrefSplitViewLeftSideWeight, AppSettings.DefaultSplitViewLeftSideWeight));
        result.setIsSupportGeoStream(sp.getBoolean(SettingsPrefIsSupportGeoStream, false));
        result.setShowGeoStreamConfirmSelectionAlert(sp.getBoolean(SettingsPrefShowGeoStreamConfirmSelectionAlert, false));
        result.setIsFreeStorageSpaceCheckActive(sp.getBoolean(SettingsPrefIsFreeStorageSpaceCheckActive, true));
        result.setFreeStorageSpaceCheckThreshold(sp.getFloat(SettingsPrefFreeStorageSpaceCheckThreshold, AppSettings.DefaultFreeStorageSpaceCheckThreshold));
        result.setCheckOfflineMaxTime(sp.getBoolean(SettingsPrefCheckOfflineMaxTime, AppSettings.DefaultCheckOfflineMaxTime));
        result.setOfflineMaxTime(sp.getInt(SettingsPrefOfflineMaxTime, AppSettings.DefaultOfflineMaxTime));
        result.setLogoConfig(app.eventService(), sp.getString(SettingsPrefLogoConfig, ""));
        result.setHTMLWebStorageOn(sp.getBoolean(SettingsPrefHtmlStorageOn, false));
        result.setHTMLAliveTimeout(sp.getInt(SettingsPrefHTMLAliveTimeout, AppSettings.DefaultHTMLAliveTimeout));
        result.setHTMLPreparationTimeout(sp.getInt(SettingsPrefHTMLPreparationTimeout, AppSettings.DefaultHTMLPreparationTimeout));
        result.setIsStartMediasFromFirst(sp.getBoolean(SettingsPrefIsStartMediasFromFirst, false));

        return result;
    }

    /**
     * Returns null instead of throwing, so loadSettings can fall back to the separate keys.
     */
    private AppSettings getAppSettingsFromRawJSONData(String jsonData, int deviceID) {
        AppSettings result = null;
        try {
            JsonElement json = new JsonParser().parse(jsonData);
            // getAsJsonArray throws when the top level is an object or primitive; the catch below
            // turns that into a null result.
            JsonArray data = json != null ? json.getAsJsonArray() : null;
            if (data != null) {
                // The null first argument and -1L are passed to the array-based constructor as
                // they stand.
                result = new AppSettings(null, data, deviceID, -1L);
            }
        } catch (Throwable ex) {
        }
        return result;
    }


    // Private

    private void open() {
        // getWritableDatabase runs on the calling thread, here the constructor's.
        database = dbHelper.getWritableDatabase();
    }

    private void close() {
        dbHelper.close();
    }


    // Events

    @Override
    public void addEvent(Event event) {
        // Events are stored only when a sync service exists and reports it can sync; in any other
        // state the event is dropped without being saved.
        ISyncService syncService = app.syncService();
        if (syncService == null || !syncService.canSyncEvents()) {
            return;  // save to DB only in "normal" state
        }

        // After the insert, onPostExecute runs on the main thread and asks the sync service to
        // send pending events, even when the insert itself failed silently.
        new AddEventTask(new IAsyncResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid, Exception error) {
                app.syncService().sendEvents();
            }
        }).execute(event);
    }

    @Override
    public void removeEvent(Event event) {
        // Runs in the background; the caller gets no completion signal.
        new RemoveEventTask().execute(event);
    }

    @Override
    public void getEvents(int segmentSize, IAsyncResultCallback<List<Event>> callback) {
        // Caps a single read at 500 rows: a request for 1000 returns at most 500, while a request
        // for 50 returns at most 50.
        new GetEventsTask(Math.min(segmentSize, 500), callback).execute();
    }


    // Event tasks

    private class AddEventTask extends AsyncTask<Event, Void, Void> {

        /**
         * Fixed to "events_v2" in the constructor, and shared by insert, count and cleanup.
         */
        private final String table;
        private final IAsyncResultCallback<Void> callback;

        AddEventTask(IAsyncResultCallback<Void> callback) {
            super();
            this.table = "events_v2";
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Event... events) {
            // Only the first event passed to execute() is stored; any others are ignored.
            Event event = events.length > 0 ? events[0] : null;
            if (event != null) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("event_id", event.eventId);
                    values.put("session_id", event.sessionId);
                    values.put("type", event.type.toString());
                    values.put("level", event.level.toString());
                    values.put("title", event.title);
                    values.put("description", event.description);
                    values.put("date_created", event.dateCreated);
                    // Insert errors are swallowed, so a failed insert looks the same to the
                    // callback as a successful one.
                    database.insert(table, null, values);
                } catch (Throwable ex) {
                }
                // Math.random() returns values in [0, 1), so roughly 2% of inserts run the row
                // count. This keeps the full-table count off most inserts.
                if (0.98 <= Math.random()) {
                    int size = eventsCount();
                    // Once the table reaches 40,000 rows, the 100 lowest _id rows are removed. For
                    // example, at 40,050 rows one cleanup leaves 39,950.
                    if (size >= 40_000) {
                        int numberToDelete = 100;
                        cleanupEvents(numberToDelete);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (this.callback != null) {
                this.callback.onCompleted(null, null);
            }
        }

        /**
         * Counts by running SELECT * and reading the cursor's row count. Any error returns 0,
         * which skips cleanup.
         */
        private int eventsCount() {
            Cursor cursor = null;
            int count;
            try {
                cursor = database.rawQuery("SELECT  * FROM " + this.table, null);
                count = cursor.getCount();
            } catch (Throwable ex) {
                if (cursor != null) {
                    cursor.close();
                }
                return 0;
            }
            if (cursor != null) {
                cursor.close();
            }
            return count;
        }

        /**
         * The subquery picks the segmentSize rows with the smallest _id, and the outer DELETE
         * removes exactly those rows.
         */
        private void cleanupEvents(int segmentSize) {
            try {
                String queryText
                        = "DELETE FROM " + this.table + " WHERE _id IN "
                        + " (SELECT _id FROM " + this.table + " "
                        + " ORDER BY _id LIMIT " + segmentSize + ")"
                        + ";";

                database.execSQL(queryText);
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Reads the oldest events first (ascending _id) up to limit and hands them to the callback on
     * the main thread.
     */
    private class GetEventsTask extends AsyncTask<Void, Void, List<Event>> {

        private final int limit;
        private final IAsyncResultCallback<List<Event>> callback;

        GetEventsTask(int limit, IAsyncResultCallback<List<Event>> callback) {
            super();
            this.callback = callback;
            this.limit = limit;
        }

        @Override
        protected List<Event> doInBackground(Void... voids) {
            // The limit comes from getEvents, already capped at 500.
            String query = "SELECT * FROM events_v2 ORDER BY _id ASC LIMIT " + this.limit + ";";
            List<Event> result = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(query, null);
                if (cursor != null) {
                    // On an empty result moveToFirst leaves the cursor after the last row, so the
                    // loop body never runs and an empty list is returned.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        Event cursorEvent = cursorToEvent(cursor);
                        // cursorToEvent's return value is added exactly as returned.
                        result.add(cursorEvent);
                        cursor.moveToNext();
                    }
                }
            } catch (Throwable ignore) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Event> results) {
            super.onPostExecute(results);
            if (this.callback != null) {
                this.callback.onCompleted(results, null);
            }
        }
    }


    // Media

    @Override
    public void getAllMediaItems(IAsyncResultCallback<List<MediaItem>> callback) {
        // Delivers only rows that parse and pass isValid, as filtered in GetAllMediaItemsTask.
        new GetAllMediaItemsTask(callback).execute();
    }

    @Override
    public void updateMedia(MediaItem mediaItem) {
        // Inserts or updates one row and never deletes anything, unlike the list overload.
        new UpdateMediaItemTask().execute(mediaItem);
    }

    @Override
    public void updateMedia(List<MediaItem> mediaItems) {
        // Treats the list as the complete media set: rows whose ids are absent from it are
        // deleted, and the rest are inserted or updated.
        new UpdateMediaTask().execute(mediaItems.toArray(new MediaItem[0]));
    }

    /**
     * Maps a MediaItem to the media table's columns; cursorToMediaItem reads the same column names
     * back, so a column added here must also be read there.
     */
    private ContentValues getMediaContentValues(MediaItem mediaItem) {
        ContentValues values = new ContentValues();
        // _id is set from the item, so an insert keeps the server-side id rather than letting the
        // database choose one.
        values.put("_id", mediaItem.getId());
        values.put("name", mediaItem.getName());
        values.put("type", mediaItem.getType().toString());
        // path and filename are always written as empty strings.
        values.put("path", "");
        values.put("filename", "");
        values.put("url", mediaItem.getURL());
        values.put("interval", mediaItem.getShowIntervalInSec());
        // Booleans are stored as 1 or 0 and read back with == 1.
        values.put("is_content_ready", mediaItem.isContentReadyToDisplay ? 1 : 0);
        values.put("date_start", mediaItem.getDateStart());
        values.put("date_end", mediaItem.getDateEnd());
        values.put("time_start", mediaItem.getTimeStart());
        values.put("time_end", mediaItem.getTimeEnd());
        values.put("media_order", mediaItem.getOrder());
        values.put("is_content_missing", mediaItem.isContentMissingOnServer ? 1 : 0);
        values.put("category", mediaItem.getCategory());
        values.put("date_update", mediaItem.getUpdatedTimestamp());
        // The scale type is stored as the int from asInt() and passed back as an int when the item
        // is rebuilt.
        values.put("scale_type", mediaItem.getScaleType().asInt());
        values.put("playback_id", mediaItem.getPlaybackID());
        values.put("checksum", mediaItem.getChecksum());
        values.put("is_skip", mediaItem.shouldSkip() ? 1 : 0);
        values.put("total_display_time", mediaItem.getTotalDisplayTime());

        // The two MediaShowingStats objects are flattened into eight columns, four for the start
        // of showing and four for the end.
        MediaShowingStats startShowingStats = mediaItem.getStartShowingStats();
        values.put("count_succeeded_start_showing", startShowingStats.succeededShowingCount);
        values.put("count_failed_start_showing", startShowingStats.failedShowingCount);
        values.put("time_last_succeeded_start_showing", startShowingStats.lastSucceededShowingTime);
        values.put("time_last_failed_start_showing", startShowingStats.lastFailedShowingTime);

        MediaShowingStats endShowingStats = mediaItem.getEndShowingStats();
        values.put("count_succeeded_end_showing", endShowingStats.succeededShowingCount);
        values.put("count_failed_end_showing", endShowingStats.failedShowingCount);
        values.put("time_last_succeeded_end_showing", endShowingStats.lastSucceededShowingTime);
        values.put("time_last_failed_end_showing", endShowingStats.lastFailedShowingTime);
        return values;
    }

    /**
     * Upsert by id: checks for an existing row with the item's id, then inserts or updates.
     */
    private void replaceMediaRow(MediaItem mediaItem) {
        Cursor cursor = database.query(
                "media", // table
                DBHelper.MediaAllColumns,  // columns
                "_id=?", // selection
                new String[]{String.valueOf(mediaItem.getId())},  // selectionArgs
                null, // groupBy
                null, // having
                null, // orderBy
                null); // limit

        // A null cursor is handled like a missing row, so the item is inserted.
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) { // There is no such id in db
                addMediaRow(mediaItem);
            } else {
                updateMediaRow(mediaItem);
            }
            cursor.close();
        } else {
            addMediaRow(mediaItem);
        }
    }

    private void addMediaRow(MediaItem media) {
        database.insert("media", null, getMediaContentValues(media));
    }

    private void updateMediaRow(MediaItem media) {
        // The where clause matches on the item's id, so at most the row with that _id changes.
        database.update("media",
                getMediaContentValues(media),
                "_id=" + media.getId(),
                null);
    }

    /**
     * Rebuilds a MediaItem from the current cursor row. Any failure, including a column missing
     * from the query, is reported through warn and returns null.
     */
    private MediaItem cursorToMediaItem(Cursor cursor) {
        MediaItem result = null;
        try {
            result = new MediaItem(app.eventService(),
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("interval")),
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getString(cursor.getColumnIndex("date_start")),
                    cursor.getString(cursor.getColumnIndex("date_end")),
                    cursor.getString(cursor.getColumnIndex("time_start")),
                    cursor.getString(cursor.getColumnIndex("time_end")),
                    cursor.getInt(cursor.getColumnIndex("is_content_ready")) == 1,
                    cursor.getInt(cursor.getColumnIndex("is_content_missing")) == 1,
                    cursor.getInt(cursor.getColumnIndex("media_order")),
                    cursor.getInt(cursor.getColumnIndex("category")),
                    cursor.getLong(cursor.getColumnIndex("date_update")),
                    cursor.getInt(cursor.getColumnIndex("scale_type")),
                    cursor.getInt(cursor.getColumnIndex("playback_id")),
                    cursor.getString(cursor.getColumnIndex("checksum")),
                    cursor.getInt(cursor.getColumnIndex("is_skip")) == 1,
                    cursor.getLong(cursor.getColumnIndex("total_display_time"))
            );

            MediaShowingStats startShowingStats = new MediaShowingStats(
                    cursor.getInt(cursor.getColumnIndex("count_succeeded_start_showing")),
                    cursor.getInt(cursor.getColumnIndex("count_failed_start_showing")),
                    cursor.getLong(cursor.getColumnIndex("time_last_succeeded_start_showing")),
                    cursor.getLong(cursor.getColumnIndex("time_last_failed_start_showing"))
            );
            // The stats are applied after construction because the constructor takes no stats
            // arguments.
            result.updateStartShowingStats(startShowingStats);

            MediaShowingStats endShowingStats = new MediaShowingStats(
                    cursor.getInt(cursor.getColumnIndex("count_succeeded_end_showing")),
                    cursor.getInt(cursor.getColumnIndex("count_failed_end_showing")),
                    cursor.getLong(cursor.getColumnIndex("time_last_succeeded_end_showing")),
                    cursor.getLong(cursor.getColumnIndex("time_last_failed_end_showing"))
            );
            result.updateEndShowingStats(endShowingStats);

        } catch (Throwable ex) {
            warn("Exception: cursorToMediaItem(Cursor cursor)", Utils.getStackTrace(ex));
            return null;
        }
        return result;
    }

    /**
     * Rebuilds an Event from the current row, parsing type and level back from the strings that
     * AddEventTask wrote with toString(). Returns null on any failure.
     */
    private Event cursorToEvent(Cursor cursor) {
        Event result = null;
        try {
            result = new Event(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("event_id")),
                    cursor.getString(cursor.getColumnIndex("session_id")),
                    Event.Type.get(cursor.getString(cursor.getColumnIndex("type"))),
                    Event.Level.get(cursor.getString(cursor.getColumnIndex("level"))),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("date_created"))
            );
        } catch (Throwable ignore) {
        }
        return result;
    }

    /**
     * Loads every media row in the background and hands the valid ones to the callback.
     */
    private class GetAllMediaItemsTask extends AsyncTask<Void, Void, List<MediaItem>> {

        private final IAsyncResultCallback<List<MediaItem>> callback;

        GetAllMediaItemsTask(IAsyncResultCallback<List<MediaItem>> callback) {
            super();
            this.callback = callback;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... voids) {
            List<MediaItem> result = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = database.query(
                        "media", // table
                        DBHelper.MediaAllColumns,  // columns
                        null, // selection
                        null,  // selectionArgs
                        null, // groupBy
                        null, // having
                        null, // orderBy
                        null); // limit
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        MediaItem item = cursorToMediaItem(cursor);
                        // Rows that fail to parse or are not valid are skipped rather than passed
                        // on.
                        if (item != null && item.isValid()) {
                            result.add(item);
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Throwable ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<MediaItem> results) {
            super.onPostExecute(results);
            if (this.callback != null) {
                this.callback.onCompleted(results, null);
            }
        }
    }

    /**
     * Runs replaceMediaRow for the first item only; errors are swallowed and nothing reports
     * completion.
     */
    private class UpdateMediaItemTask extends AsyncTask<MediaItem, Void, Void> {

        @Override
        protected Void doInBackground(MediaItem... mediaItems) {
            MediaItem mediaItem = mediaItems.length > 0 ? mediaItems[0] : null;
            if (mediaItem != null) {
                try {
                    replaceMediaRow(mediaItem);
                } catch (Throwable ex) {
                }
            }
            return null;
        }
    }

    /**
     * Replaces the media table's contents with the given items inside one transaction.
     */
    private class UpdateMediaTask extends AsyncTask<MediaItem, Void, Void> {

        @Override
        protected Void doInBackground(MediaItem... mediaItemsUpdated) {
            // The steps run in one transaction: an exception undoes any deletes or upserts already
            // done, and is reported.
            if (mediaItemsUpdated != null) {
                database.beginTransaction();
                try {
                    // The order matters: the current rows must be read and the removals computed
                    // before any upsert, otherwise newly inserted ids would be compared against
                    // themselves.
                    List<MediaItem> itemsFromDB = this.getDBMedia();
                    List<MediaItem> itemsToRemoveFromDB = this.getMediaToRemoveFromDB(itemsFromDB, mediaItemsUpdated);
                    this.removeFromDB(itemsToRemoveFromDB);

                    for (MediaItem mediaItem : mediaItemsUpdated) {
                        replaceMediaRow(mediaItem);
                    }
                    // Marks the transaction as committed only when every delete and upsert got
                    // this far; without this call endTransaction rolls everything back.
                    database.setTransactionSuccessful();
                } catch (Throwable ex) {
                    warn("Exception: UpdateMediaTask", Utils.getStackTrace(ex));
                } finally {
                    database.endTransaction();
                }
            }
            return null;
        }

        /**
         * Unlike GetAllMediaItemsTask this keeps items that fail isValid, so invalid rows are
         * deleted when their ids are missing from the new list. Rows that cursorToMediaItem cannot
         * parse are left out and so never deleted here.
         */
        private List<MediaItem> getDBMedia() {
            List<MediaItem> result = new ArrayList<>();

            Cursor cursor = database.query(
                    "media", // table
                    DBHelper.MediaAllColumns,  // columns
                    null, // selection
                    null,  // selectionArgs
                    null, // groupBy
                    null, // having
                    null, // orderBy
                    null); // limit
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MediaItem item = cursorToMediaItem(cursor);
                    if (item != null) {
                        result.add(item);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            return result;
        }

        /**
         * Returns the database items whose id matches no updated item, by comparing ids pairwise.
         * Example: database ids {1, 2, 5} and updated ids {2, 5, 7} give [1]; afterwards 2 and 5
         * are updated and 7 is inserted.
         */
        private List<MediaItem> getMediaToRemoveFromDB(
                List<MediaItem> itemsFromDB, MediaItem[] mediaItemsUpdated) {
            List<MediaItem> result = new ArrayList<>();

            for (int i = 0; i < itemsFromDB.size(); i++) {
                boolean didFound = false;
                for (MediaItem updatedItem : mediaItemsUpdated) {
                    if (itemsFromDB.get(i).getId() == updatedItem.getId()) {
                        didFound = true;
                        break;
                    }
                }
                if (!didFound) {
                    result.add(itemsFromDB.get(i));
                }
            }

            return result;
        }

        /**
         * Deletes by joining the numeric ids into one IN list: ids 1 and 4 give "DELETE FROM media
         * WHERE _id IN (1, 4);".
         */
        private void removeFromDB(List<MediaItem> mediaItemsToRemove) {
            List<String> mediaIDsToRemove = new ArrayList<>();
            for (int i = 0; i < mediaItemsToRemove.size(); i++) {
                mediaIDsToRemove.add(String.valueOf(mediaItemsToRemove.get(i).getId()));
            }

            String idsList = TextUtils.join(", ", mediaIDsToRemove);
            String queryText = String.format("DELETE FROM media WHERE _id IN (%s);", idsList);

            database.execSQL(queryText);
        }
    }

    /**
     * Deletes one stored event in the background with no completion callback.
     */
    private class RemoveEventTask extends AsyncTask<Event, Void, Void> {

        RemoveEventTask() {
            super();
        }

        @Override
        protected Void doInBackground(Event... events) {
            // Only the first argument is used, and a null or empty argument array deletes nothing.
            Event event = events != null && events.length > 0 ? events[0] : null;
            if (event != null) {
                try {
                    // A positive database row id selects that exact row; otherwise every row with
                    // the same event_id string is deleted.
                    if (event.dbEventId > 0) {
                        database.delete("events_v2", "_id = " + event.dbEventId, null);
                    } else {
                        database.delete("events_v2", "event_id = ?",
                                new String[]{String.valueOf(event.eventId)});
                    }
                } catch (Throwable ex) {
                }
            }
            return null;
        }
    }

    /**
     * Warnings are dropped when the app has no event service. Callers pass a stack trace as the
     * second argument, which is forwarded as given.
     */
    private void warn(String message, String place) {
        IEventService eventService = this.app.eventService();
        if (eventService != null) {
            eventService.warn(Event.Type.DataStorage, message, place);
        }
    }
}
