/*
 * Presents a list of audio tracks with play, pause, skip, seek, shuffle and repeat controls. It
 * drives a bound AudioService by sending it start intents, and it reads the service's state back
 * through broadcasts and direct calls. The playlist is either built straight from resource arrays
 * in onCreate or, when it can be expanded, loaded and expanded by the Audio321562_PlaylistManager
 * service; PlaylistManagerReceiver turns that service's broadcasts into the shared playlist field,
 * which the adapter, the service and the controls all read. Shuffle and repeat choices persist in
 * a named SharedPreferences file and are reapplied to every new playlist. A long press offers
 * track info, sharing, and setting a track as ringtone, notification or alarm sound, the last
 * passing through write-settings and storage permission steps. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so the two must
 * stay paired.
 */
package com.tordenor.fifthharmonysong;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener handed to each PlaylistAdapter it creates, so row events arrive in onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio321562 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * -1 marks the app-name string id as not yet looked up; onCreate fills it once, and the share
	 * paths use it for their fallback text.
	 */
	int appNameId = -1;
	/**
	 * Last text passed to setTrackTitleText. It is kept even when the title view is missing, so
	 * onSaveInstanceState can store it and the service receiver can compare it with the no_track
	 * string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Audio321562.CacheUpdateTask cacheUpdateTask;
	/**
	 * -1 in both pending fields means no ringtone request is in progress. Otherwise the request
	 * code 1 to 3 picks the sound type and the index names the playlist row. Both values survive
	 * the trip to the write-settings screen and the permission prompt, and they are reset once the
	 * request is finished or refused.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Inflated once by onCreateDialog for dialog 2 and kept, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The track info fields are filled by ShowTrackInfoRunnable or the helper callbacks, shown by
	 * onPrepareDialog and written to the saved state, so an open info dialog comes back with the
	 * same text and scroll offset after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is written to the saved state, and a non-null value
	 * after a restore makes onCreate load the playlist with no age limit.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Live-stream URL compared by isNewBadHtml; when the pending item's URL equals it, the
	 * metadata fetch is skipped and empty stream info is shown.
	 */
	volatile String lastBadHtml;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
	 * as a bind is requested, so a bind still waiting for its connection is not requested a second
	 * time.
	 */
	private boolean serviceBound;
	private boolean serviceStarted;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean playlistExpandable;
	/**
	 * When set, the next point where both the playlist and the service are known
	 * (refreshPlaylistAdapter or onServiceConnected) may start track 0 and then clears the flag.
	 */
	private boolean pendingExpand;
	private boolean retainingConfig;
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh entry; while it is null,
	 * startRefreshAnimation only records the request in refreshAnimating.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it follows playlistExpandable
	 * and is carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	private boolean blinkVisible;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Icon and text colors for active and inactive controls. They start equal and are replaced by
	 * applyColorTheme with colors from the toolbar theme or the toolbar swatch.
	 */
	private int defaultIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	/**
	 * Built with no Looper argument while the activity is constructed, so the runnables posted to
	 * it run on the main thread, where the dialogs and views they touch live.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;

	/**
	 * Recolors the control bar. With textColor -1, the primary text color of the toolbar theme
	 * becomes the active color, which stays unchanged if no toolbar theme attribute resolves; any
	 * other value is used as given. The inactive color is the theme's secondary text color, with
	 * the active color as its default. Play, pause, skip and the time labels get the active color,
	 * while shuffle and repeat start inactive and are recolored later by their indicator methods.
	 * Every view is looked up and null-checked because the control stub may not have been
	 * inflated.
	 */
	private void applyColorTheme(int textColor) {
		int toolbarThemeId = -1;
		if (textColor == -1) {
			toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				defaultIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			defaultIconColor = textColor;
		}

		inactiveIconColor = defaultIconColor;
		toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
					defaultIconColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultIconColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(defaultIconColor);
		}

		ImageView skipBackIcon = (ImageView) findViewById(R.id.prev);
		if (skipBackIcon != null) {
			skipBackIcon.setColorFilter(defaultIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView skipForwardIcon = (ImageView) findViewById(R.id.next);
		if (skipForwardIcon != null) {
			skipForwardIcon.setColorFilter(defaultIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(defaultIconColor);
		}

	}

	/**
	 * Maps a RingtoneManager type to its label for the toast messages. Any code other than
	 * ringtone, notification or alarm throws IllegalArgumentException, so callers pass only those
	 * three.
	 */
	private String getSoundTypeName(int typeCode) {

		String typeName;
		switch (typeCode) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + typeCode);
		}

		return typeName;

	}

	/**
	 * Builds the share text for one item. With a title, the non-empty artist, album and year
	 * follow in parentheses, separated by commas, and a shareable URI is appended after a space:
	 * title Song, artist A, no album and year 2000 give Song (A, 2000). With no title, the URI
	 * alone is used. The result always goes through the listening_to format string, even when it
	 * is empty or the item is null.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += ", " + album;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Looks the title view up lazily and keeps it. playTrack and onStop set trackTitleView to
	 * null, and updateSeekBar rewrites the title only while it is null, so clearing the field
	 * makes the next seek bar update refresh the title.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Shows the message through one reused Toast whose text is replaced each time; a null or empty
	 * message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Selects row index in the activity's playlist and asks the service to play it. Nothing is
	 * sent when the adapter has no item at index or no service is bound yet. The whole playlist is
	 * handed to the service before the play intent, so the index in the intent refers to that same
	 * list.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.errorCount = 0;
			audioService.setPlayWhenReady(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.tordenor.fifthharmonysong.extra.TRACK_INDEX", index);
			startService(playIntent);
			// cleared so updateSeekBar sets the track title again
			trackTitleView = null;
			// Before the first connection, the play intent doubles as the bind intent. Once bound,
			// the service is queried at once to refresh the seek bar and buttons.
			if (!serviceBound) {
				// don't try to bind service in onStart
				serviceStarted = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Asks the manager service to write the playlist to the JSON file. The playlist goes through
	 * the static setCurrentPlaylist call, not the intent, so that call has to come before
	 * startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.action.SAVE", null, this,
				Audio321562_PlaylistManager.class);
		intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME",
				"Audio321562_playlist.json");
		Audio321562_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Asks the manager service to read the saved playlist file, accepting it only when it is
	 * younger than maxAgeMilliseconds. onCreate and onRestart pass 86400000 (one day), and
	 * onCreate passes 0 while track info is shown or being fetched. The outcome arrives as a
	 * LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.action.LOAD", null, this,
				Audio321562_PlaylistManager.class);
		intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME",
				"Audio321562_playlist.json");
		intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Starts a full rebuild of the playlist from the resource arrays. An empty playlist carrying
	 * the id, the saved shuffle and repeat modes and this activity's class name is published
	 * through setCurrentPlaylist before the start. The resource array ids go in the intent, and
	 * the manager is asked to save the result. The refresh animation runs until an EXPANDED or
	 * ERROR_EXPANDING broadcast, or onStop, stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio321562_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio321562/playlist_803053_702461_321562";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.order = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio321562_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio321562_track_files);
		intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio321562_track_titles);
		intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio321562_track_descriptions);
		intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio321562_track_types);
		intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME",
				"Audio321562_playlist.json");
		intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the row stored under listIndex by savePlaybackState, or to 0 if none was stored.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio321562));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listPosition = prefs.getInt("listIndex", 0);
				if (playlistLayoutManager != null) {
					playlistLayoutManager.scrollToPosition(listPosition);
				}
			}
			// A pending expansion plays track 0 when the service is stopped, or when it is paused
			// on another playlist; a service paused on this playlist is left alone. The flag is
			// cleared only once both the playlist and the service exist.
			if (pendingExpand && playlist != null && audioService != null) {
				boolean autoPlay = false;
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistIsCurrent = playlist.hasSameSource(servicePlaylist);
				if (audioService.isStopped()) {
					autoPlay = true;
				} else if (audioService.isPaused() && !playlistIsCurrent) {
					autoPlay = true;
				}
				if (autoPlay) {
					playTrack(0);
				}
				pendingExpand = false;
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when it is asked for and the
	 * service is playing this activity's playlist, so a service busy with another playlist leaves
	 * the play button shown.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		showPauseButton = showPauseButton && isPlaylistActive();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPauseButton) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPauseButton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active color; SEQUENTIAL and any
	 * other order restore the shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.Order order) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (order) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIcon.setColorFilter(defaultIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies order to the activity's playlist and to the service's. The activity's list is
	 * shuffled at once, and the service's list only when hasSameOrder reports false against it.
	 * The choice is committed under PLAYLIST_MODE before returning, so later loadShuffleMode calls
	 * from onClick and onPrepareOptionsMenu see it.
	 */
	private void setShuffleMode(Playlist.Order order, String toastMessage) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.Order.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
			if (order == Playlist.Order.SHUFFLE) {
				boolean isSamePlaylist = false;
				if (playlist != null) {
					isSamePlaylist = servicePlaylist.hasSameOrder(playlist);
				}
				if (!isSamePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(order);
		SharedPreferences prefs = getSharedPreferences(
				"com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
	 * color; OFF and anything else show the plain icon in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.Repeat repeat) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeat) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(defaultIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon
				.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(defaultIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the activity's playlist, updates the icon and
	 * commits the mode under REPEAT_MODE in the same preferences file as the shuffle mode.
	 * toastMessage is null from the options menu and set from the repeat button.
	 */
	private void setRepeatMode(Playlist.Repeat repeat, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getSharedPreferences(
				"com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the persisted shuffle order, SEQUENTIAL when none was stored. Since valueOf either
	 * returns a constant or throws, the fallback chain through the playlist, the service and
	 * SEQUENTIAL runs only when no preferences object is returned.
	 */
	private Playlist.Order loadShuffleMode() {
		Playlist.Order order = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String orderName = prefs.getString("PLAYLIST_MODE",
					Playlist.Order.SEQUENTIAL.name());
			order = Playlist.Order.valueOf(orderName);
		}
		if (order == null) {
			if (this.playlist != null) {
				order = this.playlist.order;
			} else if (this.audioService != null) {
				order = this.audioService.getShuffleMode();
			} else {
				order = Playlist.Order.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Same scheme as loadShuffleMode, but for the repeat mode, with OFF as the stored default and
	 * as the final fallback.
	 */
	private Playlist.Repeat loadRepeatMode() {
		Playlist.Repeat repeat = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE",
					Playlist.Repeat.OFF.name());
			repeat = Playlist.Repeat.valueOf(repeatName);
		}
		if (repeat == null) {
			if (this.playlist != null) {
				repeat = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeat = this.audioService.getRepeatMode();
			} else {
				repeat = Playlist.Repeat.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Below API level M, writing system settings needs no runtime grant, so the method reports
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	/**
	 * Reports true unless the TelephonyManager reports PHONE_TYPE_NONE; without a TelephonyManager
	 * the device counts as a phone. A false result hides the ringtone entry and refuses ringtones
	 * in setAsRingtoneOrSound.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the screen, restores saved state and starts the playlist, either by loading it
	 * through the manager service or by building it from resources at once. Service binding and
	 * receiver registration happen in onStart, and the manager's broadcasts are handled by
	 * PlaylistManagerReceiver registered there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio321562_activity_title);

		// The control bar is a ViewStub filled with music_controls. If inflation yields nothing
		// the stub is hidden, and every later control lookup accepts a missing view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// inflate view stub
			stub.setInflatedId(View.NO_ID); // make inflated view not inherit
											// ID
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The playlist view is looked up without a null check, and later code calls
		// playlistView.getAdapter() directly, so the layout from setContentView must contain
		// R.id.recycler.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);
		if (this.appNameId == -1) {
			this.appNameId = AppInfo.getAppNameId(this);
		}
		boolean fetchTrackInfo = false;

		// Restores the track info dialog state, the status line, the refresh animation request and
		// the expandable flag written by onSaveInstanceState; a saved pending item means a fetch
		// was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				fetchTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshAnimating = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		this.pendingExpand = false;

		// When the manager service is idle, an expandable playlist is loaded from its saved file
		// and gets the refresh entry, and any other playlist is built from the resource arrays
		// right here. When the manager is busy, nothing new is started: the expandable flag is
		// recomputed only on a fresh start, and the refresh animation resumes if the manager is
		// expanding.
		if (!Audio321562_PlaylistManager.isLoadingOrExpanding(this)) {

			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio321562_track_types,
					R.array.Audio321562_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = 86400000; // one day
				if (showingTrackInfo || fetchTrackInfo) {
					// reload at once while track info is shown or being fetched
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			} else {

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio321562/playlist_803053_702461_321562";
				builder = builder.fromResources(this,
						R.array.Audio321562_track_files,
						R.array.Audio321562_track_titles,
						R.array.Audio321562_track_descriptions,
						R.array.Audio321562_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.order = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.activityClassName = this.getClass().getName();
				this.playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio321562_track_types,
						R.array.Audio321562_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio321562_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		this.applyColorTheme(-1);
	}

	/**
	 * The menu group id encodes the action and the item id carries the row position, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * Invalid positions get no menu. An item that cannot be read gets a generic header and no info
	 * entry, and the ringtone entry needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the playlist position; a position of -1 and
	 * unknown groups go to the superclass. Groups 1 to 3 pass their number on as the permission
	 * request code, which onRequestPermissionsResult maps back to a sound type.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored before the dialog is shown because onPrepareDialog
						// for dialog 3 reads pendingTrackInfoItem to start the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 1:
				// Without the write-settings grant, the user is first sent to the settings screen;
				// onActivityResult then continues with the storage check using the saved request.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, position);
					} else {
						ensureWriteSettingsPermission(1, position);
					}
				}
				handled = true;
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, position);
					} else {
						ensureWriteSettingsPermission(2, position);
					}
				}
				handled = true;
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, position);
					} else {
						ensureWriteSettingsPermission(3, position);
					}
				}
				handled = true;
				break;
			// Shares the text built by buildNowPlayingText as plain text; a missing item or
			// playlist gives an error toast and no share.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppInfo
												.getAppName(this,
														appNameId));
							}
							intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									nowPlaying);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			// Groups 11 and 12 queue a download of a cacheable, non-stream track, with autoplay
			// true for 11 and false for 12. A bound cache service is called directly; otherwise a
			// DOWNLOAD intent carrying the URI and the autoplay flag starts AudioCacheService.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false,
										true);
							} else {
								Intent intent = new Intent(
										"com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.tordenor.fifthharmonysong.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.tordenor.fifthharmonysong.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false,
										false);
							} else {
								Intent intent = new Intent(
										"com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.tordenor.fifthharmonysong.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.tordenor.fifthharmonysong.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs a bound cache service and does nothing without one. Delete, below,
			// falls back to a DELETE intent the same way download does.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.tordenor.fifthharmonysong.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// Groups 14 and 15 both play the row. Groups 17 and 16 stop and pause only when the
			// row is the service's current track on this same playlist, so they never affect
			// another track.
			case 14:
			case 15:
				playTrack(position);
				handled = true;
				break;
			case 17:
				if (audioService != null && this.playlist != null) {
					boolean playlistIsCurrent = playlist.hasSameSource(audioService
							.getPlaylist());
					boolean audioItemIsSelected = playlistIsCurrent
							&& playlist.isCurrentIndex(position);
					if (audioItemIsSelected) {
						audioService.errorCount = 0;
						audioService.setPlayWhenReady(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				handled = true;
				break;
			case 16:
				if (audioService != null && this.playlist != null) {
					boolean playlistIsCurrent = playlist.hasSameSource(audioService
							.getPlaylist());
					boolean audioItemIsSelected = playlistIsCurrent
							&& playlist.isCurrentIndex(position);
					if (audioItemIsSelected) {
						audioService.errorCount = 0;
						audioService.setPlayWhenReady(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				handled = true;
				break;
			// Rewinds a row. For the playing row the service seeks to 0 and the cached progress is
			// reset. For any other row only the cached progress is reset, which needs a bound
			// cache service. The list redraws only when something was reset.
			case 18:
				if (audioService != null && this.playlist != null) {
					boolean playlistIsCurrent = playlist.hasSameSource(audioService
							.getPlaylist());
					boolean audioItemIsSelected = playlistIsCurrent
							&& playlist.isCurrentIndex(position);
					boolean updateListView = false;
					if (audioItemIsSelected) {
						audioService.errorCount = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						updateListView = true;
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(
									playlist.getItemUri(position), 0);
						}
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(
								playlist.getItemUri(position), 0);
						updateListView = true;
					}
					if (updateListView) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Analytics reports this screen under its title and the type Audio.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio321562_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The share entry is pinned to the action bar with an icon or removed, and the refresh entry
	 * is kept only when needRefreshAction is set. A refresh animation requested before the menu
	 * existed starts here, once refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem
						.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes, reading the
	 * preferences each time so changes made with the control buttons show up.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleModeItem = subMenu
						.findItem(loadShuffleMode() == Playlist.Order.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.Repeat repeat = loadRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeat) {
				case OFF:
					repeatItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					repeatItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatModeItem = subMenu.findItem(repeatItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the list position and playback position each time the screen leaves the front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.retainingConfig = false;
	}

	/**
	 * Writes the first fully visible row under listIndex in this activity's own preferences, which
	 * refreshPlaylistAdapter reads back. When there is a playlist, its player state name and
	 * current index are written too. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (this.playlistLayoutManager != null) {
			int listPosition = playlistLayoutManager
					.findFirstCompletelyVisibleItemPosition();
			// No row is fully visible, for example in an empty list; 0 is stored instead.
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playerState.name());
						editor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Supplies the layout; the lookups of R.id.recycler and R.id.music_controls in onCreate depend
	 * on it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
		return Audio321562.parentChecker.isReachable(this, "material");
	}

	/**
	 * A bgColor of -1 leaves the control bar background as it is; textColor goes to
	 * applyColorTheme, where -1 means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		this.applyColorTheme(textColor);
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml, so a null URL also skips the stream
	 * fetch.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * onCreate does not run when a stopped screen comes back, so an expandable playlist is
	 * re-synced here from the manager's last status. After EXPANDED it is expanded again, after
	 * SAVED the file is loaded with a one-day limit, and any other status starts nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio321562_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Request 50 returns from the write-settings screen. The result code is not consulted; the
	 * grant is read again through canWriteSettings. If the grant is now present and a request is
	 * pending, the storage step follows; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				boolean saveFileNow = false;
				if (this.pendingPermissionRequest != -1
						&& this.pendingTrackIndex != -1) {
					saveFileNow = true;
				}
				if (saveFileNow) {
					ensureStoragePermission(this.pendingPermissionRequest,
							this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, and Cancel or dismissal drops the request. The same
	 * listener serves both buttons, so which tells them apart.
	 */
	private void ensureWriteSettingsPermission(int requestCode,
			int position) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.tordenor.fifthharmonysong"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Stores the request before checking the permission so the dialog callbacks and
	 * onRequestPermissionsResult can read it. The requestCode (1–3) doubles as the permission
	 * request code and selects the sound type, and position carries the list position.
	 */
	private void ensureStoragePermission(final int requestCode,
			final int position) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = position;
		// If the permission is already granted, the sound is set at once and the pending request
		// is cleared here, since no permission callback will follow. Otherwise the permission is
		// requested directly, or after a rationale dialog when the platform asks for one;
		// pendingPermissionRequest holds requestCode when that dialog is shown.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio321562.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
									break;
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
				.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(position,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the context menu groups. The sound is set only when the first
	 * result is granted; an empty grantResults array sets nothing. The pending request is cleared
	 * on every path, including other request codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that position is
	 * valid and readable, that the track is not a live stream, and for ringtones that the device
	 * has telephony; each failure shows its own toast. On success, SetRingtoneService receives the
	 * item, the playlist's audio folder and the type code.
	 */
	private void setAsRingtoneOrSound(int position, int typeCode) {
		boolean externalStorageAvailable = false;
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			externalStorageAvailable = true;
		}
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(typeCode)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& typeCode == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this,
								SetRingtoneService.class);
						ringtoneIntent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_ITEM",
								item);
						ringtoneIntent.putExtra(
								"com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_FOLDER",
								playlist.audioFolder);
						ringtoneIntent
						.putExtra(
								"com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_TYPE",
								typeCode);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(typeCode)), Toast.LENGTH_LONG)
			.show();
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Routes the control buttons. Play hands the playlist to the service and resumes at the
	 * playlist's current index, or 0 without a playlist; pause and stop need a bound service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.errorCount = 0;
					Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					int itemIndex = 0;
					if (playlist != null) {
						itemIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.tordenor.fifthharmonysong.extra.TRACK_INDEX",
							itemIndex);
					playIntent.putExtra("com.tordenor.fifthharmonysong.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, the service moves to the previous track
				// itself; isPlaylistActive is true only with a bound service, so audioService is
				// set in that branch. Otherwise only the activity's playlist index moves, and the
				// list redraws to show the new selection.
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.ChangeSource.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between the two orders, and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS, OFF. Both start from the persisted value and confirm the change with
				// a toast.
				if (loadShuffleMode() == Playlist.Order.SEQUENTIAL) {
					setShuffleMode(Playlist.Order.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.Order.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.Repeat repeat = loadRepeatMode();
				switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.Repeat.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.Repeat.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.Repeat.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Handles the options menu; entries not marked handled go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The list position is saved first so refreshPlaylistAdapter can scroll back to it
			// once the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			String nowPlaying = "";
			// Share prefers the service's now-playing text, unless it is the no_track string,
			// followed by the current item's shareable URI. Without a current service track, it
			// falls back to the playlist's current item through buildNowPlayingText.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(audioItem);
			}

			// With no usable track text, the share falls back to the listening-to string filled
			// with the app name.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.Order.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.Order.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.Repeat.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// This entry always shows no_current_track, whatever is playing.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the progress shown while info is fetched. Each
	 * is created once and reused by showDialog until removeDialog drops it; onPrepareDialog fills
	 * them on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater li = LayoutInflater.from(this);
			this.trackInfoView = li.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the running fetch and removes the dialog, so
			// the next showDialog(3) builds a fresh one and starts a new fetch. With no task
			// running, cancelling only dismisses it.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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
	 * One listener serves both OK and Cancel, so it must branch on which; dismissing without a
	 * button goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Dialog 2 is filled from the track info fields, and only while showingTrackInfo is set.
	 * Dialog 3 starts the fetch for pendingTrackInfoItem, so every showDialog(3) starts a new
	 * fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView trackInfoTitleText = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (trackInfoTitleText != null) {
					// A missing or empty title shows track_has_no_title. Artist, album, year,
					// stream status and description each have a heading, a divider line and a
					// text; all three are shown for a non-empty value and hidden otherwise.
					if (this.trackInfoTitle != null
							&& this.trackInfoTitle.length() > 0) {
						trackInfoTitleText.setText(this.trackInfoTitle);
					} else {
						trackInfoTitleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				View albumHeading = this.trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				View yearHeading = this.trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView
						.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (this.trackInfoYear != null
						&& this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				View shoutcastHeading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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
				View descriptionHeading = this.trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied from a posted runnable rather
							// than at once, so it takes effect after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView
											.scrollTo(0, trackInfoScrollY);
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
			AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				// Live streams fetch stream metadata from their URL, unless it equals lastBadHtml,
				// in which case empty info is shown instead. Other tracks read their tags, assets
				// through an AssetFileDescriptor and everything else through its URI. Each task
				// gets a listener or callback bound to this activity and the item.
				if (item.trackType.isLiveStream()) {
					boolean fetchInfo = isNewBadHtml(item.uri);
					if (fetchInfo) {
						this.pendingTrackInfoItem = item;
						AltTrackLoadListener listener = new AltTrackLoadListener(
								this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					AltTrackInfoCallback callback = new AltTrackInfoCallback(
							this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoTask = task;
						boolean error = false;
						try {
							String assetsPath = item.uri;
							// Asset paths are relative to the playlist's audio folder: folder
							// audio and URI a.mp3 open audio/a.mp3. A null or empty folder leaves
							// the URI as it is.
							String playlistFolder = this.playlist != null ? this.playlist.audioFolder : null;
							if (playlistFolder != null
									&& !"".equals(playlistFolder)) {
								assetsPath = playlistFolder + "/" + assetsPath;
							}
							AssetFileDescriptor fd = getAssets()
									.openFd(assetsPath);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							error = true;
						}
						// An asset that cannot be opened clears the fetch state and posts the
						// fallback task instead of starting a fetch.
						if (error) {
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new AltTrackFallbackTask(
										this, item));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(callback);
						this.trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, an error task is posted.
				if (this.uiHandler != null) {
					this.uiHandler.post(new AltTrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Stops a running info fetch and drops the service reference; the binding itself was released
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Binds AudioService with a START intent unless a bind is already requested or held. Each of
	 * the three receivers is registered only when its field is null, since onStop nulls them. The
	 * seek bar is then refreshed from whatever service reference is held.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceStarted) {
			// don't try to bind the service twice
			this.serviceStarted = true;
			Intent intent = new Intent("com.tordenor.fifthharmonysong.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.tordenor.fifthharmonysong.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED");
			filter.addAction("com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED");
			filter.addAction("com.tordenor.fifthharmonysong.broadcast.TRACK_CHANGED");
			filter.addAction("com.tordenor.fifthharmonysong.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.tordenor.fifthharmonysong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Pairs with the restore block in onCreate, key for key. The info dialog's scroll offset is
	 * read only while the dialog is shown; otherwise that key is not written and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (showingTrackInfo && this.trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction",
				this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The cache
	 * task is cancelled, and the cached title and seek bar views are dropped so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (!Audio321562_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}
		// Clearing serviceStarted together with serviceBound lets onStart bind again on the next
		// start. If only one flag were reset, onStart would skip the bind. A bind still pending,
		// or one whose service disconnected, is released too.
		if (this.serviceStarted) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceStarted = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Expands the refresh action view if the menu item exists. Otherwise it records the request so
	 * onCreateOptionsMenu starts it later, and that flag is also kept in the saved state.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Runs on the UI handler after a stream metadata fetch, or with empty info when no fetch
	 * happens. It closes the progress dialog, fills the track info fields and shows dialog 2.
	 */
	final class ShowTrackInfoRunnable implements Runnable {

		AudioItem item;
		ShoutcastInfo info;

		ShowTrackInfoRunnable(AudioItem item, ShoutcastInfo info) {
			this.item = item;
			this.info = info;
		}

		@Override
		public void run() {
			removeDialog(3);
			// Without stream info the title is the track title alone. With info, a non-empty song
			// title is appended after a blank line, so Radio and Song become Radio, two line
			// separators, then Song. The stream text lists online status, current and unique
			// listeners, peak and maximum listeners, and bitrate, one per line.
			if (info == null || info == ShoutcastInfo.empty()) {
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
			} else {
				String nl = System.getProperty("line.separator");
				if (info.getSongTitle().length() > 0) {
					trackInfoTitle = item.title + nl + nl + info.getSongTitle();
				} else {
					trackInfoTitle = item.title;
				}
				if (info.onlineStatus != 0) {
					trackInfoShoutcast = getString(R.string.metadata_status_online)
							+ nl;
				} else {
					trackInfoShoutcast = getString(R.string.metadata_status_offline)
							+ nl;
				}
				trackInfoShoutcast += getString(
						R.string.metadata_current_listeners,
						info.currentListeners, info.uniqueListeners)
						+ nl;
				trackInfoShoutcast += getString(
						R.string.metadata_peak_listeners, info.peakListeners)
						+ nl;
				trackInfoShoutcast += getString(
						R.string.metadata_max_listeners, info.maxListeners)
						+ nl;
				trackInfoShoutcast += getString(R.string.metadata_bitrate,
						info.bitrate);
			}
			// Streams carry no artist, album or year, so those sections are hidden, and the scroll
			// starts at the top.
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(2);
		}

	}

	/**
	 * Clears the fetch state before posting, so a cancel or saved state after this point no longer
	 * refers to the finished fetch.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.uiHandler != null) {
			uiHandler.post(new ShowTrackInfoRunnable(item, info));
		}
	}

	/**
	 * The helpers' counterpart of the first two lines of showTrackInfo: once an asset or file
	 * fetch has ended, the task and pending item are forgotten, so a later cancel or save-state
	 * does not refer to a finished fetch.
	 */
	void resetTrackInfoState() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	/**
	 * The helpers' counterpart of the scroll reset in ShowTrackInfoRunnable: a new item's info
	 * opens at the top. onPrepareDialog fills the views from the fields when showDialog(2) runs.
	 */
	void loadTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Nothing is left to prepare: the stream path does no more than the two methods above before
	 * showDialog(2), and onPrepareDialog fills the views. So the helpers may call it before or
	 * after they set the fields.
	 */
	void prepareTrackInfoDisplay() {
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * service gives for that URI.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getPath(uri)).exists();
	}

	// hands the loaded playlist to the service, keeping the track it is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The service's playlist is replaced only when the service has none, when it is the same
		// instance as the activity's playlist, or when it has the same source as newPlaylist; a
		// service on another source keeps its list. For the same source, the service's current
		// track is located in the new list: by the service's index if that still points at the
		// service's current item, otherwise by item match and then by URI. The index is applied
		// only when valid.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initDefaults();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.hasSameSource(newPlaylist)) {
						return;
					}
					int servicePlaylistDataIndex = servicePlaylist
							.getCurrentIndex();
					if (servicePlaylistDataIndex == -1
							|| !AudioItem.isSameTrack(
									servicePlaylist.getItem(servicePlaylistDataIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService
								.getCurrentItem();
						if (serviceItem != null) {
							servicePlaylistDataIndex = newPlaylist
									.indexOf(serviceItem);
							if (servicePlaylistDataIndex == -1) {
								servicePlaylistDataIndex = newPlaylist
										.indexOfUri(serviceItem.uri);
							}
						} else {
							servicePlaylistDataIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePlaylistDataIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistDataIndex);
					}
				}
				// The new list takes over the service's player state, which savePlaybackState
				// later stores by name.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * True only when a service is bound and its playlist has the same source as the activity's;
	 * the broadcasts, the seek bar and the skip buttons all depend on it.
	 */
	private boolean isPlaylistActive() {
		boolean active = false;
		if (this.audioService != null && this.playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			active = playlist.hasSameSource(servicePlaylist);
		}
		return active;
	}

	/**
	 * Looks the seek bar up again and enables it only while the service plays this playlist. The
	 * maximum is the track duration, and a position or duration of -1 shows 0:00. While the
	 * service is playing, progressUpdater is scheduled to run after 1000 ms. The title is
	 * rewritten only when trackTitleView has been cleared, and dragging seeks the service only
	 * while the playlist is still active.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasCurrentTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						setTrackTitleText(this.audioService.getNowPlayingText());
					}
					int seekPosition = this.audioService.getCurrentPosition();
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlaylistActive()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormat
											.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Connection to AudioService. On connect, the reference is taken from the binder, the seek bar
	 * is refreshed, and a paused player stops the blinking clock.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			AudioService.PlayerState playerState = audioService.getPlayerState();
			if (playerState == AudioService.PlayerState.Paused) {
				if (blinkTask != null) {
					blinkTask.stop();
				}
			}
			// A service with no playlist or an empty one receives the activity's. When the service
			// already holds the same source, the activity adopts the service's instance so both
			// share one current index and state, and the adapter is pointed at it. A service on
			// another source is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPlayWhenReady(false);
				} else if (playlist.hasSameSource(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setPlayWhenReady(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (pendingExpand) {
					playTrack(0);
					pendingExpand = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// Only serviceBound is cleared. serviceStarted stays true, so onStart does not bind again
		// until onStop has unbound and cleared both flags.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * On connect, the cache service reference is stored and the service is asked to use this
	 * screen's cache file; on disconnect, the bound flag and the cache session are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Audio321562_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}

	};

	/**
	 * Each tick flips the current time label between visible and invisible, making the clock
	 * blink. It is started in the Preparing, Playing and Stopped states and stopped on Paused.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and clock from the service and shows 0:00 for a position of -1. It
	 * posts itself again every 1000 ms while the service plays, so the chain ends when playback
	 * stops or onStop drops the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Handles the service broadcasts, all of which are ignored unless the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistActive()) {
				if ("com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent
							.getStringExtra("com.tordenor.fifthharmonysong.extra.STATE");
					// valueOf requires the state extra to name a PlayerState constant.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					// Paused stops the blink and shows play. Playing refreshes the seek bar and
					// shows pause. Preparing shows the new title and resets the clock. Stopped
					// resets the bar and clock, shows play and clears the title unless it already
					// reads no_track. The list redraws after every state change.
					switch (playerState) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.stop();
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					}
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent
								.getIntExtra(
										"com.tordenor.fifthharmonysong.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				} else if ("com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlaying = intent
							.getStringExtra("com.tordenor.fifthharmonysong.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. While the service is stopped, any other text
					// becomes an empty title unless the title already reads no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						if (statusText != null
								&& !statusText
								.equals(getString(R.string.no_track))) {
							// if service is stopped, playlist track title
							// doesn't apply
							nowPlaying = "";
						}
					}
					setTrackTitleText(nowPlaying);
				} else if ("com.tordenor.fifthharmonysong.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.tordenor.fifthharmonysong.broadcast.ERROR".equals(action)) {
					String error = intent
							.getStringExtra("com.tordenor.fifthharmonysong.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitleText(error);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.tordenor.fifthharmonysong.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns the manager's broadcasts into the activity's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// playlistIsCurrent is decided against the old playlist before it is replaced. It
				// is true when the service has no playlist or one with the same source, and false
				// without a bound service, so audioService is non-null wherever the flag is true
				// below.
				boolean playlistIsCurrent = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						playlistIsCurrent = servicePlaylist.hasSameSource(playlist);
					} else {
						playlistIsCurrent = true;
					}
				}
				Playlist.Repeat savedRepeat = loadRepeatMode();
				Playlist.Order savedOrder = loadShuffleMode();
				Playlist newPlaylist = Audio321562_PlaylistManager
						.getCurrentPlaylist();
				// The new list takes the persisted repeat and shuffle modes in place of whatever
				// it carried. It then goes to the service, the adapter and the indicators, and is
				// saved back to the file with those modes.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.order = savedOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaylistActive()) {
						AudioService.PlayerState playerState = audioService
								.getPlayerState();
						if (playerState == AudioService.PlayerState.Paused) {
							if (blinkTask != null) {
								blinkTask.stop();
							}
						}
					}
				}
			} else if ("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist was accepted, so the playlist is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load, except that no save is requested here, because
				// expandPlaylist already asked the manager to save after expanding; the refresh
				// animation ends afterwards.
				boolean playlistIsCurrent = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						playlistIsCurrent = servicePlaylist.hasSameSource(playlist);
					} else {
						playlistIsCurrent = true;
					}
				}
				Playlist.Repeat savedRepeat = loadRepeatMode();
				Playlist.Order savedOrder = loadShuffleMode();
				Playlist newPlaylist = Audio321562_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.order = savedOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by ending the refresh animation; other
				// statuses are ignored.
				String status = intent
						.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache records with network availability
	 * and the service's playback state, returning true if any record changed. The activity field
	 * must be set before execute, because doInBackground reads it without a check. The loops stop
	 * early once the task is cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio321562 activity;

		@Override
		protected final Object doInBackground(Object... unused) {
			boolean changed = false;
			if (this.activity.playlist != null
					&& this.activity.audioCacheService != null) {
				boolean wifiAvailable = NetworkState.isWifiAvailable();
				boolean mobileAvailable = NetworkState.isMobileAvailable();
				if (this.activity.audioService != null) {
					boolean playlistIsCurrent = this.activity.playlist
							.hasSameSource(this.activity.audioService.getPlaylist());
					// When the activity's playlist is not the service's, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentAudioItem = playlistIsCurrent
							? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					for (int i = 0, count = this.activity.playlist.size(); i < count
							&& !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentAudioItem);
							if (this.activity.audioCacheService
									.contains(cacheKey)) {
								CacheItem cacheItem = this.activity.audioCacheService
										.getItem(cacheKey);
								// A downloaded flag survives only when Wi-Fi is available and the
								// cache file exists on disk. In every other case the flag is
								// cleared.
								if (cacheItem.downloaded) {
									boolean available = wifiAvailable
											&& activity.isCachedFileAvailable(cacheKey);
									if (!available) {
										this.activity.audioCacheService
												.setDownloaded(cacheKey, false);
										changed = true;
									}
								}
								// Queued items are downloaded only when a mobile network is available
								// and the item is a downloadable non-stream. PLAYING and STREAMING
								// marks are reset to STOPPED on items that are no longer current.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (mobileAvailable
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.trackType.isLiveStream()) {
										this.activity.audioCacheService
												.download(item.uri, false,
														false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistIsCurrent || !isCurrentItem)) {
									this.activity.audioCacheService.setStatus(
											cacheKey,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets a record that mirrors playback:
							// STREAMING or PLAYING while playing, PAUSED while paused, and no
							// change when stopped.
							if (playlistIsCurrent && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService
											.isStreaming()) {
										this.activity.audioCacheService
												.setStatus(
														cacheKey,
														CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.audioCacheService
												.setStatus(
														cacheKey,
														CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService
										.isPaused()) {
									this.activity.audioCacheService
											.setStatus(
													cacheKey,
													CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded flags are checked, by the
					// same Wi-Fi and file rule.
					for (int i = 0, count = this.activity.playlist.size(); i < count
							&& !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							if (this.activity.audioCacheService
									.contains(cacheKey)) {
								CacheItem cacheItem = this.activity.audioCacheService
										.getItem(cacheKey);
								if (cacheItem.downloaded) {
									boolean available = wifiAvailable
											&& activity.isCachedFileAvailable(cacheKey);
									if (!available) {
										this.activity.audioCacheService
												.setDownloaded(cacheKey, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (this.activity.playlistView != null) {
					RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
