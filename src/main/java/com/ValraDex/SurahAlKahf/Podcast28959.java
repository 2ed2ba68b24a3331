/*
 * Shows one podcast playlist in a RecyclerView and drives playback, download caching, sharing and
 * ringtone setting for its tracks. The playlist is either built here from resource arrays or, when
 * expandable, loaded or expanded by Podcast28959_PlaylistManager. The manager's results arrive as
 * local broadcasts that replace the playlist field, hand it to the audio service and rebuild the
 * adapter. onStart binds AudioService and AudioCacheService and registers four local receivers;
 * onStop saves the playlist, cancels the cache sync, unbinds both services and unregisters the
 * receivers, so the cache service field and the receivers are set only between those two calls.
 * CacheSyncTask reconciles each item's cache status with the files on disk and the service's
 * playback state, and list redraws follow its result and the incoming broadcasts.
 */
package com.ValraDex.SurahAlKahf;

import android.Manifest;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Receives row clicks and context-menu requests from PlaylistAdapter, which setupAdapter builds
 * with this activity as both listeners. Context-menu entries carry the row position as their item
 * id and the action as their group id.
 */
public class Podcast28959 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the binder in onServiceConnected and kept until onDestroy. Most playback paths
	 * check it for null, because a user action can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * The Bound flag is set on connection and the Binding flag before bindService is called.
	 * onStart binds only while both are false, and onStop unbinds when either is true, so a bind
	 * still in flight is also released.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service, used the same way by onStart and onStop.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * Holds only the most recently started sync. Starting a new one overwrites the reference, and
	 * onStop cancels whichever task it holds at that moment.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The list on screen. It can be replaced by the service's own instance when both describe the
	 * same list, by a list built from resources in onCreate, or by the manager's list on load or
	 * expand broadcasts.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress records that refresh progress was asked for before the refresh menu item
	 * existed, so onCreateOptionsMenu can show it later. needRefreshAction decides whether the
	 * refresh item stays in the menu at all. Both survive recreation through the saved state.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once the service connects or the adapter is set up; each of
	 * those paths clears it after its first use.
	 */
	private boolean playFirstOnLoad;
	/**
	 * Set when the framework retains a non-configuration instance, which happens while the
	 * activity is recreated for a configuration change, and cleared again in onPause.
	 */
	private boolean configurationChanging;
	/**
	 * Static, so shared by every instance of this screen; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set in onCreate; every receiver in this class is registered and unregistered through it, so
	 * they see only in-process broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Static, so shared by every instance of this screen; it gates the download entries of the row
	 * context menu.
	 */
	private static boolean showDownloadOptions;

	/**
	 * Overwritten from the user's preference at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means no autoplay. It is cleared after
	 * the first attempt, whether or not playback was started.
	 */
	private int autoPlayTrack = -1;

	/**
	 * State of the track info dialog (id 2). These fields are what the dialog displays and what
	 * onSaveInstanceState persists, so the dialog can be rebuilt with the same text and scroll
	 * offset after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrackItem is the item whose info is being fetched while the progress dialog (id 3) is
	 * up. metadataTask is the running fetch, cancelled by that dialog's cancel listener and in
	 * onDestroy.
	 */
	AudioItem pendingTrackItem;
	MetadataTask metadataTask;
	/**
	 * URL of the last live stream whose metadata query returned null. isNotLastBad7Html compares
	 * against it, so that stream shows empty metadata at once instead of being queried again. It
	 * is saved and restored with the instance state.
	 */
	volatile String lastBad7Html;

	/**
	 * pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a
	 * ringtone request across permission dialogs and the system settings screen; -1 in either
	 * means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in the context menu and
	 * the matching handlers in onContextItemSelected. showShareAction decides whether the toolbar
	 * share action is kept.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	private boolean showShareAction = false;
	/**
	 * Visibility phase of the elapsed-time view, flipped on each blink tick.
	 */
	private boolean blinkOn = false;
	/**
	 * One Toast is reused, so quick repeated repeat-mode taps replace the message instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	private int initialX = -0x20000001;
	private int initialY = -0x20000001;
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted to it may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means not yet resolved; onCreate fills it from the theme's accent colour.
	 */
	int themeColor = -1;
	/**
	 * Display rotation captured in onCreate; it stays -1 if no display was available.
	 */
	private int rotation = -1;
	private int toolbarSwatch;

	/**
	 * If the service has no playlist on connect, it receives this one. If it already holds the
	 * same list, this activity adopts the service's instance so both share one current index and
	 * state. A different list keeps playing untouched. A cache sync then starts, and any pending
	 * autoplay runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service reference comes from the binder; the null check below also covers a null
			// result.
			ServiceBinder b = (ServiceBinder) service;
			audioService = (AudioService) b.service.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioplaylist = audioService.getPlaylist();
				if (audioplaylist == null || audioplaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 matches the PLAYER_TYPE extra this class puts on every service
					// intent.
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else {
					// The field is replaced with the service's instance and the adapter is pointed
					// at it. Index and playback-state changes made by the service then show in
					// this list directly.
					if (playlist.isSameAs(audioplaylist)) {
						playlist = audioplaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioplaylist);
						}
					}
				}
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.execute();

				// An explicit AutoPlayTrack index wins over playFirstOnLoad. Both are cleared, so
				// the play request runs once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
			// Rebuilds the options menu, since the visibility of go-to-current-track depends on
			// the service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here; the audioService field stays set until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared cache file and this screen's own file
	 * is merged in. The service's player may use the cache if it is playing this list, the adapter
	 * gets the cache so rows can show download state, and a sync starts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder b = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) b.service.get();
			audioCacheBound = true;
			// The same pair of calls is repeated in onStart when the service is already bound. The
			// LOADED broadcast handler reacts to either of these two file names.
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.mergeFile("Podcast28959_cache.dat");

			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCache(audioCacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			// On disconnect the adapter loses its cache reference, so rows no longer read cache
			// state.
			cacheApi = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCache(null);
			}
		}
	};

	/**
	 * Toggles the elapsed-time view between visible and invisible each time the timer fires;
	 * blinkOn flips after each call.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time text; a position of -1 means none
	 * is known and shows 0:00. The runnable reposts itself one second later only while the service
	 * is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * Callers pass distinct request codes. The platform treats pending intents whose intents
	 * differ only in extras as the same one, and with flags 0 it returns the existing one
	 * unchanged, so a reused code would give every caller the first track's extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
	 * playlist id when a playlist is given, the manager's prefix and the title only when
	 * non-empty. It also carries a PendingIntent for the manager's load intent on this screen's
	 * playlist file, created with a fresh request code.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent playIntent = new Intent("com.ValraDex.SurahAlKahf.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.ValraDex.SurahAlKahf.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYLIST_MANAGER_PREFIX", Podcast28959_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.ValraDex.SurahAlKahf.extra.TITLE", title);
		}
		Intent loadIntent = Podcast28959_PlaylistManager.createLoadIntent(context, "Podcast28959_playlist.json");
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return playIntent;
	}

	/**
	 * Builds share text of the form title (artist, album, date) URL inside the listening_to
	 * string. Parts are joined with commas, and the parentheses appear only when at least one of
	 * artist, album or date exists. Example: title Ep 1, no artist, album Talks and a date give Ep
	 * 1 (Talks, date) followed by a space and the URL. Without a title only the URL is used; with
	 * neither, the string is formatted with empty text.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.pubDate;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += itemArtist;
						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							Date yearDate = DateParser.parse(itemYear);
							// pubDate is parsed and formatted as an abbreviated date with no time,
							// in the device's locale.
							itemTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						itemTitle += itemAlbum;
						if (hasYear) {
							Date yearDate = DateParser.parse(itemYear);
							itemTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date yearDate = DateParser.parse(itemYear);
						itemTitle += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					itemTitle += ")";
				}
				if (itemTitle.length() > 0) {
					itemTitle += " ";
				}
				text = itemTitle + item.url;
			} else {
				String itemUrl = item.url;
				if (itemUrl != null && itemUrl.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Reacts to AudioService broadcasts only while the service is playing this screen's playlist.
	 * Broadcasts about any other list are dropped before the action is checked.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ValraDex.SurahAlKahf.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ValraDex.SurahAlKahf.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Falls back to 0 when the broadcast carries no position.
					int position = intent.getIntExtra("com.ValraDex.SurahAlKahf.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatMillis(position));
				}
			} else if ("com.ValraDex.SurahAlKahf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.ValraDex.SurahAlKahf.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ValraDex.SurahAlKahf.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the status line and is kept in statusText,
				// so it survives recreation.
				String errorText = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setStatusText(errorText);
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts. A status change redraws the rows, and a deletion shows
	 * a toast only for URLs in this playlist. An error with non-empty text also shows a toast. A
	 * LOADED broadcast for one of this screen's two cache files starts a new sync and redraws.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.ValraDex.SurahAlKahf.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOf(fromUri);
				}
			} else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					if (playlist.indexOf(fromUri) != -1) {
						Toast.makeText(Podcast28959.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
				// Loads of any other cache file are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28959_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.ValraDex.SurahAlKahf.AudioCache.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.ERROR_MESSAGE");
				if (errorText != null && errorText.length() > 0) {
					Toast.makeText(Podcast28959.this, errorText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Runs off the main thread and walks the playlist once, stopping early when cancelled. It
	 * returns true when any cache entry changed, and onPostExecute then redraws the list. With an
	 * audio service bound, it also starts queued downloads and mirrors playback state into cache
	 * statuses. Without one, only the file checks run.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		// The task keeps the cache service it was started with: onStop sets the activity's field
		// to null while the task may still be running.
		private final AudioCacheService audioCacheService = Podcast28959.this.audioCacheService;

		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean listChanged = false;
			if (playlist != null && audioCacheService != null) {
				boolean networkAvailable = ConnectivityChecker.isAvailable();
				if (audioService != null) {
					boolean thisIsPlayingList = playlist.isSameAs(audioService.getPlaylist());
					// When this list is not the one playing, isCurrent is only read together with
					// thisIsPlayingList, so the placeholder item never selects a track.
					AudioItem currentItem = thisIsPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.completed) {
									// A cached entry stays cached only while its file exists at its
									// cache path; otherwise its cached flag is cleared.
									if (!isCachedFileAvailable(url)) {
										audioCacheService.setCompleted(url, false);
										listChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (isCachedFileAvailable(url)) {
										audioCacheService.setCompleted(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									listChanged = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items are started only while the network is usable,
								// and never for live streams or items that cannot be
								// downloaded.
								if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										audioCacheService.downloadIfNeeded(item.url, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if (!thisIsPlayingList || !isCurrent) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										listChanged = true;
									}
								}
							}
							// The current track's status follows the service even without a cache
							// entry. Streaming playback gives STREAMING, other playback gives
							// PLAYING and paused gives PAUSED; any other state leaves the status
							// alone.
							if (thisIsPlayingList && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									listChanged = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.completed) {
									if (!isCachedFileAvailable(url)) {
										audioCacheService.setCompleted(url, false);
										listChanged = true;
									}
								} else
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (isCachedFileAvailable(url)) {
										audioCacheService.setCompleted(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									listChanged = true;
								}
							}
						}
					}
				}
			}
			return listChanged;
		}

		/**
		 * The list is redrawn only when something changed and the task was not cancelled, so a
		 * task cancelled in onStop does not touch the views.
		 */
		protected void onPostExecute(Boolean result) {
			boolean listChanged = result.booleanValue();
			if (!isCancelled()) {
				if (listChanged) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		protected void onCancelled() {
		}
	}

	/**
	 * Reads the cache service field once, so the null check and getFilePath use the same
	 * reference. Returns false for a null or empty name or when no service is bound; otherwise,
	 * whether the file at the cache path exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		AudioCacheService cache = audioCacheService;
		return cache != null && fileName != null && fileName.length() > 0
				&& new File(cache.getFilePath(fileName)).exists();
	}

	/**
	 * Restores saved dialog and refresh state, reads the AutoPlayTrack extra, then picks where the
	 * playlist comes from. If the manager is already loading or expanding, nothing is requested
	 * and the list arrives by broadcast. An expandable playlist is requested from its saved file.
	 * Any other playlist is built here from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast28959_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// An already resolved colour is kept, so the theme is only read the first time.
		if (themeColor == -1) {
			themeColor = ThemeColors.getAccentColor(this);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status line is shown again at once.
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		playFirstOnLoad = false;
		if (!Podcast28959_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28959_track_types, R.array.Podcast28959_track_files);
			if (this.playlistExpandable) {
				needRefreshAction = true;
				// The file is loaded with a one-day maximum age (86,400,000 ms) on a normal start,
				// and with 0 when the track info dialog is shown or being restored.
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable playlist needs no manager. Its tracks come straight from the
				// four resource arrays, with repeat off and the episode activity as the item
				// screen.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast28959/podcast_playlist_2";
				builder.addTracks(this, R.array.Podcast28959_track_files, R.array.Podcast28959_track_titles,
						R.array.Podcast28959_track_descriptions, R.array.Podcast28959_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemActivityClassName = "com.ValraDex.SurahAlKahf.Podcast28959_Episode";
				this.playlist = builder.build();
				setupAdapter();
			}
		} else {
			// On a fresh start the expandable flag is computed here; after recreation the saved
			// value is kept. Refresh progress is shown only while an expansion, not a plain load,
			// is running.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28959_track_types, R.array.Podcast28959_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast28959_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reads the player type preference, binds the audio service, starts and binds the cache
	 * service, and registers the four local receivers. Each receiver is created only when its
	 * field is null, and onStop unregisters and nulls them, so repeated starts never register one
	 * twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.ValraDex.SurahAlKahf.audio.action.START", null, Podcast28959.this, AudioService.class);
			serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it running after onStop unbinds,
			// until it is stopped.
			startService(intent);
			// BIND_IMPORTANT asks the system to rank the service as important as this client while
			// it is in the foreground.
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else {
			// When already bound, the shared cache file is selected again and this screen's file
			// merged again, as the connection callback does on first bind.
			if (audioCacheBound && audioCacheService != null) {
				audioCacheService.setCurrent("audio_cache.dat");
				audioCacheService.mergeFile("Podcast28959_cache.dat");
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DOWNLOADED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.STATUS_CHANGE");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.DELETED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.LOADED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.CANCELLED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.AudioCache.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, statusFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.ValraDex.SurahAlKahf.broadcast.STATE_CHANGED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.broadcast.POSITION_CHANGED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.broadcast.TRACK_CHANGED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.ValraDex.SurahAlKahf.SetRingtoneService.RINGTONE_SET");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.SetRingtoneService.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, statusFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusFilter.addAction("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, statusFilter);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarCanvasColor, int toolbarTextColor) {
		// -1 means no colour, and the previous swatch is kept.
		if (toolbarCanvasColor != -1) {
			this.toolbarSwatch = toolbarCanvasColor;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable playlists check the manager's saved status on return. EXPANDED starts a new
	 * expansion, and SAVED reloads the file with a one-day maximum age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Podcast28959_PlaylistManager.readStatus(Podcast28959.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onPause() {
		// The scroll position is saved on every pause and restored in setupAdapter.
		super.onPause();
		saveScrollPosition();
		configurationChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys written here are read back in onCreate; refreshInProgress is stored under
		// StartProgressWhenActionReady. The dialog scroll offset is taken from the live scroll
		// view only while the info dialog is showing. Otherwise no offset is stored, and onCreate
		// falls back to 0.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Teardown order matters. The playlist is saved first, then the sync is cancelled and the
	 * audio service unbound. The adapter drops the cache, and the cache save is requested while
	 * the service reference is still held. Only then is the cache service unbound and its field
	 * nulled, followed by the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is itself saving or expanding; expansions here are
		// started with SAVE_AFTER_EXPANDING set.
		if (playlistExpandable && !Podcast28959_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setAudioCache(null);
		}

		// Called before the field is nulled below, so the save request receives the bound service.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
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

		// The title view reference is dropped, so setStatusText looks it up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it, and closing it by OK or cancel clears
	 * showingTrackInfo. Dialog 3 is the indeterminate progress shown while metadata is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				// progress dialog while track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, drops the pending item and
				// removes the dialog so it is created afresh next time. Nothing happens when no
				// fetch is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the track info fields. Each of the artist, album, year, stream and
	 * description sections shows its text when the field is non-empty; otherwise the text, heading
	 * and divider are hidden. Dialog 3 starts the fetch for pendingTrackItem, and each fetch path
	 * ends by posting removeDialog(3) and showDialog(2) to the handler.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out; an earlier scrollTo would be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams query Shoutcast metadata unless this URL's page was once not the
				// server's line and is held in lastBad7Html. In that case empty metadata is shown at once.
				if (item.trackType.isLiveStream()) {
					if (isNotLastBad7Html(item.url)) {
						pendingTrackItem = item;
						ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastMetadata metadata) {
								// A null result records this URL, so the next info request for it
								// skips the query.
								if (metadata == null) {
									lastBad7Html = item.url;
								}
								showTrackInfo(item, metadata);
							}
						};
						// Live stream metadata is queried from the stream URL; the switch to the
						// info dialog happens in showTrackInfo.
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, ShoutcastMetadata.empty());
					return;
				}
				pendingTrackItem = item;
				// Fetched metadata is applied after setTrackInfo has reset the fields from the
				// item. An empty title keeps the item's title, while album, artist and year are
				// taken as returned, even when null.
				MetadataTask.Listener listener = new MetadataTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setTrackInfo(item, null);
									if (title != null && title.length() > 0) {
										trackInfoTitle = title;
									}
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					metadataTask = assetTask;
					try {
						String url = item.url;
						String audioFolder = playlist.audioFolder;
						// Assets live under the playlist's audio folder when one is set. Example:
						// folder audio and URL ep1.mp3 open audio/ep1.mp3; with an empty folder,
						// ep1.mp3 is opened.
						String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are read from their URL.
				UrlMetadataTask urlTask = new UrlMetadataTask(listener);
				metadataTask = urlTask;
				urlTask.execute(new String[]{item.url});
				return;
			}
			// With no pending item there is nothing to fetch, so only the progress dialog is
			// removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Clears the fetch state and posts the switch from the progress dialog to the info dialog to
	 * the handler, so it runs on the main thread from whichever thread the listener was called.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad7Html(item.url);
				}
			});
		}
	}

	/**
	 * Resets the info fields from the item. For non-empty metadata it also adds the current song
	 * to the title and builds a five-line status block. Example: item Radio X with song Song Y
	 * gives a title of Radio X, a blank line, then Song Y. Artist, album and year are reset to
	 * empty in both branches, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		String shoutcastText;
		// Compared by identity, so only the very object returned by empty() counts as no metadata.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// A non-zero serverStatus reads as online and zero as offline; the listener counts and
			// bitrate follow on their own lines.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The share action stays, as an always-visible toolbar icon, only when showShareAction is set.
	 * The refresh item stays only when needRefreshAction is set, and its reference is kept so
	 * showRefreshProgress can expand it. Progress requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible only while the service is playing this list and the list
		// has a current index.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean thisIsPlayingList = playlist.isSameAs(audioService.getPlaylist());
				int playingPos = playlist.getCurrentIndex();
				if (thisIsPlayingList && playingPos != -1) {
					enabled = true;
				}
			}
			gotoCurrentItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items set result so the base class is skipped; an intent set by a case is
		// started after the switch.
		boolean result = false;
		Intent launchIntent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				boolean launched = false;
				if (playlist != null && audioService != null) {
					boolean thisIsPlayingList = playlist.isSameAs(audioService.getPlaylist());
					int playingPos = playlist.getCurrentIndex();
					// The episode screen is opened at the playing index. The intent carries only
					// the index; the playlist is handed over through the manager's static setter.
					if (thisIsPlayingList && playingPos != -1) {
						// Go to the current now-playing item
						launchIntent = new Intent(Podcast28959.this, Podcast28959_Episode.class);
						// CLEAR_TOP brings an existing episode screen to the front and closes
						// those above it, instead of stacking a second one.
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						launchIntent.putExtra("TRACK_INDEX", playingPos);
						Podcast28959_PlaylistManager.setCurrentPlaylist(playlist);
						launched = true;
					}
				}
				if (!launched) {
					Toast.makeText(Podcast28959.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.preferences:
				launchIntent = new Intent(Podcast28959.this, PodcastPreferences.class);
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list.
				saveScrollPosition();
				expandPlaylist();
				result = true;
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text plus the current URL; the text
				// part is dropped when it equals the no_track string. Without a current service
				// track, it describes this list's current item. With neither, it falls back to the
				// display-name string.
				String subject = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					subject = describeItem(playlist.getCurrentItem());
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, ThemeColors.getDisplayName(Podcast28959.this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(sendIntent);
				result = true;
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.stop:
				// Stop is sent as a service intent, using the action the service names.
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast28959.this, audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;
		}

		if (launchIntent != null) {
			this.startActivity(launchIntent);
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Play hands this playlist to the service and asks it to play the list's current index, or 0
	 * without a list. Previous and next go through the service when it is playing this list.
	 * Otherwise they only move this list's current index and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		Intent serviceIntent = null;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast28959.this, audioService.getClass());
				serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.PLAYER_TYPE", 2);
				startService(serviceIntent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getPauseAction(), null, Podcast28959.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null, Podcast28959.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				serviceIntent = new Intent(audioService.getPreviousAction(), null, Podcast28959.this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				serviceIntent = new Intent(audioService.getNextAction(), null, Podcast28959.this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String toastText = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// naming the new mode; without a playlist it starts from OFF.
			Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentMode) {
				case OFF:
					currentMode = Playlist.RepeatMode.ONE_TRACK;
					String toastText = getString(R.string.repeating_current_song);
					setRepeatMode(currentMode, toastText);
					break;
				case ONE_TRACK:
					currentMode = Playlist.RepeatMode.ALL_TRACKS;
					toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(currentMode, toastText);
					break;
				case ALL_TRACKS:
					currentMode = Playlist.RepeatMode.OFF;
					toastText = getString(R.string.repeat_is_off);
					setRepeatMode(currentMode, toastText);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and this list, then stores its name under REPEAT_MODE in a
	 * shared preferences file; commit writes synchronously. The toast is reused, so only the
	 * latest mode is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = this.getSharedPreferences("com.ValraDex.SurahAlKahf.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Builds the row menu. Each entry's item id is the row position and its group id is the
	 * action: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause,
	 * 17 stop, 18 rewind, 19 delete, 4 share. Apart from share, nothing is added while the cache
	 * service is unbound.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			// isCurrent is true only when audioService is non-null, because thisIsPlayingList
			// requires it; the audioService calls guarded by isCurrent below depend on this.
			boolean thisIsPlayingList = audioService != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isCurrent = thisIsPlayingList && playlist.isCurrentIndex(position);
			// Remote items not yet downloaded get download and stream entries; local or already
			// downloaded items get plain playback entries.
			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.url)) {
				if (showDownloadOptions) {
					boolean canDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing. Example: a STREAMING item can still be
						// downloaded, but download-and-play is hidden.
						canDownload = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
					}
					if (canDownload) {
						if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				boolean showCancelDownload = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
					showCancelDownload = status == CacheItem.CacheStatus.DOWNLOADING;
				}
				if (showCancelDownload) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				boolean showStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
					// Stream is offered only when the item is not already streaming, downloading,
					// downloaded or playing.
					showStream = status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
				}
				if (showStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				if (isCurrent && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				// Stop needs the current item to be playing or paused, and rewind then appears
				// only past position 0. For any other row, rewind appears when its saved progress
				// is above 0.
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.url) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// This branch reads the state stored on the playlist rather than asking the
				// service. Play is offered unless this row is current and Playing.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrent) {
					if (playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.url) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for downloaded items.
				if (item != null && audioCacheService.isDownloaded(item.url)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (canShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the row position, and -1 goes to the base class. Group 6 opens the progress
	 * dialog, whose prepare step starts the track info fetch.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		String subject = "";
		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					pendingTrackItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 15:
			case 14:
				// Play or stream
				playTrack(position);
				break;

			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
						Intent serviceIntent = null;
						// The play intent gets a fresh request code, so it is not merged with
						// other pending play intents. With the cache bound, the download starts
						// directly. Otherwise the same request goes to the cache service as a
						// DOWNLOAD intent with the autoplay extras.
						int requestCode = RequestCodes.next();
						PendingIntent onSuccessIntent = createPlayPendingIntent(Podcast28959.this, playlist, position, item.title, requestCode);
						if (onSuccessIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.url, false, true, onSuccessIntent);
							} else {
								serviceIntent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.DOWNLOAD", null, Podcast28959.this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", item.url);
								serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY_INTENT", onSuccessIntent);
								startService(serviceIntent);
							}
						} else {
							Toast.makeText(Podcast28959.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
						Intent serviceIntent = null;
						// Without a bound cache service the download is requested by intent; with
						// one, downloadIfNeeded is called directly.
						if (audioCacheService == null) {
							serviceIntent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.DOWNLOAD", null, Podcast28959.this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", item.url);
							serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.AUTOPLAY", false);
							startService(serviceIntent);
						} else {
							audioCacheService.downloadIfNeeded(item.url, false);
						}
					}
				}
				break;

			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				break;

			case 17:
				// Stop
				if (audioService != null) {
					if (playlist != null) {
						boolean thisIsPlayingList = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrent = thisIsPlayingList && playlist.isCurrentIndex(position);
						// Stop and pause act only on the row that is the service's current track
						// in this list; other rows are ignored.
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast28959.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;

			case 18:
				// Rewind
				if (audioService != null) {
					if (playlist != null) {
						boolean changed = false;
						boolean thisIsPlayingList = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrent = thisIsPlayingList && playlist.isCurrentIndex(position);
						// The current track is rewound in the player and its saved progress
						// cleared. Any other row only has its saved progress cleared, which needs
						// the cache service. The list is redrawn only when something changed.
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrl(position), 0);
							}
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrl(position), 0);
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
				}
				break;

			case 16:
				// Pause
				if (audioService != null) {
					if (playlist != null) {
						Intent serviceIntent = null;
						boolean thisIsPlayingList = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrent = thisIsPlayingList && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							serviceIntent = new Intent(audioService.getPauseAction(), null, Podcast28959.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;

			case 19:
				// Delete
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						Intent serviceIntent = null;
						// Without a bound cache service, deletion is requested with a DELETE
						// intent carrying the URL.
						if (audioCacheService == null) {
							serviceIntent = new Intent("com.ValraDex.SurahAlKahf.AudioCache.action.DELETE", null, Podcast28959.this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", item.url);
							startService(serviceIntent);
						} else {
							audioCacheService.deleteDownload(item.url);
						}
					}
				}
				break;

			case 2:
				// Set as notification sound
				if (canSetNotification) {
					// Write-settings permission is checked first; setRingtoneWithPermission then
					// checks storage permission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 1:
				// Set as ringtone
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 3:
				// Set as alarm sound
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				// Share
				if (canShare) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							subject = describeItem(item);
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, ThemeColors.getDisplayName(Podcast28959.this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(Podcast28959.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Podcast28959.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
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
	 * True only when the service is bound and its playlist isSameAs this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Marks the index current first, so the adapter and service see the selection. When the
	 * adapter has an item there and the service is bound, it hands over the playlist and sends a
	 * PLAY intent. Saved cache progress of 0 or more is sent as SEEK_TO, so playback resumes where
	 * it stopped; a negative value sends none.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast28959.this, audioService.getClass());
			serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int resumeTime = audioCacheService.getProgress(item.url);
				if (resumeTime >= 0) {
					serviceIntent.putExtra("com.ValraDex.SurahAlKahf.extra.SEEK_TO", resumeTime);
				}
			}
			startService(serviceIntent);
			trackTitleView = null;
			// If the bound flag is false, the same intent binds again, and onServiceConnected
			// completes the wiring.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Runtime write-settings permission exists only from API 23 (M); older versions report true.
	 */
	private boolean canWriteSettings() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Stores the request, then checks storage permission. Without it, the permission is requested
	 * using rtype as the request code, after a rationale dialog when the platform asks for one,
	 * and onRequestPermissionsResult finishes the job. With permission, the type is mapped and set
	 * now, and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(int rtype, int position) {
		this.pendingRingtoneType = rtype;
		this.pendingTrackIndex = position;
		final String permissionDescription = getString(R.string.file_save_permission_request);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(permissionDescription,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pending type, which equals rtype here.
										ActivityCompat.requestPermissions(Podcast28959.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rtype);
			}
		} else {
			// request codes 1, 2 and 3 map to the ringtone, notification and alarm types
			switch (rtype) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String description, final DialogInterface.OnClickListener positiveListener,
									  final DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and cancel; it tells them apart by the button it is given.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(description).setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Stores the request and asks before opening the system write-settings screen for this package
	 * with request code 50. onActivityResult resumes from there. Declining or cancelling clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int rtype, int position) {
		this.pendingRingtoneType = rtype;
		this.pendingTrackIndex = position;
		final String permissionDescription = getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionDescription,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ValraDex.SurahAlKahf"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Back from the write-settings screen, a granted permission resumes the stored request,
		// which goes on to the storage check; otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Codes 1, 2 and 3 are the rtype values and map to the ringtone, notification and alarm
		// types. A denial sets nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, granted or not.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * False for a null URL, so a null URL never starts a metadata query.
	 */
	private boolean isNotLastBad7Html(String url) {
		return url != null && !url.equals(lastBad7Html);
	}

	private void setRingtone(int position, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone for the ringtone type.
		if (!isExternalStorageMounted()) {
			String typeName = ringtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				if (item.trackType.isLiveStream()) {
					String typeName = ringtoneTypeName(ringtoneType);
					String message = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else {
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// With all checks passed, the work goes to SetRingtoneService with the
						// item, the audio folder and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ValraDex.SurahAlKahf.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ValraDex.SurahAlKahf.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.ValraDex.SurahAlKahf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int ringtoneType) {
		int descId = R.string.ringtone;
		// Only the ringtone, notification and alarm types are accepted and anything else throws, so
		// request codes must be mapped before calling.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				descId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				descId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				descId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(descId);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Fixed labels reported for analytics: the type Podcast and this screen's title.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28959_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
	 * repeat off and the current shuffle mode, pass it to the service, rebuild the adapter and
	 * refresh the menu. LOADED then saves it, and EXPANDED hides the refresh progress. NOT_LOADED
	 * starts an expansion, and an ERROR with status ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the list
				// shown until now; a service with no playlist counts as playing this list.
				boolean wasPlayingThisList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast28959_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					setupAdapter();
					savePlaylist();

					if (wasPlayingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist file that could not be loaded is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();
			} else if ("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast28959_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					setupAdapter();

					if (wasPlayingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same list.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// A service holding a list that neither isEqualTo the playlist field nor isSameAs the new
		// list is left untouched. For the same list, the service's index is kept if it still
		// points at the service's current item. Otherwise that item is looked up in the new list,
		// first as an item and then by URL. Example: index -1 with the current item's URL at
		// position 5 makes 5 current. The playback state is then copied, and the new list goes to
		// the service.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = current.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentIndex = newPlaylist.indexOf(currentAudioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentAudioItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's name and modes. It then asks
	 * the manager to expand the four resource arrays into it and save the result to the playlist
	 * file. Refresh progress shows until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast28959_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.name = "Podcast28959/podcast_playlist_2";
		b.source = Playlist.PlaylistSource.MANUAL;
		b.shuffleMode = currentShuffleMode();
		b.repeatMode = Playlist.RepeatMode.OFF;
		b.itemActivityClassName = "com.ValraDex.SurahAlKahf.Podcast28959_Episode";

		Podcast28959_PlaylistManager.setCurrentPlaylist(b.build());
		playlistIntent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast28959_track_files);
		playlistIntent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast28959_track_titles);
		playlistIntent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast28959_track_descriptions);
		playlistIntent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast28959_track_types);
		playlistIntent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILENAME", "Podcast28959_playlist.json");
		playlistIntent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use; otherwise swaps in the current playlist and cache. The
	 * scroll position is then restored. A pending autoplay runs only when the service is stopped,
	 * or paused on another list, so it does not interrupt playback already under way; the request
	 * is cleared either way.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setAudioCache(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean thisIsPlayingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisIsPlayingList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstOnLoad = false;
			} else if (playFirstOnLoad) {
				boolean thisIsPlayingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisIsPlayingList)) {
					playTrack(0);
				}
				playFirstOnLoad = false;
			}
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveScrollPosition, read from this activity's own preferences; 0
	 * when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible. It also stores the
	 * playlist's playback-state name and current index; commit writes synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Negative positions are ignored. The playlist is handed to the manager before the episode
	 * screen opens, and the launch goes through the interstitial ad call, which receives the
	 * launcher.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent launchIntent = new Intent(Podcast28959.this, Podcast28959_Episode.class);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.putExtra("TRACK_INDEX", position);
		Podcast28959_PlaylistManager.setCurrentPlaylist(playlist);
		ActivityLauncher launcher = new ActivityLauncher(this, launchIntent);
		AdManager.showInterstitial(this, launcher);
	}

	/**
	 * Asks the manager to load the saved playlist file with the caller's maximum age; the receiver
	 * handles the LOADED and NOT_LOADED outcomes.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs) {
		Intent playlistIntent = new Intent("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.action.LOAD", null,
				Podcast28959.this, Podcast28959_PlaylistManager.class);
		playlistIntent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILENAME", "Podcast28959_playlist.json");
		playlistIntent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(playlistIntent);
	}

	/**
	 * A missing telephony manager counts as having a phone. Otherwise PHONE_TYPE_NONE means no
	 * phone, which in setRingtone blocks only the ringtone type.
	 */
	private boolean hasPhone() {
		boolean result = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The text is kept in statusText so it is saved with the instance state. The title view is
	 * looked up lazily because onStop and playTrack drop the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The time view is looked up on first use and then reused.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * refreshInProgress, so onCreateOptionsMenu shows the progress once the item is created.
	 */
	private void showRefreshProgress() {
		boolean needDelayedUpdate = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			needDelayedUpdate = true;
		}
		refreshInProgress = needDelayedUpdate;
	}

	/**
	 * Collapses the action view if present and clears any deferred progress request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist just before the intent is sent.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.action.SAVE", null,
				Podcast28959.this, Podcast28959_PlaylistManager.class);
		playlistIntent.putExtra("com.ValraDex.SurahAlKahf.PlaylistManager.extra.FILENAME", "Podcast28959_playlist.json");
		Podcast28959_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}
}
