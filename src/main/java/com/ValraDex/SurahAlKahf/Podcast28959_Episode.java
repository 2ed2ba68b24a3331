/*
 * Shows one episode of a playlist with play and pause controls, a seek bar, status text and
 * download menu items, and keeps them in step with two bound services: an audio player service and
 * an audio cache service. onStart loads the playlist and track, binds both services and registers
 * three local broadcast receivers. onStop saves the cache, unbinds the services and unregisters
 * the receivers, so every service field can be null between those calls and each use checks for
 * it. The receivers and service connections feed shared helpers such as loadItem, setStatusText,
 * setupSeekBar and updateCacheMenu, which redraw the views for the item at trackIndex. Taps and
 * menu choices either call a bound service directly or, while it is unbound, start it with an
 * action intent.
 */
package com.ValraDex.SurahAlKahf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ValraDex.SurahAlKahf.AudioService.PlaybackState;
import com.ValraDex.SurahAlKahf.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Turns off the IDE's constant-condition inspection for the whole class.
 */
@SuppressWarnings("ConstantConditions")
public class Podcast28959_Episode extends AndromoActivity
{
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Position of this screen's list activity in the activity_000_classes array, found once in
	 * onCreate; stays -1 when no entry matches.
	 */
	int activityIndex = -1;
	/**
	 * Index into playlist of the episode on screen; -1 until loadItem accepts an index. It is
	 * saved under the "Track" key and compared with the service's and the playlist's current index
	 * to tell whether this episode is the one playing.
	 */
	private int trackIndex = -1;
	/**
	 * Set only when onToolbarSwatchReady receives a swatch other than -1.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and the text views; applyAccentColor replaces it with the
	 * theme's toolbar text color or a swatch body color.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShare = false;
	/**
	 * Private and static with no assignment in this class, so it holds Java's default false; the
	 * context menu's download entries and the options menu's download, cancel and delete items are
	 * gated on it.
	 */
	private static boolean downloadEnabled;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructed the activity; used for the delayed status reset after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set only once the connection delivers a non-null AudioService.
	 */
	private boolean playerBound;
	/**
	 * Marks a bindService call whose callback has not arrived; onStart checks it with playerBound
	 * so it binds only once, and onStop unbinds when either flag is set.
	 */
	private boolean playerBindPending;
	/**
	 * Null until connected and again after a disconnect or onStop.
	 */
	private AudioService audioService;
	/**
	 * Reacts to the player service's local broadcasts, updating controls, seek bar and status only
	 * when a broadcast concerns this episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ValraDex.SurahAlKahf.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.STATE");
				int playerType = intent.getIntExtra("com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.ValraDex.SurahAlKahf.extra.CURRENT_ITEM");
				// The broadcast counts as this screen's only when it comes from player type 2, the
				// playlist's current index equals trackIndex and the broadcast item matches the
				// playlist's current item; any other combination falls to the else branch, which
				// shows this episode as idle.
				if ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && (item.isSameAs(playlist.getCurrentItem())))
				{
					// PlaybackState.valueOf throws IllegalArgumentException for a string that is
					// not a constant name and NullPointerException if the STATE extra is missing.
					updateControls(PlaybackState.valueOf(state) == PlaybackState.Playing);
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
					{
						// This will take care of making sure the seek bar is visible, etc
						setupSeekBar();
						startBlink();
						// Shows the cache's own status for the file, such as streaming or
						// downloaded, and falls back to PLAYING when the cache reports NONE or is
						// unbound.
						CacheStatus status = getStatusFor(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(status);
					}
					else if (PlaybackState.valueOf(state) == PlaybackState.Paused)
					{
						stopBlink();
						setStatusText(CacheStatus.PAUSED);
					}
					else if (PlaybackState.valueOf(state) == PlaybackState.Stopped)
					{
						resetProgress();
						startBlink();
						CacheStatus status = getStatusFor(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(status);
					}
					else if (PlaybackState.valueOf(state) == PlaybackState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							// The buffering message appears only for a remote item not already in
							// the cache; local files and downloaded files skip it.
							if ((currentItem != null) && (currentItem.isRemote() && ((audioCacheService == null) || (!audioCacheService.isDownloaded(currentItem.url)))))
								setStatusMessage(getString(R.string.buffering));
						}
					}
					// Rechecks the goto-current-track item now that a track of this playlist is
					// playing.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
						updateGotoItem();
				}
				else
				{
					// Another item or player is active
					resetProgress();
					updateControls(false);
					startBlink();
				}
			}
			else if ("com.ValraDex.SurahAlKahf.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are matched by the file URL, not by track index.
				String fileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILE");
				if (isCurrentFile(fileName))
				{
					int newPosition = intent.getIntExtra("com.ValraDex.SurahAlKahf.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						// Progress is in milliseconds, the same unit as the max taken from
						// getDuration or from item.duration times 1000.
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.formatMillis(newPosition));
					}
					if (audioCacheService != null)
					{
						// Stores the position so restoreProgress and setupSeekBar can show it
						// later while this episode is not playing.
						audioCacheService.setProgress(fileName, newPosition);
					}
				}
			}
			else if ("com.ValraDex.SurahAlKahf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Not supported
			}
			else if ("com.ValraDex.SurahAlKahf.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local shadows the field; the comparison reaches the field through the
				// outer-instance qualifier.
				int trackIndex = intent.getIntExtra("com.ValraDex.SurahAlKahf.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast28959_Episode.this.trackIndex)
				{
					// Follows the service to its new track; loadItem leaves everything unchanged
					// for an index the playlist has no item for.
					loadItem(trackIndex);
				}
			}
			else if ("com.ValraDex.SurahAlKahf.broadcast.ERROR".equals(action))
			{
				// Shows the error whenever the player service is bound, without checking which
				// file failed.
				if (audioService != null)
					setStatusText(CacheStatus.ERROR);
			}
		}
	}
	/**
	 * Reacts to the audio cache service's broadcasts; every branch except LOADED acts only when
	 * the broadcast's URL equals the current episode's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
				// These are the two cache file names that the cache connection and onStart select
				// and merge.
				if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28959_cache.dat")))
					updateCacheMenu();
			}
			else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String downloadUrl = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
				// The length check keeps an empty URL from matching the empty string
				// getCurrentFile returns when no item is loaded.
				if ((downloadUrl != null) && (downloadUrl.length() > 0) && (downloadUrl.equals(getCurrentFile())))
					updateCacheMenu();
			}
			else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.SurahAlKahf.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String downloadUrl = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
				if ((downloadUrl != null) && (downloadUrl.length() > 0) && (downloadUrl.equals(getCurrentFile())))
				{
					hideDownloadProgress();
					updateCacheMenu();
					setStatusText(CacheStatus.DOWNLOADED);

					// Records DOWNLOADED in the cache, together with the player's position when
					// the player service is bound; while it is unbound the position is -1 and only
					// the status is stored.
					if ((audioCacheService != null) && (playlist != null))
					{
						int currentPosition;
						if (audioService != null)
							currentPosition = audioService.getCurrentPosition();
						else
							currentPosition = -1;
						if (currentPosition != -1)
							audioCacheService.setProgressStatus(downloadUrl, currentPosition, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(downloadUrl, CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DELETED".equals(action))
			{
				String downloadUrl = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
				if ((downloadUrl != null) && (downloadUrl.length() > 0) && (downloadUrl.equals(getCurrentFile())))
				{
					// We show a message indicating that it is deleted, but then we need to
					// change the text to something useful after a period of time.
					setStatusMessage(context.getString(R.string.status_deleted));
					// handler is a final field set at construction, so this check always passes.
					if (handler != null)
					{
						// After 4.5 seconds the temporary deleted text gives way to PLAYING or
						// PAUSED if the player is in that state, otherwise to the cache's status
						// for the current file, and the cache menu items are refreshed.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (Podcast28959_Episode.this.audioService != null)
								{
									if (Podcast28959_Episode.this.audioService.isPlaying())
										Podcast28959_Episode.this.setStatusText(CacheStatus.PLAYING);
									else if (Podcast28959_Episode.this.audioService.isPaused())
										Podcast28959_Episode.this.setStatusText(CacheStatus.PAUSED);
									else if (Podcast28959_Episode.this.audioCacheService != null)
										Podcast28959_Episode.this.setStatusText(Podcast28959_Episode.this.audioCacheService.getStatus(getCurrentFile()));
								}
								else if (audioCacheService != null)
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								updateCacheMenu();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast28959_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String downloadUrl = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
				if ((downloadUrl != null) && (downloadUrl.length() > 0) && (downloadUrl.equals(getCurrentFile())))
				{
					setStatusText(CacheStatus.CANCELLED);
					updateCacheMenu();
				}
			}
			else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.ERROR".equals(action))
			{
				// Cache errors carry the URL in the FILE extra rather than the FROM_URI extra the
				// other cache broadcasts use.
				String downloadUrl = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILE");
				if ((downloadUrl != null) && (downloadUrl.length() > 0) && (downloadUrl.equals(getCurrentFile())))
				{
					String errorMessage = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.ERROR_MESSAGE");
					// A non-empty message is shown through the error_message format; a null or
					// empty one falls back to the generic ERROR status text.
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheStatus.ERROR);
					updateCacheMenu();
				}
			}
			else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String downloadUrl = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILE");
				if ((downloadUrl != null) && (downloadUrl.length() > 0))
				{
					// STATUS_CHANGE also uses the FILE extra, and broadcasts for other files are
					// ignored.
					if (downloadUrl.equals(getCurrentFile()))
					{
						String statusValue = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.STATUS");
						if (statusValue != null)
						{
							// CacheStatus.valueOf throws IllegalArgumentException if the STATUS
							// extra is not a constant name.
							CacheStatus status = CacheStatus.valueOf(statusValue);
							setStatusText(status);
							updateCacheMenu();
						}
					}
				}
			}
		}
	}
	/**
	 * Null until the cache connection delivers it and again after onStop or a disconnect.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set by the cache connection even when the delivered service reference is null.
	 */
	private boolean cacheBound;
	/**
	 * Marks a cache bind whose callback has not arrived; checked with cacheBound in onStart and
	 * onStop.
	 */
	private boolean cacheBindPending;
	/**
	 * Obtained in onCreate; onStart and onStop use it to register and unregister the three
	 * receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Non-null only while registered: onStart creates and registers it when null, onStop
	 * unregisters it and clears the field.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Reacts to the file downloader's progress, cancel and error broadcasts for the current
	 * episode, driving the download progress bar and the status text.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String downloadUrl = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
				if ((downloadUrl != null) && (downloadUrl.length() > 0) && (downloadUrl.equals(getCurrentFile())))
				{
					long currentSize = intent.getLongExtra("com.ValraDex.SurahAlKahf.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.ValraDex.SurahAlKahf.extra.TOTAL_BYTES", 0);
					// With a known total the bar and an x-of-y message are shown; with a total of
					// 0 only the byte count downloaded so far is shown.
					if (totalSize > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, currentSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through TimeFormatter.toProgressUnits before
						// reaching the ProgressBar, whose setMax and setProgress take ints.
						int progressUnits = TimeFormatter.toProgressUnits(currentSize);
						int maxUnits = TimeFormatter.toProgressUnits(totalSize);
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(maxUnits);
							downloadProgress.setProgress(progressUnits);
							// The bar hides itself once progress reaches max, so a finished
							// download leaves no full bar on screen.
							downloadProgress.setVisibility((progressUnits < maxUnits) ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatBytes(context, currentSize, context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenu();
				}
			}
			else if ("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String downloadUrl = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
				if ((downloadUrl != null) && (downloadUrl.length() > 0) && (downloadUrl.equals(getCurrentFile())))
				{
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenu();
				}
			}
			else if ("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.ERROR".equals(action))
			{
				String downloadUrl = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
				if ((downloadUrl != null) && (downloadUrl.length() > 0) && (downloadUrl.equals(getCurrentFile())))
				{
					String errorMessage = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheStatus.ERROR);
					hideDownloadProgress();
					updateCacheMenu();
				}
			}
		}
	}
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Links the player service to this screen on connect, reconciling this screen's playlist with
	 * the one the service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder holds the service through a reference whose get() can return null; in
			// that case the connection is ignored and playerBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			if (audioService == null)
				return;
			playerBound = true;
			setupSeekBar();
			if (playlist != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();
				// Three cases: an empty service takes this playlist; an equal playlist replaces
				// this screen's instance so both point to one object; a different playlist is
				// replaced only when it is not preparing, playing or paused.
				if ((activePlaylist == null) || (activePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					// Player type 2 is the value the receivers and PLAY intents in this class use
					// to recognise this screen's playback.
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs(activePlaylist))
				{
					// Same playlist as the one in the service: use its instance.
					playlist = activePlaylist;
				}
				else
				{
					PlaybackState state = activePlaylist.playbackState;
					if ((state == PlaybackState.Preparing) || (state == PlaybackState.Playing) || (state == PlaybackState.Paused))
					{
						// The other playlist is active; leave it alone.
					}
					else
					{
						// The service is idle, hand it this playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so onPrepareOptionsMenu runs again with the service
				// now available.
				supportInvalidateOptionsMenu();

				// When this episode is the playlist's current track and the service is paused on
				// the same item, the current-time view stops blinking.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex))
				{
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem())))
							stopBlink();
					}
				}
			}
			else
			{
				// Check first to see if the current thing being played in the service is the item we are looking at. If it is,
				// relink ourselves using whatever the instance of that playlist that is currently playing.
				Playlist activePlaylist = audioService.getPlaylist();
				// With no playlist of its own, this screen adopts the service's playlist only if
				// it is non-empty and was started by player type 2.
				if ((activePlaylist != null) && (activePlaylist.size() > 0))
				{
					if (audioService.playerType == 2)
					{
						String classNameValue = getClass().getName();
						// The match succeeds on this class's full name or when the playlist's
						// activityName appears anywhere in it.
						if (classNameValue.equals(activePlaylist.activityClassName) || classNameValue.contains(activePlaylist.activityName))
						{
							// This is the same playlist now active in the service. Relink ourselves to this object so our playlist
							// object points to the same object in the singleton.
							playlist = activePlaylist;
							// Shows whichever track the adopted playlist marks as current.
							loadItem(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Runs when the connection is lost while still bound; a normal unbind in onStop clears
			// the same fields itself.
			playerBound = false;
			audioService = null;
		}
	};
	/**
	 * On connect, points the cache at audio_cache.dat and merges the podcast's own cache file
	 * before any status or progress is read.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			// cacheBound is set before the null check, so it is true even when get() returned
			// null.
			cacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.setCurrent("audio_cache.dat");
				audioCacheService.mergeFile("Podcast28959_cache.dat");
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						updateStatus(currentItem.url);
						// The saved position is restored only when the service is not playing this
						// playlist at this track; otherwise setupSeekBar shows the live position.
						if ((audioService == null) || (!playlist.isSameAs(audioService.getPlaylist())) || (audioService.currentIndex != trackIndex))
							restoreProgress(currentItem.url);
					}
					updateCacheMenu();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Options menu items captured in onCreateOptionsMenu; null until the menu is created, and each
	 * use checks for null.
	 */
	private MenuItem gotoItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * View references are looked up lazily through findViewById; onStop clears statusView and
	 * seekBar so they are looked up again after a restart.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Episodes shown here; taken from the playlist manager in onStart or onNewIntent, or replaced
	 * by the service's instance on connect so both refer to the same object.
	 */
	private Playlist playlist;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28959_activity_title);

		// Create the player controls
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is replaced by the episode_controls layout; NO_ID lets the inflated root
			// keep its own id.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each control is looked up once; a long press on play, pause or the buttons area opens
		// the menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Identify which activity position in the activity_classes we started
		if (activityIndex == -1)
		{
			// Searches each class-name array for this podcast's list screen, prefixing each entry
			// with the package name; the labelled break leaves both loops at the first match.
			// Example: if the package is com.ValraDex.SurahAlKahf and the array holds Main then
			// Podcast28959, the match is at position 1.
			int[] classArrays = { R.array.activity_000_classes };
			int foundIndex = -1;
			search:
			for (int arrayId : classArrays)
			{
				String[] classNames = getResources().getStringArray(arrayId);
				String prefix = getPackageName() + ".";
				for (int position = 0; position < classNames.length; position++)
				{
					if ("com.ValraDex.SurahAlKahf.Podcast28959".equals(prefix + classNames[position]))
					{
						foundIndex = position;
						break search;
					}
				}
			}
			activityIndex = foundIndex;
		}

		if (savedInstanceState != null)
		{
			// Restores the index written by onSaveInstanceState; Bundle.getInt returns 0 when the
			// key is absent.
			trackIndex = savedInstanceState.getInt("Track");
			// onStart calls loadItem with trackIndex whenever it is not -1, so the restored index
			// is shown there once the playlist has been fetched.
			if ((playlist != null) && (trackIndex != -1))
				loadItem(trackIndex);
		}

		if ((playlist != null) && (trackIndex == -1))
		{
			// Retrieve the playlist to play, and play it.
			Intent intent = getIntent();
			if (intent != null)
			{
				int value = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28959_PlaylistManager.getCurrentPlaylist();
				loadItem(value);
			}
		}

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyAccentColor to use the toolbar theme's text color.
		applyAccentColor(-1);
	}

	/**
	 * Tints the play and pause icons and colors the time, status, track and date text with one
	 * accent color. An argument of -1 means resolve the toolbar theme's text color; if the theme
	 * has no toolbar_theme attribute the previous accentColor, initially 0xdfffffff, is kept.
	 */
	private void applyAccentColor(int color)
	{
		if (color == -1)
		{
			// Use the standard app toolbar theme color
			int toolbarStyleAttr = ThemeUtils.resolveThemeResource(Podcast28959_Episode.this, R.attr.toolbar_theme);
			if (toolbarStyleAttr != 0)
			{
				TypedArray toolbarStyle = ThemeUtils.obtainStyle(Podcast28959_Episode.this, toolbarStyleAttr);
				accentColor = ThemeUtils.getTextColor(toolbarStyle);
			}
		}
		else
		{
			accentColor = color;
		}
		ImageView playButtonView = findViewById(R.id.play);
		if (playButtonView != null)
			playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButtonView = findViewById(R.id.pause);
		if (pauseButtonView != null)
			pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView view = findViewById(R.id.time_current);
		if (view != null)
			view.setTextColor(accentColor);
		view = findViewById(R.id.status_text);
		if (view != null)
			view.setTextColor(accentColor);
		view = findViewById(R.id.time_total);
		if (view != null)
			view.setTextColor(accentColor);

		view = findViewById(R.id.track_text);
		if (view != null)
			view.setTextColor(accentColor);
		view = findViewById(R.id.date_text);
		if (view != null)
			view.setTextColor(accentColor);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist activePlaylist = Podcast28959_PlaylistManager.getCurrentPlaylist();
			if (activePlaylist != null)
			{
				// Load the new playlist instance
				playlist = activePlaylist;
			}
			int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackNumber != -1)
				loadItem(trackNumber);
		}
	}

	/**
	 * Makes index the episode on screen and fills every view from it. An index with no item leaves
	 * trackIndex and the views as they were. After the text views it refreshes status, download
	 * bar, saved position, duration, both menus and the play or pause state from whichever
	 * services are bound.
	 */
	private void loadItem(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateText = "";
				// A date DateParser understands becomes relative text measured from now at minute
				// resolution with abbreviated units; an unparseable date is shown as the raw
				// string, and an empty one hides the date view.
				if ((item.pubDate != null) && (item.pubDate.length() > 0))
				{
					Date date = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (date != null)
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						dateText = item.pubDate;
				}

				TextView titleView = findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(title);

				TextView trackView = findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// The track text is one-based: trackIndex 0 in a 12-item playlist fills x_of_y
					// with 1 and 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackView != null)
					trackView.setVisibility(View.GONE);

				TextView dateView = findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0))
				{
					if (dateView != null)
					{
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateView != null)
					dateView.setVisibility(View.GONE);

				TextView descriptionView = findViewById(R.id.description_text);
				if (descriptionView != null)
					descriptionView.setText((description == null) ? getString(R.string.no_description) : description);

				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = findViewById(R.id.artist_text);
				String artistText = "";
				if (artistText.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(artistText);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				updateStatus(item.url);
				// The download bar stays visible only while this file's cache status is
				// DOWNLOADING.
				if (getCacheStatus(item.url) != CacheStatus.DOWNLOADING)
					hideDownloadProgress();
				restoreProgress(item.url);
				// item.duration is in seconds and the seek bar works in milliseconds, so 95
				// seconds gives a max of 95000; a duration of 0 or less leaves the total time and
				// max unchanged.
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				updateGotoItem();
				updateCacheMenu();
				updatePlaybackState();
			}
		}
	}

	/**
	 * Builds the long-press menu for the current episode from cache and player state, adding
	 * nothing while the cache service is unbound or there is no playlist. Remote items not yet
	 * downloaded get download, cancel, stream, pause and stop choices as they apply; other items
	 * get play, pause and stop. Rewind and delete are added last from the seek bar position and
	 * the cache.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null)
		{
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if ((currentItem != null)  && (currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())))
				{
					// Download choices need downloadEnabled and a status other than queued,
					// downloading, downloaded or playing.
					if (downloadEnabled && canStartDownload(getCurrentFile()))
					{
						addMenuItem(menu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CM_DOWNLOAD, R.string.audio_context_menu_download);
					}
					// Cancel appears while the file is queued or downloading.
					if (isQueuedOrDownloading(getCurrentFile()))
						addMenuItem(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					boolean canStream = false;
					CacheStatus status = getCacheStatus(getCurrentFile());
					if ((status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED))
						canStream = true;
					if (canStream)
						addMenuItem(menu, CM_STREAM, R.string.audio_context_menu_stream);

					// isPlayingCurrent is checked first, so audioService is known to be non-null
					// before its methods are called.
					if (isPlayingCurrent() && (audioService.isPlaying()))
						addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
				}
				else
				{
					if (audioService == null)
					{
						if (!isPlayingCurrent() || (!audioService.isPlaying()))
							addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
					}
					else
					{
						if (!isPlayingCurrent() || (!audioService.isPlaying()))
							addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
						if (isPlayingCurrent() && (audioService.isPlaying()))
							addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
						if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
							addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
					}
				}
				// Rewind is offered whenever the bar shows a position past 0, even when this
				// episode is not the one playing.
				if ((seekBar != null) && (seekBar.getProgress() > 0))
					addMenuItem(menu, CM_REWIND, R.string.audio_context_menu_rewind);
				// Delete is offered for any downloaded file, remote or not, in this menu.
				if (audioCacheService.isDownloaded(getCurrentFile()))
					addMenuItem(menu, CM_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only if none with that id exists, so repeated calls never duplicate entries;
	 * group and order are 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, stringId);
	}

	/**
	 * Context menu ids; onContextItemSelected switches on them and passes any other id to the
	 * superclass.
	 */
	private static final int CM_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_DOWNLOAD = 12;
	private static final int CM_CANCEL_DOWNLOAD = 13;
	private static final int CM_STREAM = 14;
	private static final int CM_PLAY = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_REWIND = 18;
	private static final int CM_DELETE_DOWNLOAD = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		Intent intent;
		switch (itemId)
		{
			case CM_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// A fresh request code gives this play pending intent its own identity, so
						// the cache can start playback of this track when the download finishes.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast28959.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null)
							audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
						else
						{
							// While the cache is unbound the same request goes as a DOWNLOAD
							// action intent with AUTOPLAY true and the pending intent, which also
							// starts the service if needed.
							intent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY", true);
							intent.putExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
					}
				}
				break;
			case CM_DOWNLOAD:
				// Plain download without autoplay; downloadIfNeeded gets false as its second
				// argument, matching the AUTOPLAY false extra of the fallback intent.
				if (audioCacheService != null)
					audioCacheService.downloadIfNeeded(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case CM_CANCEL_DOWNLOAD:
				// Cancel has no fallback intent and does nothing while the cache is unbound.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				break;
			case CM_STREAM:
				// Stream forces PlayerType.STREAM, while Play uses the player type read from
				// preferences in onStart.
				startPlayback(PlayerType.STREAM);
				break;
			case CM_PLAY:
				startPlayback(playerType);
				break;
			case CM_PAUSE:
				if (isPlayingCurrent())
					pausePlayback();
				break;
			case CM_STOP:
				// Stop is sent as a STOP action intent, and only while the service holds this
				// screen's playlist.
				if (isPlaylistActive())
				{
					intent = new Intent("com.ValraDex.SurahAlKahf.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case CM_REWIND:
				// Rewind seeks the service to 0 and stores 0 as the saved position of the
				// playlist's current item; the bar is reset only when that item is this episode.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.url, 0);
					}
					if ((getSeekBar() != null) && (isPlayingCurrent()))
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case CM_DELETE_DOWNLOAD:
				// Delete uses the bound cache when it can, otherwise a DELETE action intent that
				// starts the service.
				if (audioCacheService != null)
					audioCacheService.deleteDownload(getCurrentFile());
				else
				{
					intent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the options menu, keeps the four items whose visibility changes later, and shows
	 * sharing as an always-visible action only when showShare is set; the result comes from the
	 * superclass overload that takes the inflater, the menu and true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// Sharing is disabled
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * True when the service is bound and holds a playlist equal to this one by isSameAs, whatever
	 * track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Like isPlaylistActive, plus the service's current index must equal trackIndex.
	 */
	private boolean isPlayingCurrent()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		Intent intent;
		switch (itemId)
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.downloadIfNeeded(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteDownload(getCurrentFile());
				else
				{
					intent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.stop:
				// Same stop rule as the context menu: only while the service holds this playlist.
				if (isPlaylistActive())
				{
					intent = new Intent("com.ValraDex.SurahAlKahf.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Same rewind steps as the context menu's rewind choice.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.url, 0);
					}
					if ((getSeekBar() != null) && (isPlayingCurrent()))
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Jumps to the playlist's current track, or shows a toast when the index is -1 or
			// there is no playlist.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
						loadItem(currentIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			// Builds a plain-text share message: the title, then in parentheses whichever of
			// author, artist and date are present, then a space and the URL. Example: author A, no
			// artist and a parseable date give Title (A, formatted date) followed by the URL. An
			// unparseable date is left out while the parentheses stay; with no playlist the
			// activity title is used, and with no item the text is empty.
			case R.id.share:
				{
					AudioItem currentItem = null;
					String currentText = "";
					String message = getTitle().toString();
					if (playlist != null)
					{
						currentItem = playlist.getItem(trackIndex);
						if (currentItem != null)
						{
							String title = currentItem.title;
							String author = currentItem.author;
							String artist = currentItem.artist;
							String date = currentItem.pubDate;
							boolean hasAuthor = (author != null) && (author.length() > 0);
							boolean hasArtist = (artist != null) && (artist.length() > 0);
							boolean hasDate = (date != null) && (date.length() > 0);
							if (hasAuthor || hasArtist || hasDate)
							{
								title += " (";
								if (hasAuthor)
								{
									title += author;
									if (hasArtist)
										title += ", " + artist;
									if (hasDate)
									{
										Date articleDate = DateParser.parse(date);
										if (articleDate != null)
											title += ", " + DateUtils.formatDateTime(this, articleDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasArtist)
								{
									title += artist;
									if (hasDate)
									{
										Date articleDate = DateParser.parse(date);
										if (articleDate != null)
											title += ", " + DateUtils.formatDateTime(this, articleDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasDate)
								{
									Date articleDate = DateParser.parse(date);
									if (articleDate != null)
										title += DateUtils.formatDateTime(this, articleDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								title += ")";
							}
							title += " ";
							currentText = title + currentItem.url;
						}
						message = currentText;
					}
					// Render the result to the user
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
					startActivity(sendIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs each time the menu is shown or invalidated. The goto item shows only when the service
	 * holds this playlist and its current index is set and differs from trackIndex. Download,
	 * cancel and delete are all hidden unless downloadEnabled, a bound cache and a playlist exist;
	 * cancel also shows here for QUEUED files, unlike in updateCacheMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentItem = playlist.getCurrentIndex();
				gotoItem.setVisible(isSamePlaylist && (currentItem != -1) && (currentItem != trackIndex));
			}
			else
			{
				gotoItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean canDownload = (currentItem != null) && (currentItem.isRemote() && !audioCacheService.isDownloaded(currentFile));
			if (downloadItem != null)
			{
				downloadItem.setVisible(canDownload && canStartDownload(currentFile));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null)
			{
				// Delete needs a remote item that is already downloaded.
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * A swatch of -1 leaves the control and header backgrounds unchanged, but bodyTextColor is
	 * always passed on, where -1 again selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			layout = findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyAccentColor(bodyTextColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// No custom color
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28959_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * A download may start unless the file is queued, downloading, downloaded or playing; always
	 * false while the cache is unbound.
	 */
	private boolean canStartDownload(String fileName)
	{
		if (audioCacheService == null)
			return false;
		else
		{
			CacheStatus status = audioCacheService.getStatus(fileName);
			return ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING));
		}
	}

	/**
	 * True for QUEUED or DOWNLOADING; false while the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
		if (audioCacheService == null)
			return false;
		else
		{
			CacheStatus status = audioCacheService.getStatus(fileName);
			return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
		}
	}

	/**
	 * Narrower than isQueuedOrDownloading: only DOWNLOADING counts.
	 */
	private boolean isDownloading(String fileName)
	{
		if (audioCacheService == null)
			return false;
		else
			return (audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING);
	}

	/**
	 * Reports NONE while the cache is unbound.
	 */
	private CacheStatus getCacheStatus(String fileName)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(fileName);
		return CacheStatus.NONE;
	}

	// The cached status of the file, or the given fallback when the cache has none
	private CacheStatus getStatusFor(String fileName, CacheStatus fallback)
	{
		CacheStatus status;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(fileName);
		else
			status = CacheStatus.NONE;
		if (status != CacheStatus.NONE)
			return status;
		return fallback;
	}

	/**
	 * Does nothing while the cache is unbound, leaving the earlier status text in place.
	 */
	private void updateStatus(String fileName)
	{
		if (audioCacheService != null)
			setStatusText(audioCacheService.getStatus(fileName));
	}

	/**
	 * The length check keeps an empty name from matching the empty string getCurrentFile returns
	 * when no item is loaded.
	 */
	private boolean isCurrentFile(String fileName)
	{
		return (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFile()));
	}

	/**
	 * Compares with the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * The episode's URL is the key for every cache lookup; an empty string means no playlist or no
	 * item at trackIndex.
	 */
	private String getCurrentFile()
	{
		AudioItem currentItem;
		if (playlist != null)
			currentItem = playlist.getItem(trackIndex);
		else
			currentItem = null;
		return (currentItem != null) ? currentItem.url : "";
	}

	/**
	 * Pauses only when the service holds this playlist at this track; the file is marked PAUSED in
	 * the cache before the PAUSE action intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null)
		{
			if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex))
			{
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				// Fire off the intent to do the actual pause
				Intent intent = new Intent("com.ValraDex.SurahAlKahf.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Also set on the buttons area by updateControls while not in play mode.
	 */
	private View.OnClickListener playClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playerType);
		}
	};

	/**
	 * Also set on the buttons area by updateControls while in play mode.
	 */
	private View.OnClickListener pauseClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	};

	/**
	 * Starts this episode by one of several routes. Local files and resources, and remote files
	 * already in the cache, are played with a PLAY intent carrying the track index, player type 2
	 * and the bar's position. Remote files not in the cache are streamed when the player type is
	 * STREAM, or otherwise sent for download. Live streams match none of these branches, and a
	 * remote item with the cache unbound only shows a toast.
	 */
	private void startPlayback(PlayerType playerType)
	{
		// isValidIndex guards every use of trackIndex below. With no playlist or an out-of-range index,
		// the tap does nothing.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
		{
			if (audioService != null)
			{
				// The playlist is handed to the bound service first, so the track index in the
				// PLAY intent refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
			{
				if (currentItem.isLocalFile() || currentItem.isResource())
				{
					// Start playing directly.
					Intent intent = new Intent("com.ValraDex.SurahAlKahf.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.ValraDex.SurahAlKahf.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 2);
					// Fire up a service to service the request in the background
					int seekPosition = getSeekPosition();
					intent.putExtra("com.ValraDex.SurahAlKahf.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
						audioCacheService.setProgress(currentItem.url, seekPosition);

					setStatusText(CacheStatus.PLAYING);

					startAndBind(intent);
				}
				else if (!currentItem.trackType.isLiveStream() && currentItem.isRemote())
				{
					if (audioCacheService != null)
					{
						// See if it already exists where we want it. If so, start playing. Otherwise stream or download it.
						if(audioCacheService.isDownloaded(currentItem.url))
						{
							// File exists on the SD card. Start playing.
							Intent intent = new Intent("com.ValraDex.SurahAlKahf.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.ValraDex.SurahAlKahf.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 2);
							// Fire up a service to service the request in the background
							int seekPosition = getSeekPosition();
							intent.putExtra("com.ValraDex.SurahAlKahf.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(currentItem.url, seekPosition);

							// The status reads STREAMING if the service is already streaming this
							// same file, and PLAYING otherwise.
							if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().url)) && (audioService.isStreaming()))
								setStatusText(CacheStatus.STREAMING);
							else
								setStatusText(CacheStatus.PLAYING);

							startAndBind(intent);
						}
						else if (playerType == PlayerType.STREAM)
						{
							Intent intent = new Intent("com.ValraDex.SurahAlKahf.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.ValraDex.SurahAlKahf.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 2);
							// Fire up a service to service the request in the background
							int seekPosition = getSeekPosition();
							intent.putExtra("com.ValraDex.SurahAlKahf.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(currentItem.url, seekPosition);

							// The reverse of the cached case: PLAYING only if the service is
							// already playing this file without streaming, STREAMING otherwise.
							if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().url)) && (!audioService.isStreaming()))
								setStatusText(CacheStatus.PLAYING);
							else
								setStatusText(CacheStatus.STREAMING);

							startAndBind(intent);
						}
						else if (canStartDownload(currentItem.url))
						{
							String cacheFile = currentItem.url;
							if ((cacheFile != null) && (cacheFile.length() > 0))
							{
								// Check for the storage media
								if (ConnectivityChecker.isReady())
								{
									// The seek position is stored in the cache before
									// downloadIfNeeded is called with true; a false result shows
									// the unable-to-start toast, and either way the method ends
									// here.
									audioCacheService.setProgress(currentItem.url, getSeekPosition());
									if (!audioCacheService.downloadIfNeeded(cacheFile, true))
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									return;
								}
								else
								{
									// Shown when ConnectivityChecker.isReady() returns false.
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Starts the service with the play intent, then binds with the same intent if not yet bound;
	 * when already bound it only resyncs the seek bar, which the connection callback would
	 * otherwise do.
	 */
	private void startAndBind(Intent intent)
	{
		startService(intent);
		if (!playerBound)
		{
			playerBindPending = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// This will take care of making sure the seek bar is visible, etc
			setupSeekBar();
		}
	}

	/**
	 * STREAM until onStart reads the preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Loads the playlist and episode, using trackIndex when set or else the intent's TRACK_INDEX,
	 * reads the player type, binds the player service without starting it, starts and binds the
	 * cache service, and registers the three receivers. Each step is guarded by its flag or null
	 * field, so a repeated call never binds or registers twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
			playlist = Podcast28959_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			if (this.trackIndex != -1)
				loadItem(this.trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int value = intent.getIntExtra("TRACK_INDEX", -1);
					if (value != -1)
						loadItem(value);
				}
			}
		}

		playerType = PodcastPreferences.getPlayerType(this);

		if (!playerBound && !playerBindPending)
		{
			playerBindPending = true;
			Intent intent = new Intent("com.ValraDex.SurahAlKahf.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent intent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setCurrent("audio_cache.dat");
				audioCacheService.mergeFile("Podcast28959_cache.dat");
			}
		}
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahAlKahf.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.broadcast.ERROR");
			// LocalBroadcastManager matches categories as well, so each broadcast must carry the
			// default category or none to reach these receivers.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// This will make sure the current time indicator is draw if necessary
		setupSeekBar();
	}

	/**
	 * Runnable that flips the current-time view between visible and invisible; blinkVisible holds
	 * the state for the next run, and BlinkTimer decides when it runs.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible;
	/**
	 * Blinking starts only once the current-time view has been found, and the view starts out
	 * visible.
	 */
	private void startBlink()
	{
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only stops the timer; this method sets no visibility itself.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Asks the cache service to save, then undoes onStart: both services are unbound when bound or
	 * pending, their fields and flags cleared, and the three receivers unregistered, so onStart
	 * can set everything up again. statusView and seekBar are cleared so they are looked up
	 * afresh.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		// Both flags are checked because a bind still waiting for its callback must be unbound
		// too.
		if (playerBound || playerBindPending)
		{
			unbindService(playerConnection);
			playerBound = false;
			playerBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusView = null;
		seekBar = null;
	}

	/**
	 * Looks the bar up only when the cached reference is null.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			// Try hooking it up now.
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Always looks the seek bar up again, then, if the player is bound, sets max, position and
	 * time labels from the live player when it is prepared on this track, else from the cache's
	 * saved position for this episode. It starts the one-second updater while playing, installs a
	 * listener that seeks only on the playing track but always saves a dragged position, and
	 * switches the play and pause buttons.
	 */
	private void setupSeekBar()
	{
		// Sync the seek bar and time labels with the service
		seekBar = findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			int totalDurationValue, currentPosition;

			boolean samePlaylist = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
			boolean isCurrentTrack = samePlaylist && audioService.currentIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrack)
			{
				// Everything is loaded and ready to go
				seekBar.setMax(audioService.getDuration());
				currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				totalDurationValue = audioService.getDuration();
				if (totalDurationValue > 0)
					setTotalTime(TimeFormatter.formatMillis(totalDurationValue));
				else
					setTotalTime("0:00");
				// Each call posts another updater run; progressUpdater then reposts itself every
				// 1000 ms while the service plays.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// Show the saved position of this item
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null)
				{
					currentPosition = audioCacheService.getProgress(item.url);
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without a cache or an item the bar goes to 0 but the time label is left
					// unchanged.
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user act here; setProgress calls from this class arrive
					// with fromUser false and are ignored.
					if (fromUser && audioService != null)
					{
						boolean samePlaylist = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
						boolean isCurrentTrack = samePlaylist && audioService.currentIndex == trackIndex;
						if (isCurrentTrack)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			// Play mode only when the service is playing and this episode is its current track.
			updateControls(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Looks the total-time view up once and skips the update if it is absent.
	 */
	private void setTotalTime(String duration)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(duration);
	}

	/**
	 * The same view is what the blink timer shows and hides.
	 */
	private void setCurrentTime(String duration)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(duration);
	}

	/**
	 * Puts the bar and the current-time label back to zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its display text.
	 */
	private void setStatusText(CacheStatus status)
	{
		if (statusView == null)
			statusView = findViewById(R.id.status_text);
		if (statusView != null)
		{
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
				statusView.setText("");
			else
				statusView.setText(status.getDisplayText(this));
		}
	}

	/**
	 * Shows free text, such as buffering or download progress, in the status view.
	 */
	private void setStatusMessage(String status)
	{
		if (statusView == null)
			statusView = findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(status);
	}

	/**
	 * The progress update handler for the seekbar
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Updates the bar only while the service is on this track, and stops rescheduling once
			// playback is paused or stopped, or once onStop has cleared seekBar or audioService.
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isSamePlaylist = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
				boolean isCurrentTrack = isSamePlaylist && (audioService.currentIndex == trackIndex);
				if (isCurrentTrack)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Only a positive saved position is shown; 0 or no saved progress leaves the bar as it was.
	 */
	private void restoreProgress(String filePath)
	{
		if (audioCacheService != null)
		{
			int savedPosition = audioCacheService.getProgress(filePath);
			if (savedPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatMillis(savedPosition));
				}
			}
		}
	}

	/**
	 * Falls back to 0 when no seek bar is found.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Looks the progress bar up once and hides it if present.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Set the play/pause states on the controls
	 *
	 * @param playMode
	 *            true if we're in play mode
	 */
	private void updateControls(boolean playMode)
	{
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// The whole buttons area acts as a toggle: pause while playing, play otherwise.
		if (buttonsView != null)
			buttonsView.setOnClickListener(playMode ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playMode ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playMode ? View.VISIBLE : View.GONE);
	}

	// Brings controls, blinking and status text in line with the service's state
	private void updatePlaybackState()
	{
		// Does nothing while the player service is unbound; loadItem relies on this to leave the
		// controls alone until the connection arrives.
		if (audioService != null)
		{
			updateControls(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			CacheStatus status;
			if (state == PlaybackState.Playing)
			{
				setupSeekBar();
				startBlink();
				status = getStatusFor(getCurrentFile(), CacheStatus.PLAYING);
			}
			else if (state == PlaybackState.Paused)
			{
				stopBlink();
				status = CacheStatus.PAUSED;
			}
			else if (state == PlaybackState.Stopped)
			{
				resetProgress();
				startBlink();
				status = getStatusFor(getCurrentFile(), CacheStatus.STOPPED);
			}
			else
			{
				if (state == PlaybackState.Preparing)
				{
					startBlink();
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(trackIndex);
						if ((currentItem != null) && currentItem.isRemote() && ((audioCacheService == null) || !audioCacheService.isDownloaded(currentItem.url)))
							setStatusMessage(getString(R.string.buffering));
					}
				}
				// Preparing and any other state return early, so the status keeps its previous
				// text or the buffering message.
				return;
			}
			setStatusText(status);
		}
	}

	/**
	 * Changes the goto item only when its visibility would change, then invalidates the menu so
	 * onPrepareOptionsMenu runs. It compares trackIndex with the playlist's current index, not the
	 * service's.
	 */
	private void updateGotoItem()
	{
		if (gotoItem != null)
		{
			boolean currentVisibility = gotoItem.isVisible();
			boolean makeVisible = (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack());
			if (currentVisibility != makeVisible)
			{
				gotoItem.setVisible(makeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Brings the download, cancel and delete items up to date without waiting for the menu to be
	 * prepared, invalidating the menu only when an item actually changed. Without a cache or a
	 * playlist all three are hidden. Here cancel shows only while DOWNLOADING, and the
	 * downloadEnabled flag is not checked.
	 */
	private void updateCacheMenu()
	{
		if (audioCacheService == null || playlist == null)
		{
			boolean changed = false;
			if ((downloadItem != null) && (downloadItem.isVisible()))
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible()))
			{
				deleteItem.setVisible(false);
				changed = true;
			}
			if (changed)
				supportInvalidateOptionsMenu();
		}
		else
		{
			boolean changed = false;
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean canDownload = (currentItem != null) && (currentItem.isRemote() && !audioCacheService.isDownloaded(currentFile));
			if (downloadItem != null)
			{
				boolean currentVisibility = downloadItem.isVisible();
				boolean makeVisible = canDownload && canStartDownload(currentFile);
				if (currentVisibility != makeVisible)
				{
					downloadItem.setVisible(makeVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean currentVisibility = cancelDownloadItem.isVisible();
				boolean makeVisible = canDownload && isDownloading(currentFile);
				if (currentVisibility != makeVisible)
				{
					cancelDownloadItem.setVisible(makeVisible);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				boolean currentVisibility = deleteItem.isVisible();
				boolean makeVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
				if (currentVisibility != makeVisible)
				{
					deleteItem.setVisible(makeVisible);
					changed = true;
				}
			}
			if (changed)
				supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Saves trackIndex under the key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		//Save the currently loaded track position
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Extra things to do after the ad loads
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the ad into the same container used in onCreate.
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes the "material" key to the shared checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The same array onCreate searched to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout that holds the music_controls stub and the views looked up
		// throughout this class.
		setContentView(R.layout.audio_episode_main);
	}
}
