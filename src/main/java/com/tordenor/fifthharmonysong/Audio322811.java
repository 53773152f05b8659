/*
 * Runs a playlist screen that lists tracks in a RecyclerView, drives playback through a bound
 * AudioService and keeps the transport controls, seek bar and title line in step with the
 * service's broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by Audio322811_PlaylistManager, whose broadcasts replace the
 * playlist field and pass it on to the service through syncPlaylist. The activity and the service
 * can each hold a Playlist, and isPlayingPlaylist, which compares their sources, gates most UI
 * updates and transport actions. Shuffle and repeat choices persist in shared preferences and are
 * reread on demand through getShuffleMode and getRepeatMode. The service binding and the broadcast
 * receivers are set up in onStart and released in onStop.
 */
package com.tordenor.fifthharmonysong;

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

public class Audio322811 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected; onServiceDisconnected only clears serviceBound,
     * so this reference stays set until onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection; while it is null, the download and delete context actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop; the task reads all its state through its own activity
     * field.
     */
    private CacheUpdateTask cacheTask;
    private View trackInfoView;
    /**
     * Together with the trackInfo fields below, this holds the contents of the track info dialog
     * (id 2); all of them are written to the saved state and read back in onCreate, so the dialog
     * survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; if it is
     * non-null when state is saved, onCreate treats the dialog as still in progress and forces a
     * fresh playlist load.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error; hasNewHtml compares
     * against it to avoid fetching that stream again.
     */
    volatile String lastInfoHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 once and then clears
     * the flag; onCreate always resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh action before the options menu exists;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * carried through saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK and cancel handlers set it false, and
     * onSaveInstanceState reads scroll position only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it once, and the share actions use it for the
     * fallback app name.
     */
    int appNameId = -1;
    /**
     * Together with pendingPosition, this holds a sound request (1 ringtone, 2 notification, 3
     * alarm) across a permission prompt or the system settings screen; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused by showToast, so a new message replaces the
     * text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyColors; the accent colors the controls and active mode
     * icons, the tint colors the inactive shuffle and repeat icons.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStart binds only when both are false, and onStop unbinds
     * whenever bindRequested is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the pause blink: the runnable shows the label when this is true, hides it when
     * false, and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that built the activity;
     * showTrackInfo and onPrepareDialog use it to move dialog work out of callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService: on connect it reconciles the activity's playlist with the one
     * the service already holds before refreshing the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, whose get() supplies the
            // instance stored here.
            Audio322811.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio322811.this.serviceBound = true;
            // The seek bar is refreshed first so a service that is already playing shows its
            // position and duration at once.
            Audio322811.this.updateSeekBar();
            if (Audio322811.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio322811.this.startBlinking();
            }
            // If the service already holds a non-empty playlist from the same source, the activity
            // adopts the service's object, which carries its current index and state; if the
            // service holds none or an empty one, it is given this activity's playlist; a playlist
            // from another source is left alone.
            if (Audio322811.this.playlist != null && Audio322811.this.audioService != null) {
                Playlist servicePlaylist = Audio322811.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio322811.this.playlist.hasSameSource(servicePlaylist)) {
                        Audio322811.this.playlist = servicePlaylist;
                        Audio322811.this.audioService.errorCount = 0;
                        // After either handover, the error count is reset and play-when-ready is
                        // turned off, so binding alone does not start playback.
                        Audio322811.this.audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio322811.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio322811.this.audioService.setPlaylist(Audio322811.this.playlist);
                    Audio322811.this.audioService.errorCount = 0;
                    Audio322811.this.audioService.setPlayWhenReady(false);
                }
                // A refresh requested before the service was bound starts track 0 once the
                // playlist has been handed over.
                if (Audio322811.this.pendingRefresh) {
                    Audio322811.this.playTrack(0);
                    Audio322811.this.pendingRefresh = false;
                }
            }
            // Icons come from the stored preferences, not from the service, so they match what the
            // menus show.
            Audio322811.this.updateShuffleIcon(Audio322811.this.getShuffleMode());
            Audio322811.this.updateRepeatIcon(Audio322811.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio322811.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: when it connects it loads the cache index from
     * "Audio322811_cache.dat"; on disconnect the cache session is dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio322811.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio322811.this.cacheServiceBound = true;
            Audio322811.this.cacheService.loadCache("Audio322811_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio322811.this.cacheServiceBound = false;
            Audio322811.this.cacheSession = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each call flips visibility, so two ticks make one full blink; stopBlinking forces
            // the label visible again, so it is not left hidden after a pause ends.
            if (Audio322811.this.currentTimeView != null) {
                if (Audio322811.this.blinkVisible) {
                    Audio322811.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio322811.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio322811.this.blinkVisible = !Audio322811.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it reschedules itself through
     * seekBar.postDelayed only when isPlaying is true, so it stops by itself after a pause or stop
     * and updateSeekBar has to start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio322811.this.audioService != null) {
                if (Audio322811.this.seekBar != null) {
                    int position = Audio322811.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // 0:00.
                    if (position != -1) {
                        Audio322811.this.seekBar.setProgress(position);
                        Audio322811.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio322811.this.seekBar.setProgress(position);
                        Audio322811.this.setCurrentTime("0:00");
                    }
                    if (Audio322811.this.audioService.isPlaying()) {
                        Audio322811.this.seekBar.postDelayed(Audio322811.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to Audio322811_PlaylistManager results: a loaded or expanded playlist replaces the
     * field and is pushed to the list and the service, a missing saved playlist triggers an
     * expansion, and an expansion error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, since it compares the service's
                // playlist with the old one: no service gives false, a service with no playlist
                // gives true, otherwise hasSameSource decides. Example: a bound service with
                // nothing loaded yet counts as active and receives the new playlist.
                boolean playlistIsActive = (Audio322811.this.audioService == null || Audio322811.this.audioService.getPlaylist() == null) ? Audio322811.this.audioService != null : Audio322811.this.audioService.getPlaylist().hasSameSource(Audio322811.this.playlist);
                // The modes are read from preferences and stamped onto the incoming playlist, so
                // the user's stored shuffle and repeat choices override whatever the loaded file
                // carried.
                Playlist.Repeat repeatMode = Audio322811.this.getRepeatMode();
                Playlist.Order shuffleMode = Audio322811.this.getShuffleMode();
                Playlist incomingPlaylist = Audio322811_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    Audio322811.this.playlist = incomingPlaylist;
                    Audio322811.this.playlist.repeatMode = repeatMode;
                    Audio322811.this.playlist.order = shuffleMode;
                    Audio322811.this.syncPlaylist(Audio322811.this.playlist);
                    Audio322811.this.refreshList();
                    Audio322811.this.updateShuffleIcon(Audio322811.this.getShuffleMode());
                    Audio322811.this.updateRepeatIcon(Audio322811.this.getRepeatMode());
                    // Only the loaded path saves; the expanded path relies on the manager's own
                    // save, which expandPlaylist requests with SAVE_AFTER_EXPANDING.
                    Audio322811.this.savePlaylist();
                    if (playlistIsActive) {
                        Audio322811.this.audioService.setPlaylist(Audio322811.this.playlist);
                        Audio322811.this.audioService.errorCount = 0;
                    }
                    Audio322811.this.updateSeekBar();
                    // After a reload while our playlist is paused in the service, the time label
                    // resumes blinking.
                    if (Audio322811.this.audioService != null && Audio322811.this.isPlayingPlaylist()
                            && Audio322811.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio322811.this.startBlinking();
                    }
                }
            } else if ("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the track list is built again from the
                // resource arrays, which also shows the refresh action.
                Audio322811.this.expandPlaylist();
            } else if ("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, without a save; the refresh action is hidden
                // even when the manager returned no playlist.
                boolean playlistIsActive = (Audio322811.this.audioService == null || Audio322811.this.audioService.getPlaylist() == null) ? Audio322811.this.audioService != null : Audio322811.this.audioService.getPlaylist().hasSameSource(Audio322811.this.playlist);
                Playlist.Repeat repeatMode = Audio322811.this.getRepeatMode();
                Playlist.Order shuffleMode = Audio322811.this.getShuffleMode();
                Playlist newPlaylist = Audio322811_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio322811.this.playlist = newPlaylist;
                    Audio322811.this.playlist.repeatMode = repeatMode;
                    Audio322811.this.playlist.order = shuffleMode;
                    Audio322811.this.syncPlaylist(Audio322811.this.playlist);
                    Audio322811.this.refreshList();
                    Audio322811.this.updateShuffleIcon(Audio322811.this.getShuffleMode());
                    Audio322811.this.updateRepeatIcon(Audio322811.this.getRepeatMode());
                    if (playlistIsActive) {
                        Audio322811.this.audioService.setPlaylist(Audio322811.this.playlist);
                        Audio322811.this.audioService.errorCount = 0;
                    }
                }
                Audio322811.this.hideRefreshAction();
            } else if ("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus constant name, since valueOf throws
                // on any other string; only ERROR_EXPANDING hides the refresh action, and a
                // missing extra does nothing.
                String statusString = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Audio322811.this.hideRefreshAction();
                            break;
                        default:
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
     * Player broadcasts are ignored unless the service is playing this screen's playlist, so
     * playback started from another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio322811.this.isPlayingPlaylist()) {
                if ("com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name an AudioService.PlayerState constant; valueOf
                    // throws on null or on an unknown name.
                    String stateName = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.STATE");
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // A new track is loading: the title comes from the service, the pause
                        // button shows, and the seek bar and time go back to zero.
                        case Preparing:
                            if (Audio322811.this.audioService != null) {
                                Audio322811.this.setTrackTitle(Audio322811.this.audioService.getNowPlayingText());
                            }
                            Audio322811.this.updatePlayButtons(true);
                            Audio322811.this.stopBlinking();
                            if (Audio322811.this.seekBar != null) {
                                Audio322811.this.seekBar.setProgress(0);
                            }
                            Audio322811.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio322811.this.resetSeekBar();
                            Audio322811.this.updatePlayButtons(false);
                            Audio322811.this.stopBlinking();
                            // On stop the title is blanked, unless it is already the no_track
                            // text, which stays on screen.
                            if (Audio322811.this.statusText != null && !Audio322811.this.statusText.equals(Audio322811.this.getString(R.string.no_track))) {
                                Audio322811.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio322811.this.updateSeekBar();
                            Audio322811.this.updatePlayButtons(true);
                            Audio322811.this.stopBlinking();
                            break;
                        case Paused:
                            Audio322811.this.updatePlayButtons(false);
                            Audio322811.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the per-track play indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = Audio322811.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio322811.this.seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when absent, which moves the bar
                        // back to the start.
                        int position = intent.getIntExtra("com.tordenor.fifthharmonysong.extra.SEEK_POSITION", 0);
                        Audio322811.this.seekBar.setProgress(position);
                        Audio322811.this.setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; non-empty text is replaced by an
                    // empty title when the service is Stopped and the current title is non-null
                    // and not no_track. Example: after a stop with "Song A" showing, an incoming
                    // "Song A" still leaves the title blank.
                    if (text == null || text.length() == 0) {
                        text = Audio322811.this.getString(R.string.no_track);
                    } else if (!(Audio322811.this.audioService == null || Audio322811.this.audioService.getPlayerState() != AudioService.PlayerState.Stopped || Audio322811.this.statusText == null || Audio322811.this.statusText.equals(Audio322811.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                    Audio322811.this.setTrackTitle(text);
                } else if ("com.tordenor.fifthharmonysong.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio322811.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the network and
     * with what the service is playing; it returns whether any entry changed so onPostExecute can
     * redraw the list. It reads everything through activity, which has to be assigned before
     * execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio322811 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is sampled once per run, so every item in one pass is judged
                // against the same snapshot.
                boolean wifiAvailable = NetworkState.isWifiAvailable();
                boolean mobileAvailable = NetworkState.isMobileAvailable();
                if (activity.audioService != null) {
                    // When the service is playing another playlist, the placeholder from
                    // AudioItem.empty() stands in for the current item in the comparisons below.
                    boolean podcastPlaying = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    AudioItem podcastItem = podcastPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int podcastCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so cancelling the task in onStop
                    // ends the pass early.
                    for (int i = 0; i < podcastCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String downloadUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(podcastItem);
                            if (activity.cacheService.contains(downloadUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(downloadUri);
                                // A downloaded entry is no longer downloaded when Wi-Fi is not
                                // available or its file is gone
                                if (cacheItem.downloaded && !(wifiAvailable && activity.cachedFileExists(downloadUri))) {
                                    activity.cacheService.setDownloaded(downloadUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while mobile data is
                                // available, and never for live streams or items that can't be
                                // cached.
                                if (mobileAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!podcastPlaying || !isCurrentItem)) {
                                    activity.cacheService.setStatus(downloadUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs even for items with no cache entry, so the current item
                            // always gets a STREAMING, PLAYING or PAUSED status that follows the
                            // service.
                            if (podcastPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(downloadUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(downloadUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(downloadUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the downloaded flags are checked; play states
                    // are left unchanged.
                    int podcastCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < podcastCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String downloadUri = item.uri;
                            if (activity.cacheService.contains(downloadUri) && activity.cacheService.getItem(downloadUri).downloaded
                                    && !(wifiAvailable && activity.cachedFileExists(downloadUri))) {
                                activity.cacheService.setDownloaded(downloadUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The raw AsyncTask returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, even when its pass changed entries.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text, for example "Song (Artist, Album, 2001)", with the URI appended for
     * shareable items. A track without a title falls back to its URI, and then to an empty text.
     */
    private String describeItem(AudioItem item) {
        String itemTitle;
        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // The parenthesised part joins only the fields that are present. Example:
                    // title "Song" with only the year "2001" gives "Song (2001)"; with only the
                    // album "Hits" it gives "Song (Hits)".
                    String metadata = itemTitle + " (";
                    if (hasArtist) {
                        metadata = metadata + itemArtist;
                        if (hasAlbum) {
                            metadata = metadata + ", " + itemAlbum;
                        }
                        if (hasYear) {
                            metadata = metadata + ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        metadata = metadata + itemAlbum;
                        if (hasYear) {
                            metadata = metadata + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        metadata = metadata + itemYear;
                    }
                    itemTitle = metadata + ")";
                }
                // The URI is added after one space, and only for items that report a shareable
                // URI.
                if (item.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle = itemTitle + item.uri;
                }
            } else {
                // Without a title the bare URI is used, with no metadata and no shareability
                // check.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemTitle = item.uri;
                } else {
                    itemTitle = "";
                }
            }
        } else {
            itemTitle = "";
        }
        // Nothing to describe gives an empty text, so callers fall back to the app name.
        return itemTitle.length() == 0 ? "" : getString(R.string.listening_to, itemTitle);
    }

    /**
     * Stores the request so a later permission result or settings return can finish it. Request
     * codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // WRITE_EXTERNAL_STORAGE has to be granted before the sound is copied; without it, either
        // a rationale dialog or the system prompt runs first and the work resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any choice but the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio322811.this.pendingRequestCode = -1;
                                Audio322811.this.pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code doubles as the permission request code,
                                // so onRequestPermissionsResult's cases 1 to 3 map back to the
                                // same sound type.
                                ActivityCompat.requestPermissions(Audio322811.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio322811.this.pendingRequestCode);
                                break;
                            default:
                                Audio322811.this.pendingRequestCode = -1;
                                Audio322811.this.pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio322811.this.pendingRequestCode = -1;
                        Audio322811.this.pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With the permission already granted the sound is set at once and the pending request
            // is cleared; codes other than 1 to 3 only clear it.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMilliseconds; nothing comes back here, and the activity reacts only through the
     * broadcasts PlaylistManagerReceiver listens for.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent messageIntent = new Intent("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.action.LOAD", null, this, Audio322811_PlaylistManager.class);
        messageIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", "Audio322811_playlist.json");
        messageIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(messageIntent);
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // A null info, or the very object ShoutcastInfo.empty() returns (compared by reference),
        // leaves only the item title and no stream block.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // A stream with a current song shows the item title, a blank line, then the song
                // title.
                this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status (onlineStatus nonzero means online),
            // current and unique listeners, peak, maximum and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so onPrepareDialog hides those sections for this
        // dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Finishes a track info fetch: the task and pending item are cleared at once, and the dialog
     * swap is posted to the handler, where the progress dialog is removed before the info dialog
     * opens with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio322811.this.removeDialog(3);
                    Audio322811.this.setTrackInfo(item, info);
                    Audio322811.this.trackInfoScrollY = 0;
                    Audio322811.this.showingTrackInfo = true;
                    Audio322811.this.showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it with the accent; SEQUENTIAL and any
     * other value reset the drawable and apply the inactive tint.
     */
    private void updateShuffleIcon(Playlist.Order mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the order on both the activity's playlist and the service's playlist; the service's
     * playlist is shuffled only when hasSameOrder reports it differs from the activity's.
     */
    private void applyShuffleMode(Playlist.Order mode, String text) {
        if (this.playlist != null) {
            this.playlist.order = mode;
            if (mode == Playlist.Order.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            if (mode == Playlist.Order.SHUFFLE) {
                boolean differentPlaylist = true;
                if (this.playlist != null) {
                    differentPlaylist = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE, the key getShuffleMode reads; commit writes synchronously,
        // so the next read already sees the new mode.
        SharedPreferences prefs = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        // The menu paths pass null and stay silent; the toolbar button passes a message that is
        // shown as a toast.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive tint; ONE_TRACK switches to the
     * repeat-one drawable and ALL_TRACKS to the plain one, both in the accent color.
     */
    private void updateRepeatIcon(Playlist.Repeat mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service first, then to the activity's playlist, and is then stored
     * under REPEAT_MODE for getRepeatMode; a null text suppresses the toast.
     */
    private void applyRepeatMode(Playlist.Repeat mode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The same click listener serves both buttons, so each caller switches on the button id; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The play and pause buttons are shown one at a time; isPlaying counts only while the service
     * plays this screen's playlist, so playback of another playlist leaves the play button visible
     * here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the URI is null or empty; otherwise the cache
     * service maps the URI to a file path that is checked on disk.
     */
    private boolean cachedFileExists(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Null URIs count as not new; any other URI is new unless it matches the last stream whose
     * metadata fetch failed.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastInfoHtml);
    }

    /**
     * On API levels that require it, writing system sound settings needs a grant from the system
     * settings screen; the positive button opens that screen with request code 50, and
     * onActivityResult resumes the stored request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio322811.this.pendingRequestCode = -1;
                        Audio322811.this.pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tordenor.fifthharmonysong"));
                        Audio322811.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio322811.this.pendingRequestCode = -1;
                        Audio322811.this.pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio322811.this.pendingRequestCode = -1;
                Audio322811.this.pendingPosition = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initDefaults();
                // When the service holds a different object from the same source, its current
                // track is carried into the new playlist: the service's index is kept if it still
                // points at the current item, otherwise the item is searched by identity and then
                // by URI. Example: the current item moved from index 3 to 5, so indexOf finds 5.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // A service playing another source keeps its playlist, and this method returns
                    // without handing anything over.
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new playlist, including -1, leaves its
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, so rows built from it show
                // the same play state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // The playlist is also handed over when the service had none, which makes this the
            // first playlist it receives.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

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
     * A textColor of -1 means derive the accent from the toolbar theme's primary text color; the
     * tint starts equal to the accent and becomes the theme's secondary text color when a toolbar
     * theme exists.
     */
    private void applyColors(int textColor) {
        // When the toolbar theme attribute resolves to 0 under -1, the accent keeps its previous
        // value.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.accentColor = textColor;
        }
        this.tintColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Sound types are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, as used by
     * getSoundTypeName; any other value throws there when a message is built.
     */
    private void setAsSound(int position, int type) {
        // The item is copied to external storage, so nothing is attempted unless that storage is
        // mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // Out-of-range positions give a null item and the could-not-get-item toast rather
                // than an exception.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The copy and the settings change run in SetRingtoneService, which gets
                        // the item, the playlist's audio folder and the sound type.
                        Intent messageIntent = new Intent(this, SetRingtoneService.class);
                        messageIntent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_ITEM", item);
                        messageIntent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        messageIntent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(messageIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Starts a track: the activity's playlist moves to the position first, then the service
     * receives that playlist and a play command carrying TRACK_INDEX through startService. The
     * item comes from the adapter, so with no adapter or no service nothing is sent.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setPlayWhenReady(false);
            Intent messageIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            messageIntent.putExtra("com.tordenor.fifthharmonysong.extra.TRACK_INDEX", position);
            startService(messageIntent);
            // Clearing the cached title view makes updateSeekBar look it up again and refresh the
            // title from the service.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updateSeekBar();
                return;
            }
            // When the service is not yet bound, the same intent is used to bind;
            // onServiceConnected then updates the controls.
            this.bindRequested = true;
            bindService(messageIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The text is kept in statusText, which is saved with the instance state and compared against
     * the no_track string by the player broadcast handling.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays: a builder with only id, modes and
     * activity class becomes the manager's current playlist, the array ids travel in the intent,
     * and the manager is told to save the result. The refresh action stays visible until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent messageIntent = new Intent("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322811_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio322811/playlist_803053_702461_322811";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio322811_PlaylistManager.setCurrentPlaylist(builder.build());
        messageIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322811_track_files);
        messageIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322811_track_titles);
        messageIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322811_track_descriptions);
        messageIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322811_track_types);
        messageIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", "Audio322811_playlist.json");
        messageIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(messageIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later swaps the playlist into it, then restores the
     * scroll position that savePlaybackState stored under listIndex.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio322811));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.hasSameSource(this.audioService.getPlaylist());
                // A pending refresh starts track 0 only if the service is stopped, or paused on
                // another playlist; the flag is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Preferences win, with OFF as the default when nothing is stored; valueOf throws if the
     * stored text is not a Repeat constant. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.Repeat getRepeatMode() {
        Playlist.Repeat repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.Repeat.valueOf(prefs.getString("REPEAT_MODE", Playlist.Repeat.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.Repeat.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.Order getShuffleMode() {
        Playlist.Order shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.Order.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.order;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.Order.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible, plus the playlist's
     * player state and current index; nothing is written when there is no layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstItemIndex);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service and a playlist both exist and the service's playlist has the same
     * source as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameSource(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) settings can be written without a grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The label is forced visible, since the timer may have stopped on a hidden phase; with no
     * cached label, the timer is left running.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }
    }

    /**
     * The pending request is cleared even when the menu does not exist yet, so a later menu build
     * does not show the action.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up on every call, since onStop clears the cached one; it is disabled
     * when the service is not playing this screen's playlist.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            int position;
            if (this.audioService.hasCurrentTrack()) {
                // The maximum is the track duration, so progress and seekTo values are in the same
                // units as getCurrentPosition.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is set here only when the cached title view is missing; playTrack
                // clears that cache to force it.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                position = this.audioService.getDuration();
                if (position != -1) {
                    setTotalTime(TimeFormat.format(position));
                } else {
                    setTotalTime("0:00");
                }
                // Each call while playing schedules a progress tick one second later.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                    // Only user drags are handled: the service seeks only while it plays this
                    // screen's playlist, but the time label follows the thumb in either case.
                    if (fromUser && Audio322811.this.audioService != null) {
                        if (Audio322811.this.isPlayingPlaylist()) {
                            Audio322811.this.audioService.seekTo(value);
                        }
                        Audio322811.this.setCurrentTime(TimeFormat.format(value));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist has to be registered as the manager's current playlist before the SAVE intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent messageIntent = new Intent("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.action.SAVE", null, this, Audio322811_PlaylistManager.class);
        messageIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", "Audio322811_playlist.json");
        Audio322811_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(messageIntent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu group id encodes the action and the item id carries the row position;
        // onContextItemSelected reads both back.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322811_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen; if the grant was given and
        // a request is pending, it continues through setSoundWithPermission, which next checks
        // storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and starts its current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent messageIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int playlistPosition = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    messageIntent.putExtra("com.tordenor.fifthharmonysong.extra.TRACK_INDEX", playlistPosition);
                    messageIntent.putExtra("com.tordenor.fifthharmonysong.extra.PLAYER_TYPE", 0);
                    startService(messageIntent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist's order, so it stays
                // consistent with the menu checks.
                if (getShuffleMode() == Playlist.Order.SEQUENTIAL) {
                    applyShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast naming
                // the new mode.
                Playlist.Repeat repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 goes straight to the base class.
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // The sound actions check for the settings grant first; without it,
                    // requestSettingsPermission sends the user to system settings and the request
                    // resumes in onActivityResult.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                            break;
                        }
                        requestSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                            break;
                        }
                        requestSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                            break;
                        }
                        requestSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (this.shareContextEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String descr = describeItem(audioItem);
                                // An item that yields no description is shared with the app name
                                // in the listening_to text instead.
                                String shareText = descr.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : descr;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is parked in pendingTrackItem and the progress dialog
                            // opened; onPrepareDialog for id 3 starts the fetch.
                            this.pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Only cacheable items that are not live streams can be downloaded; group
                        // 11 asks for autoplay and group 12 does not, and an unbound cache service
                        // is reached through an intent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent messageIntent = new Intent("com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                messageIntent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", audioItem.uri);
                                messageIntent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", true);
                                startService(messageIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent messageIntent = new Intent("com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            messageIntent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", audioItem.uri);
                            messageIntent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", false);
                            startService(messageIntent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setPlayWhenReady(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setPlayWhenReady(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean positionReset;
                        // Restart on the current playing track seeks the service to 0 and zeroes
                        // its cached progress; on any other row only the cached progress is
                        // zeroed, which needs the cache service; rows are redrawn only when
                        // something was reset.
                        if (this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                            }
                            positionReset = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                            positionReset = true;
                        } else {
                            positionReset = false;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // With the cache service bound the entry is deleted directly;
                            // otherwise a DELETE intent carries the URI.
                            if (this.cacheService != null) {
                                this.cacheService.delete(audioItem.uri);
                                break;
                            }
                            Intent messageIntent = new Intent("com.tordenor.fifthharmonysong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            messageIntent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", audioItem.uri);
                            startService(messageIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio322811_activity_title);
        // The controls layout is inflated into the stub with NO_ID, so the inflated root keeps the
        // id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the content layout must contain it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean savedShowingTrackInfo;
        if (savedInstanceState != null) {
            // A restored open dialog or an in-progress fetch both count as a track info dialog
            // that needs restoring.
            boolean wasShowing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            savedShowingTrackInfo = this.pendingTrackItem != null || wasShowing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Refresh action and expandability flags are restored so the menu rebuilds as before.
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedShowingTrackInfo = false;
        }
        this.pendingRefresh = false;
        // When the manager is not already loading, an expandable playlist is loaded from its JSON
        // file, accepting a copy up to 86400000 ms (one day) old; a fixed playlist is built from
        // the resource arrays and shown at once.
        if (!Audio322811_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322811_track_types, R.array.Audio322811_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Force a reload when restoring a track info dialog
                loadPlaylist(!this.showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio322811/playlist_803053_702461_322811";
                builder.fromResources(this, R.array.Audio322811_track_files, R.array.Audio322811_track_titles, R.array.Audio322811_track_descriptions, R.array.Audio322811_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start, and
            // the refresh action is shown if an expansion is running.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322811_track_types, R.array.Audio322811_track_files);
            }
            if (Audio322811_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Colors are first derived from the toolbar theme; onToolbarSwatchReady can apply explicit
        // ones later.
        applyColors(-1);
    }

    /**
     * Managed dialogs are built once per id and refilled in onPrepareDialog on each show: id 2 is
     * the track info view and id 3 the fetch progress.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        Audio322811.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        Audio322811.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request builds a fresh one; with no task it stays registered.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (Audio322811.this.trackInfoTask != null) {
                            Audio322811.this.trackInfoTask.cancel(true);
                            Audio322811.this.trackInfoTask = null;
                            Audio322811.this.pendingTrackItem = null;
                            Audio322811.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either forced onto the toolbar with its icon or removed from the menu.
        if (this.shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a refresh action requested
        // before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        // The service reference is dropped here, not when the connection is lost.
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu items need a playlist; without one they report unhandled and
                // fall through to the base class.
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.Repeat.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String messageText = "";
                // Share prefers the service's now-playing text plus the shareable URI of its
                // current item; without a current track in the service it describes the playlist's
                // current item; with nothing found it names the app.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }
                        messageText = messageText + serviceItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    messageText = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = messageText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : messageText;
                Intent messageIntent = new Intent("android.intent.action.SEND");
                messageIntent.setType("text/plain");
                messageIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(messageIntent);
                handled = true;
                break;
            // The shuffle items apply the mode but report unhandled, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.Order.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.Order.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback index are saved each time the screen is paused.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Each section (artist, album, year, stream info, description) hides its heading,
            // divider and text when its value is null or empty; a missing title shows the
            // track_has_no_title text instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description is laid
                            // out; scrolling earlier could be cut short by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio322811.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem feedItem = this.pendingTrackItem;
            if (feedItem != null) {
                // Live streams fetch stream metadata only when the URI is not the one that failed
                // last time; that stream goes straight to an empty info dialog.
                if (feedItem.trackType.isLiveStream()) {
                    if (hasNewHtml(feedItem.uri)) {
                        this.pendingTrackItem = feedItem;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.ItemListener() {
                            @Override
                            public void onItemLoaded(ShoutcastInfo info) {
                                Audio322811.this.showTrackInfo(feedItem, info);
                            }

                            @Override
                            public void onErrorMessage(String message, int code) {
                                // The failed URI is kept so it is not fetched again; the empty
                                // info that follows is shown above.
                                Audio322811.this.lastInfoHtml = feedItem.uri;
                            }
                        });
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(feedItem.uri);
                    } else {
                        showTrackInfo(feedItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = feedItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoReceived(TrackInfo result) {
                            Audio322811.this.trackInfoTask = null;
                            Audio322811.this.pendingTrackItem = null;
                            Audio322811.this.removeDialog(3);
                            Audio322811.this.trackInfoTitle = feedItem.title;
                            Audio322811.this.trackInfoAlbum = result != null ? result.album : feedItem.album;
                            Audio322811.this.trackInfoArtist = result != null ? result.artist : feedItem.artist;
                            Audio322811.this.trackInfoYear = result != null ? result.year : feedItem.year;
                            Audio322811.this.trackInfoShoutcast = "";
                            Audio322811.this.trackInfoDescription = feedItem.description;
                            Audio322811.this.trackInfoScrollY = 0;
                            Audio322811.this.showingTrackInfo = true;
                            Audio322811.this.showDialog(2);
                        }
                    };
                    // Assets are opened through the asset manager under the playlist's audio
                    // folder; other items are read by FileMetadataTask from their URI.
                    if (feedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String feedSrc = feedItem.uri;
                            String assetPath = this.playlist != null ? this.playlist.audioFolder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses "a.mp3" alone.
                            String assetFile = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + feedSrc : feedSrc;
                            assetInfoTask.execute(getAssets().openFd(assetFile));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio322811.this.showTrackInfo(feedItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                        this.trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(feedItem.uri);
                    }
                }
            } else if (this.handler != null) {
                // A prepare with no pending item removes the progress dialog through a post, so
                // the removal runs after this callback returns.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio322811.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The checked entries come from stored preferences, so the menu agrees with the
                // toolbar icons.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.Order.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.Repeat repeatMode = getRepeatMode();
                int indicatorResId;
                switch (repeatMode) {
                    case OFF:
                        indicatorResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        indicatorResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        indicatorResId = R.id.repeat_mode_all;
                        break;
                    default:
                        indicatorResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(indicatorResId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission and reuse the stored position; a denial
        // does nothing, and the pending request is cleared afterwards in every case, the base
        // class path included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again,
        // SAVED reloads a copy up to one day old, and any other status leaves the playlist as it
        // is.
        if (this.playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus playlistStatus = Audio322811_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate; the scroll position is read from the live
        // view only while the info dialog is open.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start binds with the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the
        // service if it is not running.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.tordenor.fifthharmonysong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tordenor.fifthharmonysong.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null, and onStop unregisters and clears
        // it, so registrations stay paired across start and stop cycles.
        if (this.audioServiceReceiver == null) {
            IntentFilter serviceIntents = new IntentFilter("com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED");
            serviceIntents.addAction("com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntents.addAction("com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED");
            serviceIntents.addAction("com.tordenor.fifthharmonysong.broadcast.TRACK_CHANGED");
            serviceIntents.addAction("com.tordenor.fifthharmonysong.broadcast.ERROR");
            serviceIntents.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, serviceIntents);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntents = new IntentFilter("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET");
            ringtoneIntents.addAction("com.tordenor.fifthharmonysong.SetRingtoneService.ERROR");
            ringtoneIntents.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneIntents);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistIntents = new IntentFilter("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntents.addAction("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntents.addAction("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntents.addAction("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntents.addAction("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.broadcast.ERROR");
            playlistIntents.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistIntents);
            }
        }
        // Controls are refreshed now; until the service connects this only disables the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when leaving, unless the manager is already saving it.
        if (this.playlistExpandable && !Audio322811_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding only when a bind was requested keeps unbindService from running without a
        // matching bindService.
        if (this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next updateSeekBar and setTrackTitle look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background alone; the text color is passed on, where
        // -1 again means derive it from the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout bottom = (LinearLayout) findViewById(R.id.music_controls);
            if (bottom != null) {
                bottom.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
