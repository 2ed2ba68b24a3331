/*
 * Owns one MediaPlayer and the current Playlist. Commands arrive through onStartCommand; a PLAY
 * naming a playlist not yet held is parked in pendingPlay, the playlist's load intent is fired,
 * and the static handOver replays it on the main thread once a playlist manager reports that
 * playlist. playTrack builds a fresh player for each track, choosing asset, cached copy, remote
 * url or other uri, and prepares it asynchronously; onPrepared starts playback and onCompletion
 * advances or stops. Every state change goes through setState, which mirrors it into the playlist,
 * into the cache entry of a remote track, and out as a STATE_CHANGED broadcast.
 */
package com.ValraDex.SurahAlKahf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, in the foreground. The screens bind to it to
 * hand over their playlist and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells
 * them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.ValraDex.SurahAlKahf.audio.action.";
    private static final String EXTRA = "com.ValraDex.SurahAlKahf.extra.";
    private static final String BROADCAST = "com.ValraDex.SurahAlKahf.broadcast.";
    private static final String CHANNEL = "audio_playback";
    /** The cache file every screen makes current in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache.dat";
    /** The running service, which the playlist managers hand loaded playlists to. */
    private static volatile AudioService running;

    /** The player type of the screen that started playback (0 audio list, 2 podcast). */
    int playerType;
    int restartCount;
    /**
     * -1 until a track is played; compared with TRACK_INDEX to decide whether PLAY resumes a
     * paused track or starts one afresh.
     */
    int currentIndex = -1;
    /**
     * Bound to the main looper, so handOver's work runs on the same thread as the service
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /** The track the player was last given, which may be of a playlist handed over since. */
    private AudioItem playerItem;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until releasePlayer; while false, position and duration answer -1
     * and seeks are deferred.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean cacheEnabled;
    private boolean continuePlayback;
    /**
     * Milliseconds to seek to once prepared, set by playTrack and by seekTo before preparation
     * ends.
     */
    private int seekOnPrepare;
    /** A PLAY for a playlist this service does not hold yet, played once it is handed over. */
    private Intent pendingPlay;
    private String nowPlayingText = "";

    /**
     * onStartCommand tells commands apart by comparing the intent's action with these getters.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /** Called by a playlist manager when it has loaded a playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Plays a waiting PLAY once the playlist it names arrives. */
    private static void handOver(final Playlist loaded) {
        // running is read once into a local, so an onDestroy clearing it meanwhile does not change
        // the service used here.
        final AudioService service = running;
        if (service != null && loaded != null) {
            // Posted to the main thread, where play sets pendingPlay, so checking and clearing it
            // cannot race with onStartCommand.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent play = service.pendingPlay;
                    // Only the playlist the waiting PLAY named is taken; other playlists are
                    // ignored, and a later PLAY replaces the one waiting.
                    if (play != null && loaded.id.equals(play.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                        service.pendingPlay = null;
                        service.setPlaylist(loaded);
                        // The original intent is replayed; the playlist now matches, so play goes
                        // on to pick the track.
                        service.play(play);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        // Notification channels exist only from Android 8.0; earlier versions ignore the channel
        // id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so the late onDestroy of an older instance cannot
        // clear a newer one.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent; it then matches no action and nothing
        // happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT and PREVIOUS move the playlist first and play from 0 only when it actually
            // moved; at either end nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        // If the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX from SEEK_TO, or resumes it when it is the paused track. A PLAY naming a
     * playlist this service does not hold fires PLAYLIST_LOAD_INTENT and waits for it.
     */
    private void play(Intent intent) {
        // Without PLAYER_TYPE the previous value is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Example: while holding playlist A, a PLAY naming B is parked and B's load intent is
        // sent; a PLAY without PLAYLIST_ID uses whatever playlist is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent means the playlist will not arrive, so the parked PLAY
                // is dropped; with no load intent at all the PLAY keeps waiting for a playlist
                // loaded some other way.
                pendingPlay = null;
            }
            return;
        }
        // Without TRACK_INDEX the playlist's current track is used; with no playlist the index is
        // -1 and playTrack finds no item.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
        // Resume needs the same index, the Paused state and a live player. Here SEEK_TO applies
        // only when present, whereas a fresh start treats a missing SEEK_TO as 0.
        if (state == PlaybackState.Paused && index == currentIndex && player != null) {
            if (intent.hasExtra(EXTRA + "SEEK_TO")) {
                seekTo(seek);
            }
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index, seek);
        }
    }

    private void playTrack(int index, int seek) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // A null item, as with no playlist, leaves the current player and state untouched.
        if (item == null) {
            return;
        }
        // The track left for another no longer plays.
        if (playerItem != null && !playerItem.isSameAs(item)) {
            // Only a different track's cache entry is set to STOPPED; replaying the same url
            // leaves its entry for setState to update.
            recordCacheStatus(playerItem, PlaybackState.Stopped);
        }
        playerItem = item;
        // The old player is released before the new one is built, so only one MediaPlayer exists
        // at a time and prepared is reset to false.
        releasePlayer();
        currentIndex = index;
        playlist.setCurrentIndex(index);
        // Falls back to the url when the title is null or empty; this text appears in the
        // notification and in the error message.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        seekOnPrepare = seek;
        // Reset for every track; only the remote branch can set it true.
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // An asset url is looked up under the playlist's audioFolder when one is set.
                // Example: folder audio and url 18.mp3 open audio/18.mp3.
                AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer keeps its own reference to the descriptor, so the asset is closed
                // straight after handing it over.
                asset.close();
            } else if (item.isRemote()) {
                String downloaded = getDownloadedFile(item);
                // A complete cached copy is played instead of the url; otherwise the track
                // streams, and streaming then makes the cache status STREAMING rather than
                // PLAYING.
                streaming = downloaded == null;
                player.setDataSource(streaming ? item.url : downloaded);
            } else {
                // Every other url, such as file: and android.resource: uris, is opened through
                // Uri.parse with this context.
                player.setDataSource(this, Uri.parse(item.url));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting the source is treated as a player error: the service stops,
            // broadcasts ERROR and returns before the Preparing state below.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // These go out right after prepareAsync starts: first Preparing, then the new index and
        // title; onPrepared later moves the state to Playing.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        // Puts the service in the foreground with this track's notification, replacing any earlier
        // one with the same id.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /** The cache's copy of a remote track, when the cache is in use and holds the whole file. */
    private String getDownloadedFile(AudioItem item) {
        AudioCacheMap cache = cacheEnabled ? AudioCacheService.getMap(CACHE_FILE) : null;
        // isDownloaded alone is not enough: the file must still exist, or the url is streamed.
        if (cache != null && cache.isDownloaded(item.url) && new File(cache.getFilePath(item.url)).exists()) {
            return cache.getFilePath(item.url);
        }
        return null;
    }

    private Notification buildNotification() {
        // Tapping the notification opens the playlist's own screen when it names one, else
        // MainActivity, with the current index and a fromNotification flag.
        Intent open = new Intent().setClassName(this, playlist.activityClassName != null
                ? playlist.activityClassName : MainActivity.class.getName());
        open.putExtra("TRACK_INDEX", currentIndex);
        open.putExtra("fromNotification", true);
        PendingIntent content = PendingIntent.getActivity(this, RequestCodes.next(), open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pending seek is applied before starting; 0 starts from the beginning.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Goes on by the playlist's repeat and shuffle rules, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets the playlist apply its repeat and shuffle rules; false ends playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stopping first releases the player and removes the notification; returning true marks
        // the error as handled, so MediaPlayer does not go on to call onCompletion.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, nowPlayingText)));
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Only a playing track is paused; the position is broadcast so screens can show where
            // it stopped.
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(getCurrentPosition());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // true also removes the playback notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries a copy of the state so screens reading the playlist see the
            // same value.
            playlist.playbackState = newState;
        }
        // getCurrentItem reads the playlist's current track, which playTrack has just set.
        recordCacheStatus(getCurrentItem(), newState);
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
    }

    /**
     * With the cache in use, a remote track's entry shows how it plays: streaming or playing,
     * paused or stopped.
     */
    private void recordCacheStatus(AudioItem item, PlaybackState state) {
        AudioCacheMap cache = cacheEnabled ? AudioCacheService.getMap(CACHE_FILE) : null;
        if (cache != null && item != null && item.isRemote() && state != PlaybackState.Preparing) {
            // Preparing is skipped, so the entry keeps its previous status until playback really
            // starts. Example: a remote track with no cached copy reaching Playing is marked
            // STREAMING; played from its downloaded copy it is marked PLAYING.
            cache.setStatus(item.url, state == PlaybackState.Playing ? (streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING)
                    : state == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.STOPPED);
        }
    }

    private void broadcastPosition(int position) {
        AudioItem item = getCurrentItem();
        // FILE tells receivers which track the position belongs to; it is empty with no current
        // track.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", position)
                .putExtra(EXTRA + "FILE", item != null ? item.url : ""));
    }

    private void broadcast(Intent intent) {
        // Every intent sent here carries CATEGORY_DEFAULT, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while the current track plays from its remote url rather than a local copy. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True while the player holds a track: from PLAY until it stops. */
    public boolean hasCurrentTrack() {
        // A current playlist item alone is not enough: a player must exist, so this is false after
        // stop or an error.
        return player != null && getCurrentItem() != null;
    }

    /** The playlist's current track: the one playing, or the one PLAY starts from. */
    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The position in milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Before preparation the seek is only stored for onPrepared, and no position broadcast is
        // sent.
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else {
            seekOnPrepare = millis;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Playback is neither stopped nor restarted: the player keeps playing its track while
        // getCurrentItem now reads the new playlist.
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the service's current state.
            playlist.playbackState = state;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    /** Lets remote tracks play from their downloaded copies in the cache. */
    public void setCacheEnabled(boolean enabled) {
        // Consulted when a remote track starts and on each state change; switching it does not
        // change the source of a track already playing.
        cacheEnabled = enabled;
    }
}
