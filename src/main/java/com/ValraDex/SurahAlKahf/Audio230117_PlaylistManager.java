/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, driven by action intents.
 * Each step records a PlaylistStatus both in a field and in a private SharedPreferences file, so
 * the static readStatus helpers can report progress to other components. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The static currentPlaylist ties
 * the actions together: a load or expand sets it, an expand uses it as its template, and a save
 * writes it. Cancel intents are handled in onStartCommand on the main thread, setting flags that
 * the worker's stores and checks observe.
 */
package com.ValraDex.SurahAlKahf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230117_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Created in onCreate. Every result goes through it, so broadcasts stay within the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
     * It is only ever set to true, so a cancelled instance reports every later load or expand as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with callers through the getter
     * and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Touched from both the worker and the main thread (onDestroy and cancel), hence volatile. It
     * holds whichever store the latest load or save created.
     */
    private volatile Playlist.FileStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the persisted status. Broadcasts take their EXTRA_STATUS from this field, not from
     * the preferences.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;



    public Audio230117_PlaylistManager() {
        super("Audio230117_PlaylistManager");
    }

    /**
     * The action and broadcast strings start with this prefix; the extra keys do not.
     */
    public static String getPrefix() {
        return "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need no service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the age check, so any successfully read file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio230117_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or with status left as LOADING
     * when the store was cancelled or failed. Only on FRESH is AudioService told before the
     * playlist is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {


        playlistStore = new  Playlist.FileStore();
        if (playlistStore != null) {
            Playlist playlist = null;
            try {
                // The time is taken before the file is read, so reading time does not add to the
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMilliSeconds = now - playlistStore.timestamp;
                    // A negative age, meaning a timestamp in the future, counts as stale. For
                    // example, with a one-day limit of 86,400,000 ms, a file saved two hours ago
                    // (7,200,000 ms) is fresh.
                    if (maxAgeMilliSeconds <= 0 || (ageMilliSeconds >= 0 && ageMilliSeconds <= maxAgeMilliSeconds)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null || !settings.contains(STATUS_KEY)) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails at once with ERROR_SAVING and no file
        // access.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore lets onDestroy and cancel see the save's store instead of an
            // earlier load's.
            playlistStore = new Playlist.FileStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first, because broadcastError reads it right after this call at each call
     * site.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    @Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
	public void onDestroy() {
        // On teardown the store is cancelled unless a save is under way or the store is idle. This
        // lets a save finish while an unfinished load is cancelled.
        if (!(status == PlaylistStatus.SAVING || playlistStore == null || (!playlistStore.isRunning() && !playlistStore.isPending()))) {
            playlistStore.state = Playlist.FileStore.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // Defaults to one day
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back. An earlier cancelled expander on
                // this instance also counts.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent bCastIntent = new Intent();
                    bCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bCastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    bCastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(bCastIntent);
                } else if (playlist != null) {
                    Intent bCastIntent = new Intent();
                    bCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before broadcasting, so receivers can read it through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    bCastIntent.putExtra(EXTRA_FILENAME, filename);
                    bCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(bCastIntent);
                }  }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a loaded or set current playlist as its template; without one it
                // fails with ERROR_EXPANDING.
                Playlist template = currentPlaylist;
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String currentPlaylistId = template.id;
                    // All four resource ids must be supplied by the caller; 0 is only the default
                    // used when an extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so a requested save then runs and
                    // fails in savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else {
                        Resources r = getResources();
                        if (!(r == null || template == null)) {
                            // The builder takes its id and name from the template; title,
                            // subtitle, description and notes are copied just below.
                            this.playlistExpander = new Playlist.PlaylistBuilder(template.id, template.name);
                            if (this.playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descsResId);
                                String[] typesStr = r.getStringArray(trackTypesResId);
                                this.playlistExpander.title = template.title;
                                this.playlistExpander.subtitle = template.subtitle;
                                this.playlistExpander.description = template.description;
                                this.playlistExpander.notes = template.notes;
                                // The four arrays are handed to addTracks together, and build
                                // yields the expanded playlist.
                                playlist = this.playlistExpander.addTracks(files, titles, descriptions, typesStr).build();
                            }
                        }
                    }
                    // As with loading, a cancelled builder takes precedence over any playlist it
                    // produced.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bCastIntent = new Intent();
                            bCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(bCastIntent);
                        }
                        // Saving runs in the same intent, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save writes whatever currentPlaylist holds at this point.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the field's current value, so each caller calls setStatus first. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bCastIntent = new Intent();
        bCastIntent.setAction(BROADCAST_ERROR);
        bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bCastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            bCastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(bCastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bCastIntent = new Intent();
        bCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bCastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(bCastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.FileStore.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
