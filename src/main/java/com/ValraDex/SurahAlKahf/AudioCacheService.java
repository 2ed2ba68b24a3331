/*
 * Keeps one current audio cache map, which tracks each audio URI's file path, status, progress and
 * completion, and serves it to bound clients through AudioCacheApi. Loading, saving, downloading
 * and updating other cache files are handed to separate worker services, whose outcomes come back
 * as local broadcasts to four inner receivers and are re-broadcast as AudioCache actions. The
 * fields savingFile, loadingFile and queuedFileName keep worker requests from being duplicated.
 * lastChangeMillis and lastSavedMillis decide whether a save is due. activeDownloads and
 * pendingFiles decide when the foreground download notification ends. A static registry keyed by
 * cache file name holds maps across cache switches.
 */
package com.ValraDex.SurahAlKahf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ValraDex.SurahAlKahf.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheApi methods on this instance directly, while requestSave and
 * onStartCommand serve callers that only hold a Context.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * The four receiver fields are non-null only between onCreate and onDestroy, and their null
     * checks make each registration and unregistration happen once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to whichever map is current, so a deletion done inside a map becomes a DELETED
     * broadcast on success, or an ERROR broadcast whose message names the path on failure.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is constructed, before onCreate. onCreate keeps this map unless it
     * is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);
    /**
     * Name of the cache file the saver is writing, or "" when no save is running. startSaver skips
     * a request for the same name, so repeated save requests during one save collapse into one.
     */
    private String savingFile;
    /**
     * Name of the cache file the loader is reading, or "" when idle. loadFile uses it the same way
     * to drop duplicate loads.
     */
    private String loadingFile;
    /**
     * Name the current map is registered under. It is also sent as AUDIO_CACHE_FILENAME with each
     * download, so results can be matched back to this cache.
     */
    private String currentFileName;
    /**
     * A load waiting for the running save to finish. Every saver outcome that matches savingFile
     * starts it and then clears it.
     */
    private String queuedFileName;
    /**
     * When both are compared, a change stamp newer than the save stamp means a save is due. For
     * example, a change at 1000 and a save started at 900 make hasPendingChanges true.
     */
    private long lastSavedMillis;
    private long saveStartedMillis;
    private long lastChangeMillis;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads started by downloadFile and not yet finished. Each outcome handler lowers
     * it, clamps it at zero, and at zero saves the cache and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are under way. The set is dropped to null when it empties, which is why
     * every reader checks for null first.
     */
    private Set<String> pendingFiles;
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Every status change in the current map passes through here. It stamps lastChangeMillis
     * first, so the next saveCurrent writes the map. It then broadcasts STATUS_CHANGE with the
     * status name and key, and forwards the change to statusListener if one is set.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheStatus status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ValraDex.SurahAlKahf.extra.STATUS", status.name());
            intent.putExtra("com.ValraDex.SurahAlKahf.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each call counts one more active download. Reusing one notification id means later calls and
     * PROGRESS updates replace the same notification instead of adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Request the AudioCacheService to save the cache.
     * If it's already started, it will serve the request immediately
     * Otherwise it will get started with the request to save the cache.
     * @param context Context
     * @param service Service if it's running, otherwise null
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveCurrent();
        }
        else {
            Intent serviceIntent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            // A freshly started instance has both stamps at zero, so with ONLY_IF_CHANGED its
            // SAVE_CACHE command does not call saveFile. No FILENAME is sent, so onStartCommand
            // falls back to currentFileName.
            serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.ONLY_IF_CHANGED", true);
            context.startService(serviceIntent);
        }
    }

    /**
     * Capacity used for new cache maps.
     */
    static int defaultCapacity() {
        // Every map created in this class gets this capacity: the field initializer, onCreate and
        // setCurrentFile.
        return 1024;
    }

    /**
     * Created by the first registerMap call and shared by every instance of this service. As a
     * ConcurrentHashMap it rejects null keys and values, and registerMap's checks keep both out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Ignores null or empty keys. A non-null map replaces any entry under the key, and a null map
     * removes the entry.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && !key.isEmpty()) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(key, map);
                }
                else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Not-found flags are kept in a private preferences file under the prefix plus the cache file
     * name; for example, the name "cache_b" is stored as the key "notfound_cache_b".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    private static final String NOTFOUND_PREF_FILE = "AudioCacheService";

    /**
     * Sets the flag to true for a non-empty name, and apply() writes it in the background. Nothing
     * in this class clears the flag, so isNotFound keeps reporting that name and mergeFile skips
     * it from then on.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREF_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = NOTFOUND_PREFIX + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under fileName before the saver starts, so that map can be reached by
     * name through getMap. saveStartedMillis is stamped here so a later SAVED broadcast can move
     * lastSavedMillis to this moment. ContextCompat calls startForegroundService on Android 8 and
     * later, and startService on earlier versions. Null or empty names, a null map, or the name
     * already being saved start nothing.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(fileName, map);
                saveIntent.putExtra("com.ValraDex.SurahAlKahf.extra.FILENAME", fileName);
                savingFile = fileName;
                saveStartedMillis = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Makes fileName the current cache file. With no registered map, a fresh map is registered
     * under the name, taking in the previous cache's entries when mergeIt, and a load is started;
     * the LOADED broadcast for the still-current file calls this again. With a registered map,
     * mergeIt folds the previous cache's entries into it before it replaces cache, unless both are
     * the same object. Listeners are attached either way, so status changes and deletes reach
     * this service.
     */
    private void setCurrentFile(String fileName, boolean mergeIt) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            cache.statusListener = statusCallback;
            if (mergeIt && previous != null) {
                cache.mergeFrom(previous);
            }
            registerMap(fileName, cache);
            loadFile(fileName);
        }
        else {
            // The registered branch reattaches both listeners to the map, because it may have been
            // registered, for example by flushCurrent, while a different map was current.
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;
            if (mergeIt && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Set after either branch. The loader's LOADED broadcast arrives later and is compared
        // against this name, so only a load for the file that is still current gets applied.
        currentFileName = fileName;
    }

    /**
     * Returns false for a null or empty name, and for any name whose flag was never written.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREF_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = NOTFOUND_PREFIX + fileName;
                notFound = prefs.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getMap(String key) {
        return (key != null && !key.isEmpty() && cacheRegistry != null) ?
                cacheRegistry.get(key) : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that holds this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Empty strings rather than null let the equals and length checks in the receivers and
        // setCurrent run from the start.
        currentFileName = "";
        queuedFileName = "";

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. The id "audio_cache" must match the one
        // used in getNotificationBuilder. Low importance, no badge, lights or vibration, and
        // hidden on the lock screen keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // Keeps a map that already holds entries, but replaces the shared EMPTY map so the service
        // never writes into it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        cache.statusListener = statusCallback;
        // All four receivers use LocalBroadcastManager, so they only see broadcasts sent inside
        // this app process. Each filter lists every outcome action its worker sends.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ValraDex.SurahAlKahf.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ValraDex.SurahAlKahf.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ValraDex.SurahAlKahf.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Registering the saver receiver also resets savingFile, so a save requested before
            // onCreate cannot block a later one.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ValraDex.SurahAlKahf.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ValraDex.SurahAlKahf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ValraDex.SurahAlKahf.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ValraDex.SurahAlKahf.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ValraDex.SurahAlKahf.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ValraDex.SurahAlKahf.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ValraDex.SurahAlKahf.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no worker outcome is handled during teardown. The save
     * started here therefore reports back to no receiver of this instance. The listeners are
     * detached last because the map can stay in the static registry after the service is gone.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a saver only if hasPendingChanges is true, using the current map and
        // currentFileName.
        saveCurrent();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM take no further action, but their start
        // still creates the service and runs onCreate.
        String action = intent.getAction();
        if (action.equals("com.ValraDex.SurahAlKahf.AudioCache.action.START")) {

        }
        else if (action.equals("com.ValraDex.SurahAlKahf.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFileName. If that is still "",
            // startSaver ignores the request.
            String fileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // lastChangeMillis is newer than lastSavedMillis.
            if (!intent.getBooleanExtra("com.ValraDex.SurahAlKahf.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.ValraDex.SurahAlKahf.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // loadFile ignores an empty name or the file already loading. A LOADED result is only
            // applied if the name is still current.
            loadFile(fileName);
        }
        else if (action.equals("com.ValraDex.SurahAlKahf.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.ValraDex.SurahAlKahf.AudioCache.action.DOWNLOAD")) {
            // The extras map directly onto downloadFile. A missing OVERWRITE or AUTOPLAY defaults
            // to false, and a missing AUTOPLAY_INTENT becomes null.
            String from = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
            boolean forceIt = intent.getBooleanExtra("com.ValraDex.SurahAlKahf.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY_INTENT");
            downloadFile(from, forceIt, autoPlay, autoplayIntent);
        }
        else if (action.equals("com.ValraDex.SurahAlKahf.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
            deleteDownload(from);

        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return AudioCacheService.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called after downloads finish and from onDestroy. It writes only when something changed
     * since the last successful save.
     */
    private void saveCurrent() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Both stamps start at zero, so a new service reports no pending changes until a status
     * change, load or merge stamps lastChangeMillis. Only a SAVED broadcast for savingFile moves
     * lastSavedMillis, to the time that save started, so changes made while it ran stay pending.
     */
    private boolean hasPendingChanges() {
        // Changed since the last save
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Built once and reused, so the foreground start and every PROGRESS update share the title,
     * icon and channel. setOnlyAlertOnce stops each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever name is given. This is how flushCurrent writes the
     * outgoing cache under its own name.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Results are applied only for the file in savingFile; others are ignored. Only SAVED moves
     * lastSavedMillis (to saveStartedMillis), so after CANCELLED or ERROR the changes stay
     * pending. Every handled outcome then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.SurahAlKahf.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
                // Results are matched against savingFile, so a late result for an earlier save
                // cannot clear a newer save's state.
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSavedMillis = saveStartedMillis;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ValraDex.SurahAlKahf.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing savingFile lets the next startSaver call for the same name go
                    // through.
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }

                }
            }
            else if ("com.ValraDex.SurahAlKahf.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.ValraDex.SurahAlKahf.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader with a plain startService. A second request for the name already
     * loading is dropped until a LOADED, CANCELLED or error result clears loadingFile. Starting a
     * load for the queued name also clears the queue, so the saver receivers do not start it
     * again.
     */
    final void loadFile(String fileName) {

        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ValraDex.SurahAlKahf.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loadIntent);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of load result. Loads marked MERGE_AND_DELETE come from mergeFile and fold
     * another cache file into the current one. Plain loads come from loadFile and make the loaded
     * file's map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.SurahAlKahf.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Merge results for the current file are ignored. Folding the cache into its
                    // own map would gain nothing, and the delete step below would remove the
                    // current file.
                    if (intent.getBooleanExtra("com.ValraDex.SurahAlKahf.extra.MERGE_AND_DELETE", false)) {
                        if (!file.equals(currentFileName)) {
                            boolean merged = false;
                            AudioCacheMap map = AudioCacheService.getMap(file);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusCallback;
                                // The loaded map takes in the current cache's entries and then
                                // becomes the current cache under currentFileName. For example,
                                // with current "a" and merged file "b", map_b gets a's entries,
                                // the registry maps "a" to map_b, the entry for "b" is removed,
                                // b's file is deleted and b is flagged not found.
                                if (map != cache && cache != null) {
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                merged = true;
                                AudioCacheService.registerMap(currentFileName, cache);

                                // The merged file is no longer needed on disk
                                File mergedFile = getFileStreamPath(file);
                                if (mergedFile.exists()) {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleter.execute(new String[]{mergedFile.getAbsolutePath()});
                                }
                                // Flagging the merged name keeps mergeFile from starting the same
                                // merge again after its file is deleted.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheRegistry != null) cacheRegistry.remove(file);
                            }
                            if (merged) {
                                // The merged result is stamped as a change, so the next
                                // saveCurrent writes it under the current name. No stamp is made
                                // when the loader registered no map.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(file);

                            }
                        }
                    }
                    else if (file.equals(currentFileName)) {
                        setCurrentFile(file, true);
                        if (file.equals(queuedFileName)) {
                            // Done with it
                            queuedFileName = "";
                        }
                        // Stamped after setCurrentFile so the merged contents count as unsaved.
                        lastChangeMillis = System.currentTimeMillis();

                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.ValraDex.SurahAlKahf.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
                // Only the load in progress is reported, and clearing loadingFile lets the same
                // name be loaded again.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.ValraDex.SurahAlKahf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
                // A missing merge source is flagged so it is not tried again. A missing plain load
                // for loadingFile is reported as a generic error with an empty FILE.
                if (intent.getBooleanExtra("com.ValraDex.SurahAlKahf.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFile)) {

                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.ValraDex.SurahAlKahf.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast. Errors from the plain
                // load in progress are reported and clear loadingFile.
                if (!intent.getBooleanExtra("com.ValraDex.SurahAlKahf.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. Results are keyed by KEY, the download URI, and settle that
     * URI's pending entry and the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.SurahAlKahf.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.PATH");
                    // The autoplay PendingIntent is fired before any bookkeeping. A
                    // CanceledException, raised when the intent's owner cancelled it, is ignored.
                    if (intent.getBooleanExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) pendingFiles = null;
                        }
                        broadcastDownloaded(key, filePath);

                        // Only downloads still pending are counted down. For example, with 2
                        // active the count goes to 1 and the notification stays. With 1 it reaches
                        // 0, the cache is saved and stopForeground(true) removes the notification.
                        // The clamp keeps extra results from driving the count negative.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A key that is not pending is still reported as downloaded, but does not
                        // touch the count.
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            else if ("com.ValraDex.SurahAlKahf.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only settle the bookkeeping for pending keys. No
                // broadcast is sent for them.
                String key = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) pendingFiles = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ValraDex.SurahAlKahf.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) pendingFiles = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // cacheFileName is the cache file the download was started for; downloadFile puts
            // currentFileName there. Broadcasts for other files still pass the checks below when
            // the current cache already has an entry for the URI.
            String cacheFileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

            // Any URI the current map already holds is tracked even when it is tagged for another
            // cache file. addPending on a URI already in the set changes nothing.
            if ("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // A new if-chain starts here. A broadcast has one action, so at most one of the
            // branches in this method runs.
            if ("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.TO_PATH");
                        // Completion is marked before the status change, so listeners that react
                        // to DOWNLOADED already see the entry as complete.
                        cache.setCompleted(fromUri, true);
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the URI leaves pendingFiles, because afterwards
                        // isPending would return false and the count would not be lowered.
                        boolean updateState = isCurrent || isPending(fromUri);
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) pendingFiles = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (updateState && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    // Downloads tagged with another cache file go to the updater even when the
                    // current map also handled them above, so that file's own map records the
                    // download too. All three values must be non-empty.
                    if (!isCurrent) {
                        // A download for another cache file is recorded through the updater
                        String filePath = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 &&
                                filePath != null && filePath.length() > 0) {
                            Intent updaterIntent = new Intent("com.ValraDex.SurahAlKahf.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra the downloader sent, AUTOPLAY and AUTOPLAY_INTENT
                            // included. The puts below set the names the updater reads.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.ValraDex.SurahAlKahf.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.ValraDex.SurahAlKahf.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ValraDex.SurahAlKahf.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // The byte counts default to 0 and are cast to int for the progress bar.
                        // The cast keeps only the low 32 bits, so the bar matches the counts only
                        // below 2^31 bytes.
                        long progress = intent.getLongExtra("com.ValraDex.SurahAlKahf.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.ValraDex.SurahAlKahf.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.TO_PATH");
                        String fileName = "";
                        if (filePath != null) {
                            // Shows only the last path segment. For example, "/files/audio/a.mp3"
                            // gives "a.mp3", "dir\\b.mp3" gives "b.mp3", and "c.mp3" is shown as
                            // is.
                            int i = filePath.lastIndexOf('/');
                            if (i < 0) i = filePath.lastIndexOf('\\');
                            if (i < 0) fileName = filePath;
                            else fileName = filePath.substring(i + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false).build();
                        // Uses the same id as startForeground, so it updates the foreground
                        // notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // The status is set for any matching URI. The count is lowered only for
                        // current-file downloads or pending URIs, under the same rule as
                        // DOWNLOADED.
                        cache.setStatus(fromUri, CacheStatus.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) pendingFiles = null;
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // Marks the entry as failed before reporting.
                        cache.setStatus(fromUri, CacheStatus.ERROR);
                        // A non-empty downloader message goes out in ERROR_MESSAGE, with the key in
                        // FILE.
                        String message = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorFor(fromUri, message);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) pendingFiles = null;
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return pendingFiles != null && key != null &&
                pendingFiles.contains(key);
    }

    /**
     * The set is created on first use. addPending does not touch activeDownloads, so only
     * downloadFile's start raises the count.
     */
    private void addPending(String key) {
        if (pendingFiles == null) pendingFiles = new ArraySet<>();
        pendingFiles.add(key);
    }

    /*===========================================================================================
         State broadcast functions
    ============================================================================================*/


    final void broadcastCancelled(String fileName) {
        // All state broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, which the
        // filters used in this class also list.
        Intent b = new Intent();
        b.setAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.CANCELLED");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(b);
    }

    final void broadcastLoaded(String fileName) {
        Intent b = new Intent();
        b.setAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.LOADED");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(b);
    }

    /**
     * A generic error: FILE is empty and no ERROR_MESSAGE is sent, unlike broadcastErrorFor.
     */
    final void broadcastError() {
        Intent b = new Intent();
        b.setAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.FILE", "");
        localBroadcastManager.sendBroadcast(b);
    }

    /**
     * The key goes out as FROM_URI, the same extra the download broadcasts use for the URI.
     */
    final void broadcastDeleted(String fileName, String filePath) {
        Intent b = new Intent();
        b.setAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DELETED");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", fileName);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(b);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent b = new Intent();
        b.setAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DOWNLOADING");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", fromUri);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(b);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent b = new Intent();
        b.setAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DOWNLOADED");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", fromUri);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(b);
    }

    /**
     * Sent when downloadFile finds the file already recorded and present on disk, instead of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent b = new Intent();
        b.setAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.ALREADY_IN_CACHE");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", fromUri);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(b);
    }

    /*===========================================================================================
               AudioCacheApi implementation
        ===========================================================================================*/
    public final CacheItem getItem(String fileName) {
        // After onDestroy sets cache to null, every getter returns a default: an empty item,
        // false, "", -1 or NONE.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    public final boolean hasEntry(String fileName) {
        return cache != null && cache.hasEntry(fileName);
    }

    public final boolean isDownloaded(String fileName) {
        return cache != null && cache.isDownloaded(fileName);
    }

    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final int getProgress(String fromUri) {
        return cache != null ? cache.getProgress(fromUri) : -1;
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    public final String getKey(String filePath) {
        return cache != null ? cache.getKey(filePath) : "";
    }

    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final void setCompleted(String fileName, boolean completed) {
        if (cache != null) {
            cache.setCompleted(fileName, completed);
        }
    }

    /**
     * Never overwrites and passes no autoplay intent. It only starts a download when the file is
     * missing or not recorded as downloaded.
     */
    public final boolean downloadIfNeeded(String fromUri, boolean autoPlay) {
        return downloadFile(fromUri, false, autoPlay, null);
    }

    /**
     * Returns true when the URI is already pending, when a download was started, or when the file
     * is already present. Returns false when the cache is null, the URI is empty, or no connection
     * is available.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            // Already there
            return true;
        }
        boolean success = false;
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A download starts when overwrite is asked for, when the entry is not marked
                // downloaded, or when its recorded file no longer exists on disk.
                if (overwrite || !cache.isDownloaded(fromUri) ||
                        !new File(cache.getFilePath(fromUri)).exists()) {
                    if (ConnectivityChecker.isAvailable()) {
                        cache.setStatus(fromUri, CacheStatus.QUEUED);
                        File dir = new File(cache.getDirectory());
                        if (dir != null) dir.mkdirs();
                        // The temp path is recorded as the entry's file path before the downloader
                        // starts, so TO_PATH carries that temp path.
                        String path = cache.getTempPath(fromUri);
                        cache.setFilePath(fromUri, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", fromUri);
                        intent.putExtra("com.ValraDex.SurahAlKahf.extra.TO_PATH", cache.getFilePath(fromUri));
                        intent.putExtra("com.ValraDex.SurahAlKahf.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY", autoPlay);
                        // Tags the download with the current cache name. FileDownloaderReceiver
                        // compares it with currentFileName to choose between updating this map and
                        // starting the updater.
                        intent.putExtra("com.ValraDex.SurahAlKahf.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.ValraDex.SurahAlKahf.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.ValraDex.SurahAlKahf.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableTypes = new ArrayList<String>();
                        unacceptableTypes.add("text/html");
                        intent.putStringArrayListExtra("com.ValraDex.SurahAlKahf.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                        startService(intent);
                        // The foreground notification starts, and activeDownloads rises by one,
                        // only for a download that is started.
                        startForegroundNotification(getNotificationBuilder().setContentText("").build());
                        addPending(fromUri);
                        success = true;
                    }
                }
                else {
                    // The file is already present, so no download starts; the entry becomes READY
                    // and ALREADY_IN_CACHE carries its path.
                    cache.setStatus(fromUri, CacheStatus.READY);
                    String filePath = cache.getFilePath(fromUri);
                    broadcastAlreadyInCache(fromUri, filePath);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL request, and it is tagged with the current
     * cache name. Any CANCELLED broadcast that follows is handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.ValraDex.SurahAlKahf.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", fromUri);
                intent.putExtra("com.ValraDex.SurahAlKahf.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ValraDex.SurahAlKahf.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Acts only with a connection available and on an entry marked downloaded, and then returns
     * true even if the path is empty. An existing file is deleted in the background, and the
     * callback resets the entry and broadcasts the result. A file already gone from disk resets
     * the entry to not completed and READY with no broadcast.
     */
    public final boolean deleteDownload(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (ConnectivityChecker.isAvailable()) {
                    if (cache.isDownloaded(fromUri)) {
                        final String path = cache.getFilePath(fromUri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            cache.setCompleted(fromUri, false);
                                            cache.setStatus(fromUri, CacheStatus.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleter.execute(new String[]{path});
                            } else {
                                cache.setCompleted(fromUri, false);
                                cache.setStatus(fromUri, CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike broadcastError, this names the key in FILE and carries a message.
     */
    final void broadcastErrorFor(String fromUri, String message) {
        Intent b = new Intent();
        b.setAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.ERROR_MESSAGE", message);
        b.putExtra("com.ValraDex.SurahAlKahf.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(b);
    }

    /**
     * The setters change only the current map. The status setters reach statusCallback, which
     * stamps the change and broadcasts it.
     */
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setProgressStatus(String fromUri, int progress, CacheStatus status) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, status);
        }
    }

    /**
     * Switching to the same name does nothing. If no cache file is current, the in-memory cache is
     * folded into the new file's map. Otherwise the old cache is first registered and saved under
     * its own name, then the switch happens without merging. For example, on a fresh service
     * setCurrent("a") merges the initial map into a new map for "a" and loads "a". setCurrent("b")
     * then saves "a" and switches to "b".
     */
    public final void setCurrent(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                flushCurrent();
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Registering before saving keeps the outgoing map reachable under its name after cache moves
     * on. The save starts whether or not changes are pending, unless that same file is already
     * being saved.
     */
    private void flushCurrent() {
        registerMap(currentFileName, cache);
        saveFile(currentFileName);
    }

    /**
     * Skips names flagged not found and the current file. The loader is started with
     * MERGE_AND_DELETE, and its LOADED result folds the current cache into that file's map, which
     * then becomes current.
     */
    public final void mergeFile(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName)) {
            if (!fileName.equals(currentFileName)) {
                Intent workerIntent = new Intent(this, AudioCacheLoader.class);
                workerIntent.putExtra("com.ValraDex.SurahAlKahf.extra.FILENAME", fileName);
                workerIntent.putExtra("com.ValraDex.SurahAlKahf.extra.MERGE_AND_DELETE", true);
                startService(workerIntent);
            }
        }
    }

}
