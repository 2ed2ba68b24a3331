package com.ValraDex.SurahAlKahf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio230117 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending sound change.
     */
    private static final int RC_WRITE_SETTINGS = 50;
    /**
     * A context menu entry's group id names its action, and its item id carries the track index.
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups. onContextItemSelected also handles the download, cache, reset, delete, pause and
     * stop groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED_MOBILE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Sound targets stored in pendingType. The same values serve as permission request codes, so
     * onRequestPermissionsResult can map a result back to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int SELECT_PLAYLIST_RINGTONE = 1;
    private static final int SELECT_PLAYLIST_NOTIFICATION = 2;
    private static final int SELECT_PLAYLIST_ALARM = 3;
    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in the getPrefs file. Both hold enum names that readSavedShuffleMode and
     * readSavedRepeatMode parse back with valueOf.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in this activity's own getPreferences file, written by saveListState. restoreListScroll
     * reads back only the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * One day, the max age passed to the playlist manager's load.
     */
    private static final long REFRESH_PLAYLIST_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra naming a track to start. onCreate copies it into autoPlayTrack, which is -1
     * when the extra is absent.
     */
    private static final String INTENT_PLAY_TRACK = "AutoPlayTrack";
    private static boolean firstRun = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 means not yet resolved, in which case onCreate takes the theme's accent color. Both share
     * fallbacks pass it to ThemeColors.getDisplayName.
     */
    int accentColor = -1;
    /**
     * A sound change waiting on a permission step: a SELECT_PLAYLIST_* type and a track index,
     * both -1 when nothing is pending. Each path that completes or abandons the request resets
     * both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Initial player type. onStart replaces it with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tints for controls in their on and off states. applyThemeColors, called at the end of
     * onCreate and again when the toolbar swatch is ready, replaces both values from the theme or
     * the swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set when the playback connection is made. onStop unbinds but keeps this reference, and only
     * onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * serviceBound is set once connected. bindPending marks a bind request issued by onStart or
     * playTrack, so onStart does not bind a second time. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each flag gates one menu entry: the first four gate context menu entries and
     * shareActionEnabled gates the options menu share action. All start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Local broadcast receivers, created and registered in onStart, then unregistered and set to
     * null in onStop. A null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Toggled by blinkTimer to flash the current time label while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. Fetch callbacks use
     * it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index to start once both the playlist and the service are present; -1 means none. It
     * is consumed by onServiceConnected or refreshAdapter, whichever first finds both present.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound cache service, or null when not connected. Cache actions fall back to starting the
     * service with explicit intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheMap cacheSnapshot;
    /**
     * Running cache reconciliation pass, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are kept in fields so they survive recreation
     * through the saved-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the menu choice until the fetch
     * reports back or is cancelled. It is saved in the bundle, and when present on restore,
     * onCreate loads the playlist with a max age of zero.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata fetch. The progress dialog's cancel listener and onDestroy both cancel it.
     */
    MetadataTask metadataTask;
    /**
     * URL of the last live stream whose metadata fetch returned null. It is volatile because the
     * listener that sets it may run off the main thread.
     */
    volatile String lastBad7Html;
    /**
     * True while the track info dialog is open. Its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the resource tracks must be expanded by the playlist manager. When set, the playlist
     * arrives by broadcast instead of being built in onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present. onCreate clears
     * it on every creation.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It stays null until onCreateOptionsMenu keeps it, and stays null when
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh animation requested before the menu existed.
     * needRefreshAction decides whether the refresh item stays in the menu. Both survive
     * recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's copy, it can be
     * the same instance the service holds, so changes to it reach playback directly.
     */
    private Playlist currentPlaylist;
    /**
     * Control bar views, looked up lazily. onStop drops seekBar and trackTitleView so later code
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, and
     * compared with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Each tick flips the current time label. With blinkVisible starting false, the first tick
     * hides the label and the next shows it, giving a steady flash. stopBlinking stops the timer
     * and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second for the position while it plays, updating the seek bar and
     * the elapsed time. It stops rescheduling itself as soon as the service reports it is not
     * playing. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Connects binding to the UI and reconciles playlists. When the service already holds a
     * non-empty copy of the same playlist, that copy replaces currentPlaylist, so both share one
     * position and state. When it holds none, it receives ours. A different non-empty service
     * playlist is left in place unless a pending start then calls playTrack, which hands it ours.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            // The controls can be drawn now that the service exists. A paused track on this
            // playlist also starts the blinking time.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Each hand-off clears the service's restart counter and its
                        // continue-playback flag.
                        audioService.restartCount = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist takes ours.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.restartCount = 0;
                    audioService.setContinuePlayback(false);
                }
                // Pending start requests need both the service and a playlist, so they are served
                // here. A track from the intent wins over playFirstPending, and both requests are
                // cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Icons follow resolveShuffleMode and resolveRepeatMode, where saved preferences
            // outrank the service's own modes.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            // Selects the cache index file and merges this screen's own cache file into it.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeFile("Audio230117_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSnapshot = null;
        }
    };
    /**
     * Builds share text as the title followed by the non-empty artist, composer and lyricist in
     * parentheses, then the URL when shouldShareUri allows it. Example: title A, empty artist,
     * composer B and lyricist C give A (B, C). With no title, the URL alone is used and
     * shouldShareUri is not consulted. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String txt = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String composer = item.composer;
                String lyricist = item.lyricist;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasComposer = false;
                if (composer != null && composer.length() > 0) {
                    hasComposer = true;
                }
                boolean hasLyricist = false;
                if (lyricist != null && lyricist.length() > 0) {
                    hasLyricist = true;
                }
                txt = item.title;
                if (hasArtist || hasComposer || hasLyricist) {
                    txt += " (";
                    if (hasArtist) {
                        txt += artist;
                        if (hasComposer) {
                            txt += ", ";
                            txt += composer;
                        }
                        if (hasLyricist) {
                            txt += ", ";
                            txt += lyricist;
                        }
                    } else if (hasComposer) {
                        txt += composer;
                        if (hasLyricist) {
                            txt += ", ";
                            txt += lyricist;
                        }
                    } else if (hasLyricist) {
                        txt += lyricist;
                    }
                    txt += ")";
                }
                // A space separates the URL from the title part.
                if (item.shouldShareUri()) {
                    if (txt.length() > 0) {
                        txt += " ";
                    }
                    txt += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                txt = item.url;
            }
        }
        return getString(R.string.listening_to, txt);
    }
    /**
     * Storage step of a sound change, reached after canWriteSettings passes. Without write access
     * to external storage, it shows a rationale dialog or requests the permission directly, using
     * the type as the request code, and onRequestPermissionsResult finishes the change. With
     * access, the type maps to a RingtoneManager type and applySound runs at once.
     */
    private void setSoundWithPermission(int type, int index) {
        // Stored first, so both the dialog callbacks and the permission result can read them.
        pendingType = type;
        pendingIndex = index;
        // Below API 23 this permission is granted at install time, so this check passes there.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, read at click time.
                                ActivityCompat.requestPermissions(Audio230117.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing abandons the pending change.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the permission is requested directly with the type as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[] {
                               android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, type);
            }
        } else {
            // Unknown types apply nothing but still clear the pending request.
            switch (type) {
            case SELECT_PLAYLIST_RINGTONE:
                applySound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SELECT_PLAYLIST_NOTIFICATION:
                applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SELECT_PLAYLIST_ALARM:
                applySound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing expiryMillisecs
     * as MAX_AGE_MILLISECS. onCreate passes 0 when track info is showing or was being fetched, and
     * a day otherwise. PlaylistManagerReceiver handles the outcome.
     */
    private void startLoadService(long expiryMillisecs) {
        Intent intent = new Intent(
            "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.action.LOAD",
            null, Audio230117.this, Audio230117_PlaylistManager.class);
        intent.putExtra(
            "com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILENAME", "Audio230117_playlist.json");
        intent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillisecs);
        startService(intent);
    }
    /**
     * Called by the fetch listeners. It clears the fetch state, then on the main thread replaces
     * the progress dialog with the track info dialog. Artist, album and year are cleared every
     * time, and the scroll position resets to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Cleared before posting, so a cancel arriving in the meantime finds no task to cancel.
        metadataTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is built fresh
                    // next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with ShoutcastMetadata.empty(). Either that or null shows
                    // only the item title and no stream statistics.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // Example: title Track with song title Song gives Track, a blank line,
                        // then Song. The stats block lists online or offline, with a nonzero
                        // serverStatus meaning online, then current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSep;
                            trackInfoTitle += lineSep;
                            trackInfoTitle += metadata.getSongTitle();
                        }
                        trackInfoShoutcast = (metadata.serverStatus != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + lineSep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item itself.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.url);
                }
            });
        }
    }
    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color. SHUFFLE keeps the current drawable
     * and uses the active color. Any other mode gets the inactive color and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a shuffle mode to both the screen's playlist and the service's copy, persists it and
     * optionally shows a toast. The String parameter toast shadows the field, and showToast uses
     * the field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // Entering SHUFFLE draws a new order for the screen's playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service copy reuses that order when it is empty or has the same length, so both play
        // the same sequence. Example: an order of size 5 is copied to a service copy with 5 items,
        // while a copy with 7 items shuffles on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean tracksCopied = false;
                if ((currentPlaylist != null && currentPlaylist.shuffleOrder != null) &&
                        (servicePlaylist.items == null ||
                        servicePlaylist.items.size() == 0 ||
                        currentPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder =
                        new ArrayList<>(currentPlaylist.shuffleOrder);
                    tracksCopied = true;
                }
                if (!tracksCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so the next resolveShuffleMode reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * OFF shows the repeat icon, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat icon
     * again. The tint applied after the switch decides the final color: inactive for OFF and
     * active for the other two. Unknown modes get the inactive color and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Pushes the mode to the service and the playlist, repaints the icon, persists the enum name
     * with commit and shows a toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or a tap outside reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog =
            new AlertDialog.Builder(Audio230117.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dialog.show();
    }
    /**
     * Shows pause and hides play only when updateVisibility is true and the service holds this
     * playlist; otherwise play is shown and pause hidden. Both buttons are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean updateVisibility) {
        boolean playing = false;
        if (updateVisibility && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True only for a non-null URL that differs from lastBad7Html. onPrepareDialog uses it to skip
     * fetching stream metadata for a URL whose last fetch returned null.
     */
    private boolean differsFromLastHtml(String url) {
        boolean differs = false;
        if (url != null && !url.equals(lastBad7Html)) {
            differs = true;
        }
        return differs;
    }
    /**
     * Write-settings step of a sound change, used when the system write-settings grant is missing.
     * It records the request and, on OK, opens the system screen for this package.
     * onActivityResult checks the outcome under RC_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ValraDex.SurahAlKahf"));
                    startActivityForResult(intent, RC_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }
    /**
     * Ignores null or empty text. The shared Toast is created once and then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Picks the control bar colors. A swatchDarkColor of -1 means no swatch, so the active color
     * comes from the toolbar theme's text color when that theme resolves. The inactive color is
     * the toolbar's secondary text color, with the active color passed as its fallback. Shuffle
     * and repeat start inactive until their update methods repaint them.
     */
    private void applyThemeColors(int swatchDarkColor) {
        if (swatchDarkColor == -1) {
            int id = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, id));
            }
        } else {
            activeColor = swatchDarkColor;
        }
        // Inactive starts equal to active, in case the toolbar theme does not resolve.
        inactiveColor = activeColor;
        int id = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, id), activeColor);
        }
        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }
    /**
     * On return from the write-settings screen: if access was granted and a request is pending,
     * the flow resumes at the storage-permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles control bar clicks. Prev and next drive the service when it plays this playlist.
     * Otherwise they only move the playlist's current index and redraw the list, so a later play
     * starts from there.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts the current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.restartCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio230117.this,
                        audioService.getClass());
                    int index = 0;
                    if (currentPlaylist != null) {
                        index = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.ValraDex.SurahAlKahf.extra.TRACK_INDEX",
                        index);
                    intent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, Audio230117.this,
                        audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, Audio230117.this,
                        audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Audio230117.this,
                            audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist yet, as happens while an expandable playlist is still being
                    // loaded.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio230117.this,
                            audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }
    /**
     * Each entry carries the track index as its item id and the action as its group id. An invalid
     * index or a missing playlist gives an empty menu. A null item still gets the sound and share
     * entries, under a generic header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(index)) {
                AudioItem item = currentPlaylist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony as well as its enabled flag.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230117_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Dispatches context menu choices by group id, using the item id as the track index. An id of
     * -1 or an unknown group goes to the base class. Sound choices run canWriteSettings first,
     * then the storage permission, then applySound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Without system write-settings access, the system screen is offered and the
                    // flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(SELECT_PLAYLIST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(SELECT_PLAYLIST_RINGTONE, index);
                    }
                }
                processed = true;
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SELECT_PLAYLIST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(SELECT_PLAYLIST_NOTIFICATION, index);
                    }
                }
                processed = true;
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SELECT_PLAYLIST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(SELECT_PLAYLIST_ALARM, index);
                    }
                }
                processed = true;
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem shareItem = currentPlaylist.getItem(index);
                        if (shareItem != null) {
                            String txt = describeItem(shareItem);
                            if (txt.length() == 0) {
                                txt = getString(R.string.listening_to,
                                    ThemeColors.getDisplayName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                processed = true;
                break;
            // This only records the item and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem infoItem = currentPlaylist.getItem(index);
                    if (infoItem != null) {
                        gettingTrackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                processed = true;
                break;
            // Download-and-play applies only to remote tracks that are not live streams. It wraps
            // a PLAY intent for AudioService, carrying the index, playlist id, manager prefix,
            // title and a PendingIntent for reloading, in its own PendingIntent. Each
            // PendingIntent gets a distinct request code from RequestCodes.next(). The bound cache
            // service receives it through downloadFile; when unbound, the cache service is started
            // with DOWNLOAD, AUTOPLAY and AUTOPLAY_INTENT extras.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            int streamCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String trackTitle = audioItem.title;
                            Intent streamIntent = new Intent(
                                "com.ValraDex.SurahAlKahf.audio.action.PLAY",
                                null, this, AudioService.class);
                            streamIntent.putExtra(
                                "com.ValraDex.SurahAlKahf.extra.TRACK_INDEX", index);
                            streamIntent.putExtra(
                                "com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                streamIntent.putExtra(
                                    "com.ValraDex.SurahAlKahf.extra.PLAYLIST_ID",
                                    playlist.id);
                            }
                            streamIntent.putExtra(
                                "com.ValraDex.SurahAlKahf.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio230117_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                streamIntent.putExtra(
                                    "com.ValraDex.SurahAlKahf.extra.TITLE",
                                    trackTitle);
                            }
                            Intent loadIntent = Audio230117_PlaylistManager.createLoadIntent(this,
                                    "Audio230117_playlist.json");
                            streamIntent.putExtra(
                                "com.ValraDex.SurahAlKahf.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent streamPending = PendingIntent.getService(this, streamCode, streamIntent, 0);
                            if (streamPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.url, false, true, streamPending);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.ValraDex.SurahAlKahf.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.ValraDex.SurahAlKahf.extra.FROM_URI",
                                            audioItem.url);
                                    downloadIntent.putExtra(
                                            "com.ValraDex.SurahAlKahf.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.ValraDex.SurahAlKahf.extra.AUTOPLAY_INTENT",
                                            streamPending);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                processed = true;
                break;
            // Queues a download for remote, non-live tracks, directly when the cache service is
            // bound and through a DOWNLOAD intent otherwise.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                    "com.ValraDex.SurahAlKahf.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.ValraDex.SurahAlKahf.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra(
                                    "com.ValraDex.SurahAlKahf.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadIfNeeded(audioItem.url, false);
                            }
                        }
                    }
                }
                processed = true;
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (currentPlaylist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                processed = true;
                break;
            // Reset rewinds playback when the track is the current one of this playlist in the
            // service, and clears the track's saved cache progress whenever the cache service is
            // bound. The list is redrawn only when something changed.
            case CONTEXT_MENU_GROUP_RESET:
                if (audioService != null &&
                    currentPlaylist != null) {
                    boolean isCurrentTrack = false;
                    boolean changed = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = currentPlaylist.isCurrentIndex(index);
                    }
                    if (isCurrentTrack) {
                        audioService.restartCount = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUrl(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUrl(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                processed = true;
                break;
            // Removes the cached download, either through the bound service or through a DELETE
            // intent.
            case CONTEXT_MENU_GROUP_DELETE:
                if (currentPlaylist != null ) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent(
                                "com.ValraDex.SurahAlKahf.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.ValraDex.SurahAlKahf.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                processed = true;
                break;
            case CONTEXT_MENU_GROUP_PLAY_CACHED:
            case CONTEXT_MENU_GROUP_PLAY_CACHED_MOBILE:
                playTrack(index);
                processed = true;
                break;
            // Pause and stop act only when this playlist is the service's and the chosen track is
            // its current index.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null &&
                        currentPlaylist != null) {
                    boolean isCurrentTrack = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = currentPlaylist.isCurrentIndex(index);
                    }
                    if (isCurrentTrack) {
                        audioService.restartCount = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, Audio230117.this,
                                audioService.getClass()));
                    }
                }
                processed = true;
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null &&
                        currentPlaylist != null) {
                    boolean isCurrentTrack = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = currentPlaylist.isCurrentIndex(index);
                    }
                    if (isCurrentTrack) {
                        audioService.restartCount = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, Audio230117.this,
                                audioService.getClass()));
                    }
                }
                processed = true;
                break;
            default:
                processed = super.onContextItemSelected(item);
                break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }
    /**
     * Builds the screen in a fixed order. The control bar stub is inflated before its buttons are
     * wired, saved state is restored before the playlist decision, and theme colors come last,
     * once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay inside this app. The manager must exist before onStart registers
        // receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio230117.this);
        setToolbarTitle(R.string.Audio230117_activity_title);
        // The stub becomes the control bar. View.NO_ID keeps the inflated layout's own id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // The stub is hidden if inflation yields nothing.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }
        // Set when a track info fetch was under way at save time. Together with showingTrackInfo,
        // it forces a load with a max age of zero.
        boolean refreshPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                refreshPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved status text is shown right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(INTENT_PLAY_TRACK, -1);
        }
        // Cleared on every creation.
        playFirstPending = false;
        // When the manager is idle, expandable resources start an asynchronous load that
        // PlaylistManagerReceiver answers, while plain resources are built here into playlist_0
        // and shown at once. When it is busy, no playlist is built here. Only a fresh start
        // recomputes the expandable flags, and an expansion in progress shows the refresh
        // animation.
        if (!Audio230117_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Audio230117_track_types, R.array.Audio230117_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                startLoadService(showingTrackInfo || refreshPlaylist ?
                    0 : REFRESH_PLAYLIST_MILLISECS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio230117/playlist_0";
                builder = builder.addTracks(this,
                    R.array.Audio230117_track_files,
                    R.array.Audio230117_track_titles,
                    R.array.Audio230117_track_descriptions,
                    R.array.Audio230117_track_types);
                // Modes come from resolveShuffleMode and resolveRepeatMode, so saved preferences
                // override the builder's defaults.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.itemActivityClassName = getClass().getName();
                currentPlaylist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio230117_track_types, R.array.Audio230117_track_files);
                // On a fresh start, needRefreshAction follows the expandable flag; after
                // recreation the restored values stay.
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio230117_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this,
            findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }
    /**
     * Creates the managed dialogs. DIALOG_TRACK_INFO holds the inflated info view, and
     * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog. Their content is set in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).
                inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK or cancel marks the dialog closed, so onSaveInstanceState stores that
                        // state.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            // Cancelling stops a running fetch and removes the dialog, so the next showDialog
            // builds it anew. With no task running, a cancel leaves the fields as they are.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        gettingTrackInfoItem = null;
                        Audio230117.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    /**
     * When enabled, share becomes an always-visible action. The refresh item is kept only when
     * needRefreshAction is set, and a refresh animation requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
            findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels any running fetch and drops the item and service references before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles the options menu. Items not marked handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audio230117.this,
                        audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Repeat entries need a playlist; without one they fall through to the base class.
        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Share text prefers the service's now-playing text, unless it equals the no_track string,
        // plus the item URL when shouldShareUri allows it. Without a current service track, it
        // describes the playlist's current item. The app display name fills in when both give
        // nothing.
        case R.id.share:
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem shareItem = audioService.getCurrentItem();
                if (shareItem != null && shareItem.shouldShareUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += shareItem.url;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                shareText = describeItem(currentPlaylist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    ThemeColors.getDisplayName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        case R.id.goto_current_track:
            // This entry always answers with the no_current_track message.
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Refresh saves the list position, then re-expands the resources through the manager.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            handled = true;
            break;
        default:
            break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * Saves the scroll and playback position on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }
    /**
     * Fills the managed dialogs each time they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each section, namely artist, album, year, stream stats and description, shows its
            // heading, divider and text only when its text is non-empty, and hides all three
            // otherwise. A missing or empty title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(
                    R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. trackInfoScrollY holds the
                        // position saved across recreation, or 0 after showTrackInfo.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO: {
            // Starts the track-info fetch each time the progress dialog is prepared. Live streams
            // query stream metadata, assets are read locally, and other items go through
            // UrlMetadataTask.
            final AudioItem item = gettingTrackInfoItem;
            // With no item to fetch, the progress dialog is only taken down.
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Stream metadata is fetched unless this URL's last fetch returned null; in
                    // that case the dialog shows the item with empty metadata.
                    if (differsFromLastHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                metadataTask = null;
                                gettingTrackInfoItem = null;
                                // A null result means the page is not the server's line. Its URL
                                // is kept in lastBad7Html for the check above.
                                if (metadata == null) {
                                    lastBad7Html = item.url;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Stored so that the dialog's cancel and onDestroy can stop it.
                        ShoutcastMetadataTask loader = new ShoutcastMetadataTask(listener);
                        metadataTask = loader;
                        loader.execute(new String[] { item.url });
                    } else {
                        ShoutcastMetadata metadata = ShoutcastMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                } else {
                    gettingTrackInfoItem = item;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            // Results may arrive off the main thread, so showing them is posted to
                            // the handler. The item's own title and description are shown.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened relative to the playlist's audioFolder. Example: folder
                    // audio and file x.mp3 give audio/x.mp3, while an empty or null folder leaves
                    // x.mp3. If opening fails, the dialog shows the item's own data.
                    if (item.isAsset()) {
                        AssetMetadataTask loader = new AssetMetadataTask(listener);
                        metadataTask = loader;
                        try {
                            String assetFilename = item.url;
                            String assetFolder = currentPlaylist.audioFolder;
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ?
                                    assetFolder + "/" + assetFilename : assetFilename;
                            loader.execute(
                                    new AssetFileDescriptor[] { getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        // Other items have their metadata read from their URL.
                        UrlMetadataTask task = new UrlMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
        default:
            break;
        }
    }
    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                MenuItem selectedItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    menuItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItem = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem selectedItem = subMenu.findItem(menuItem);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes are the SELECT_PLAYLIST_* types used by setSoundWithPermission. A grant in the
     * first result applies the pending track's sound, and a denial does nothing more. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SELECT_PLAYLIST_RINGTONE:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case SELECT_PLAYLIST_NOTIFICATION:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case SELECT_PLAYLIST_ALARM:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }
    /**
     * On return to the screen, only expandable playlists react. EXPANDED status re-expands from
     * the resources, and SAVED reloads the file with a max age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio230117_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadService(REFRESH_PLAYLIST_MILLISECS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Stores the dialog and status state that onCreate reads back. The scroll position is taken
     * from the live dialog only while it is open; otherwise the key is left out and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only while a fetch is in progress.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBad7Html);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }
    /**
     * Refreshes the player type, binds to AudioService with the START action and player type 0
     * unless it is bound or a bind is pending, registers the three local receivers and redraws the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            // Set before binding, so a second onStart before the connection arrives does not bind
            // again.
            bindPending = true;
            Intent intent = new Intent(
                "com.ValraDex.SurahAlKahf.audio.action.START", null,
                Audio230117.this, AudioService.class);
            intent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ValraDex.SurahAlKahf.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.SurahAlKahf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.SurahAlKahf.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.SurahAlKahf.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.SurahAlKahf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ValraDex.SurahAlKahf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.SurahAlKahf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds and unregisters the receivers. The title view and seek bar references
     * are dropped so the next refresh looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable &&
                !Audio230117_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again. A bind still pending is
        // unbound too.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * A light swatch recolors the control bar background. The dark one, or -1, goes to
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchLightColor, int swatchDarkColor) {
        if (swatchLightColor != -1) {
            toolbarColor = swatchLightColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchDarkColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Moves the playlist's current index first, then asks the adapter for the item. A missing
     * adapter, item or service starts nothing, although the index has already moved. The play
     * intent also serves for binding when the service is not yet bound; otherwise the controls are
     * redrawn.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.restartCount = 0;
                audioService.setContinuePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.ValraDex.SurahAlKahf.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces the next title update to look the view up again, which also lets
                // refreshPlaybackUi rewrite the title.
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    // Binding lets onServiceConnected pick up the service once it is running.
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    // Hands the service's current position and state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist playlist) {
        // When the service holds an equal playlist, only its playback state is copied. When it
        // holds another one, that must be the same as the new playlist or the method returns with
        // nothing changed. The service's index is kept if it still points at the service's current
        // item; otherwise the current item is looked up in the new playlist by item, then by URL,
        // and the result is applied only when valid.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            // Unless the early return fired, the service ends up holding the new instance with its
            // restart counter cleared.
            audioService.setPlaylist(playlist);
            audioService.restartCount = 0;
        }
    }
    /**
     * True only when the cache service is bound and the file it maps the path to exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getFilePath(path)).exists();
    }
    /**
     * Background pass that reconciles the current playlist's cache entries with files on disk and
     * with the service's playback. It returns whether any entry changed, so onPostExecute can
     * redraw the list. The activity field must be set before execute, because doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio230117 activity;
        @Override
        protected Object doInBackground(Object[] args) {
            boolean playlistChanged = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // Cached files are treated as usable, and queued downloads are started, only while
                // ConnectivityChecker.isAvailable() reports true.
                boolean cacheUsable = ConnectivityChecker.isAvailable();
                boolean canDownload = ConnectivityChecker.isAvailable();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                        activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is used as the current item,
                    // so no track here matches it.
                    AudioItem currentItem = isPlayingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.currentPlaylist.size(); i < count &&
                            !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(key)) {
                                CacheItem entry = activity.audioCacheService.getItem(key);
                                // A completed entry whose file is gone loses its completed mark. A
                                // DOWNLOADED entry not yet marked becomes completed if its file
                                // exists, and is reset to NONE otherwise.
                                if (entry.completed) {
                                    if (!(cacheUsable && activity.isCachedFileAvailable(entry.filePath))) {
                                        activity.audioCacheService.setCompleted(key, false);
                                        playlistChanged = true;
                                    }
                                } else if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFileAvailable(entry.filePath)) {
                                        activity.audioCacheService.setCompleted(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheStatus status = entry.status;
                                // Queued remote, non-live tracks are passed to the cache service.
                                // A PLAYING or STREAMING mark on any track other than the
                                // service's current one becomes STOPPED.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadIfNeeded(item.url, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, and PAUSED while it is paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(key, status);
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    for (int i = 0, count = activity.currentPlaylist.size(); i < count &&
                            !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.audioCacheService.hasEntry(key)) {
                                CacheItem entry = activity.audioCacheService.getItem(key);
                                if (entry.completed) {
                                    if (!(cacheUsable && activity.isCachedFileAvailable(entry.filePath))) {
                                        activity.audioCacheService.setCompleted(key, false);
                                        playlistChanged = true;
                                    }
                                } else if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFileAvailable(entry.filePath)) {
                                        activity.audioCacheService.setCompleted(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(playlistChanged);
        }
        @Override
        protected void onCancelled() {
        }
        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean modified = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (modified && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * The saved preference comes first. readSavedRepeatMode defaults to OFF, so the playlist and
     * service values are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }
    /**
     * Same order as resolveRepeatMode, with SEQUENTIAL as the saved default and the final
     * fallback.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    /**
     * One private preferences file holding this screen's shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.ValraDex.SurahAlKahf.AudioActivity",
            Context.MODE_PRIVATE);
    }
    /**
     * A missing key yields OFF. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    /**
     * A missing key yields SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    /**
     * Scrolls to the index saved by saveListState, or 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, and commits synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int completelyVisibleListIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (completelyVisibleListIndex == -1) {
                completelyVisibleListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, completelyVisibleListIndex);
                    if (currentPlaylist != null) {
                        // playbackState must be non-null here, since name() is called on it.
                        editor.putString(PREF_PLAYER_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * statusText is updated before the view check, so the text is kept even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * True when the service's playlist is the same as the one shown, as decided by
     * Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && currentPlaylist != null &&
            currentPlaylist.isSameAs(audioService.getPlaylist()));
    }
    /**
     * Redraws the control bar from the service. With this playlist loaded, the seek bar is
     * enabled, its maximum set to the duration and its progress to the position, and the
     * once-a-second progress loop is posted while playing. Otherwise everything shows 0:00 and the
     * no_track title, blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached or the status text is
                    // missing or no_track. A cached error message from the receiver is therefore
                    // left in place.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.formatMillis(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when the service plays this playlist, but the time label
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // isPlaying is passed as the flag, so pause shows only while the service plays.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Does nothing until the time label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Stages in the manager a playlist built without tracks but carrying the name, source, modes
     * and activity class. It then sends EXPAND with the resource array ids and the JSON file name,
     * asking for a save after expanding. The PLAYLIST_EXPANDED and ERROR_EXPANDING broadcasts end
     * the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio230117_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio230117/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.itemActivityClassName = getClass().getName();
        Audio230117_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio230117_track_files);
        intent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio230117_track_titles);
        intent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio230117_track_descriptions);
        intent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio230117_track_types);
        intent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILENAME",
            "Audio230117_playlist.json");
        intent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Attaches the adapter on the first call and otherwise swaps in currentPlaylist, then restores
     * the scroll. A requested track starts only when the service is stopped, or paused on another
     * playlist; with a playing service, the request is dropped. Without a service or a playlist,
     * the pending requests are kept for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                Audio230117.this, Audio230117.this, currentPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListScroll();
        if (currentPlaylist != null && audioService != null) {
            boolean startPlayback = false;
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist =
                    currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    startPlayback = true;
                }
                if (startPlayback) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isPlayingThisPlaylist =
                    currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    startPlayback = true;
                }
                if (audioService.isPaused() && !isPlayingThisPlaylist) {
                    startPlayback = true;
                }
                if (startPlayback) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }
    /**
     * Stages currentPlaylist in the manager before sending the SAVE intent with the JSON file
     * name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
            "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.action.SAVE", null,
            Audio230117.this, Audio230117_PlaylistManager.class);
        intent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILENAME",
            "Audio230117_playlist.json");
        Audio230117_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }
    /**
     * Expands the refresh action view when the item exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Write-settings access is a runtime grant only from API 23 on; earlier versions allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * Telephony is assumed when the manager is unavailable; PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }
    /**
     * Final step of a sound change. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid, the track is not a live stream, and the device has
     * telephony when a ringtone is requested. Each failure shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist's audio folder and the RingtoneManager
     * type.
     */
    private void applySound(int itemPosition, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(itemPosition)) {
                    item = currentPlaylist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String txt = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ValraDex.SurahAlKahf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ValraDex.SurahAlKahf.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
                        intent.putExtra("com.ValraDex.SurahAlKahf.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String txt = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Display name for a RingtoneManager type. Any other type throws, and applySound passes only
     * the three handled types.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or removed storage fails the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Follows AudioService broadcasts only while the service holds this playlist; broadcasts that
     * arrive while it plays another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter = null;
            if (isPlayingThisPlaylist()) {
                if ("com.ValraDex.SurahAlKahf.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState name, since valueOf rejects
                    // anything else.
                    String stateAsString = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(stateAsString)) {
                    // Stopped resets the position and buttons, and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            // Looked up again because onStop drops the reference.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title and the pause button, and resets the
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing redraws the whole bar, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the list.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ValraDex.SurahAlKahf.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only when the seek bar is known.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ValraDex.SurahAlKahf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                } else if ("com.ValraDex.SurahAlKahf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, any other text
                    // blanks the title unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null && audioService.getState() ==
                                AudioService.PlaybackState.Stopped) &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.ValraDex.SurahAlKahf.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ValraDex.SurahAlKahf.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the title.
                    String errorMessage = intent.getStringExtra(
                        "com.ValraDex.SurahAlKahf.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.SurahAlKahf.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ValraDex.SurahAlKahf.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces
     * currentPlaylist, keeps the saved modes and is synced into the service. A failed load falls
     * back to expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced, so it compares against the old
                // playlist. A service with no playlist counts as playing this one, while a missing
                // service does not.
                boolean isPlayingThisPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // A null result leaves the current playlist and the UI untouched.
                Playlist newPlaylist = Audio230117_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    // Saved modes are reapplied over the loaded playlist's own values.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Synced first, then shown. refreshAdapter may then start a pending track.
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // The loaded playlist is written back to the JSON file.
                    savePlaylistFile();
                    // Only when the service was on the old playlist, or had none, is it handed the
                    // new instance here.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.restartCount = 0;
                    }
                    refreshPlaybackUi();
                    // Blinking resumes when the service is paused on the new playlist.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the resources are expanded instead.
                expandPlaylist();
            } else if ("com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a load, but without writing the file; expandPlaylist
                // already asked the manager to save after expanding.
                boolean isPlayingThisPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio230117_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.restartCount = 0;
                    }
                }
                // The refresh animation ends whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus name. ERROR_EXPANDING ends the refresh
                // animation, and other errors change nothing here.
                String error = intent.getStringExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
}
