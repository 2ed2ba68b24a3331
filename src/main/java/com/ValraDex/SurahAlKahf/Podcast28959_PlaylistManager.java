/*
 * Runs the podcast screen's playlist jobs on IntentService's single worker thread, one intent at a
 * time. LOAD reads a saved playlist file and checks its age. EXPAND builds a full playlist from
 * string-array resources, using the playlist last loaded as a template, and can then save it. SAVE
 * writes that playlist out. Every step records a PlaylistStatus both in a field and in private
 * preferences, so other components can poll it through readStatus. Each result is announced with a
 * local broadcast. The static currentPlaylist passes results from LOAD to EXPAND and SAVE, so
 * EXPAND and SAVE need a LOAD or setCurrentPlaylist first. CANCEL is handled at once on the main
 * thread rather than queued behind the running job.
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
/**
 * The podcast screen's playlist manager: Audio230117_PlaylistManager's LOAD, EXPAND, SAVE and
 * CANCEL jobs, with its own actions, broadcasts and status preferences.
 */
public class Podcast28959_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Created in onCreate, so it is ready before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written by onStartCommand on the main thread and read by the
     * worker thread, so they must be volatile for a cancel to be seen mid-job.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance. It holds the playlist last loaded or expanded,
     * which EXPAND uses as a template and SAVE writes.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.FileStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the value stored under STATUS_KEY. broadcastError copies it into every error
     * broadcast.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

    public Podcast28959_PlaylistManager() {
        super("Podcast28959_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Reads the stored status, not the field, so it answers from any component even when no
     * service instance is alive.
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
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28959_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the playlist only when the store read it without failing or being cancelled and it
     * is young enough; otherwise returns null. A missing file sets NOT_FOUND and other IO errors
     * set ERROR_LOADING. A failed or cancelled read with no exception leaves the status as
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {

        playlistStore = new  Playlist.FileStore();
        if (playlistStore != null) {
            Playlist playlist = null;
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Age is measured from the time the load started. Example: with maxAge one day
                    // (86400000) and a file written two days earlier, the age is 172800000, which
                    // is over the limit, so the result is STALE. A timestamp in the future gives a
                    // negative age, which also counts as STALE whenever maxAge is positive.
                    long ageMilliSeconds = now - playlistStore.timestamp;
                    if (maxAgeMilliSeconds <= 0 || (ageMilliSeconds >= 0 && ageMilliSeconds <= maxAgeMilliSeconds)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before the caller
                        // broadcasts it.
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
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored status, the result is UNKNOWN. A stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        if (settings == null || !settings.contains(STATUS_KEY)) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store is kept in a field so onDestroy can see a save in progress and leave it
            // alone.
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
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The status is stored with commit, which writes synchronously, so a readStatus call right
        // after this already sees the new value.
        saveStatus(STATUS_KEY, status);
    }

    @Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
	public void onDestroy() {
        // The store is cancelled only when it is still running or pending and the job is not a
        // save, so a save under way is allowed to finish.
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
                // If the extra is absent, the file may be at most a day old. Intents from
                // createLoadIntent carry 0, meaning no limit.
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation is checked before the result is used, so a playlist read just
                // before a cancel is never broadcast as loaded.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The broadcast carries the status that explains the miss, such as STALE or
                    // NOT_FOUND, so receivers can decide whether to rebuild.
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
                    // The playlist is stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist already get it.
                    currentPlaylist = playlist;
                    bCastIntent.putExtra(EXTRA_FILENAME, filename);
                    bCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(bCastIntent);
                }  }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so a concurrent setCurrentPlaylist
                // cannot change the template mid-job.
                Playlist template = currentPlaylist;
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String currentPlaylistId = template.id;
                    // Each id defaults to 0 when the extra is absent. The four arrays are read by
                    // index together in addTracks, so the intent must carry valid ids for all
                    // four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so the flag is read. A later save
                    // then fails with ERROR_SAVING.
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
                            // The new builder copies the template's id, name and header text, so
                            // the expanded playlist replaces the template under the same id.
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
                                playlist = this.playlistExpander.addTracks(files, titles, descriptions, typesStr).build();
                            }
                        }
                    }
                    // A builder cancelled through onStartCommand wins over any playlist it
                    // returned.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bCastIntent = new Intent();
                            bCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(bCastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs only after the EXPANDED broadcast, so listeners learn
                            // of the expansion before the file is written.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds at this moment. When it is null, the job
                // ends in ERROR_SAVING.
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
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when known. The status extra tells receivers
     * which job failed.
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
