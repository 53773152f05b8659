/*
 * Runs the audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback by binding to AudioService and sending it intents.
 * Loading and metadata expansion happen in Audio322836_PlaylistManager, which hands its result
 * back through a static loaded-playlist holder and broadcasts that PlaylistManagerReceiver
 * handles. AudioServiceReceiver turns player broadcasts into seek bar, time, title and button
 * updates. Shuffle and repeat modes persist in a named preferences file and are pushed to both the
 * activity's playlist and the service's. The service binding and the three receivers are set up in
 * onStart and released in onStop, so broadcasts only reach the screen between those two calls.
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
 * Besides the control bar click listener, the activity serves as the adapter's track-click and
 * context-menu listener; refreshList passes it to the adapter for these roles, so row taps arrive
 * in onTrackClick and long presses in onCreateTrackContextMenu.
 */
public class Audio322836 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    static final String TAG = "Audio322836";

    /**
     * Named preferences file shared by setShuffleMode and loadShuffleMode (key PLAYLIST_MODE) and
     * by setRepeatMode and loadRepeatMode (key REPEAT_MODE); the list position and playback state
     * go instead to the activity's own getPreferences file in savePlaybackPosition, so the two
     * sets of values are stored apart.
     */
    static final String PREFERENCES_FILENAME = "com.tordenor.fifthharmonysong.AudioActivity";
    private static boolean sFirstLaunch = true;

    // Options
    int appNameId = -1;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    // Playlist
    private Playlist playlist;
    /**
     * Handed to the playlist manager on load, expand and save alike, so all three actions read and
     * write the same saved playlist file.
     */
    private static final String PLAYLIST_FILENAME = TAG + "_playlist.json";
    /**
     * Passed to the cache service's requestCache each time the cache service connects.
     */
    private final static String CACHE_FILENAME = TAG + "_cache.dat";

    // Maximum age of a saved playlist: one day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Track info dialog
    private View trackInfoView;
    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * branch on them, this one being the filled-in track info dialog.
     */
    static final int DIALOG_TRACKINFO_INFO = 2;
    /**
     * Progress dialog id; preparing this dialog in onPrepareDialog is what starts the metadata
     * fetch for pendingTrackInfoItem, so it must only be shown after that field is set.
     */
    static final int DIALOG_GETTING_TRACKINFO = 3;
    /**
     * Vertical scroll offset of the track info dialog, read from its scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog once the description is filled in;
     * reset to 0 whenever new info is shown so each track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog; onPrepareDialog hides a section (heading, divider and text)
     * when its field is null or empty, and every one of them is saved and restored through the
     * bundle keys below.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a Parcelable only while non-null, so
     * onCreate can tell that a fetch was interrupted by recreation and adjust the playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, kept so onDestroy and the progress dialog's cancel listener can cancel
     * it; showTrackInfo and the fetch listener clear it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    // KLUDGE: Tracking repeated HTML
    volatile String lastBadHtml;

    // Bundle keys
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate; each key pairs
     * with the field of the same meaning, and the scroll offset defaults to 0 when absent.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String SHOWING_TRACKINFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACKINFO_KEY = "GettingTrackInfo";
    private static final String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context menu group ids carry the action while the menu item id carries the row position, so
     * onContextItemSelected switches on getGroupId and indexes the playlist with getItemId.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACKINFO = 6;
    private static final int GROUP_DOWNLOAD_TO_CACHE = 11;
    private static final int GROUP_DOWNLOAD_TO_SD_CARD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART_AT_TIME = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    // Request code for the write settings screen
    private static final int PERMISSION_REQUEST_CODE = 50;

    // Interface elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set to null again when
     * needRefreshAction is false; showRefreshItem and hideRefreshItem check it before expanding or
     * collapsing its action view.
     */
    private MenuItem refreshMenuItem;

    // Runtime state
    private boolean playlistExpandable;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
     * this is set, and the flag survives recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu can start the
     * refresh spinner later; it is saved across recreation so a rotation during expansion keeps
     * the spinner.
     */
    private boolean progressStartPending;
    /**
     * Last text passed to setTrackTitle; saved in instance state and compared with the no_track
     * string to decide whether a stop or an empty now-playing update should blank the title.
     */
    private String statusText;
    /**
     * When true, refreshList or onServiceConnected starts playing from track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it, onPrepareDialog only fills the view when it is set, and
     * onSaveInstanceState only captures the scroll offset then.
     */
    boolean showingTrackInfo;

    /**
     * Read from PodcastPreferences in onStart; the intents sent to the service in this class carry
     * a fixed PLAYER_TYPE extra of 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBinding goes true when bindService is called and is not cleared by
     * onServiceConnected, so onStop's check covers both a pending and an established binding;
     * serviceBound follows the connection callbacks.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; methods here
     * null-check it because the bind completes asynchronously some time after onStart.
     */
    private AudioService audioService; // Manages MediaPlayer

    /**
     * Set by cacheConnection; the cache status task and the cache context menu actions read
     * cacheService, and several of those actions fall back to starting AudioCacheService with an
     * intent while it is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSession cacheBinding;
    /**
     * Cancelled and dropped in onStop so a status pass does not outlive the visible screen.
     */
    private CacheStatusTask cacheTask;

    /**
     * Registered in onStart and unregistered in onStop, like the audio and playlist receivers
     * below.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Related to settings and permissions
    private int pendingRequestType = -1;
    /**
     * Pending set-as action (one of the PERMISSION_TO_SET_* codes) and the playlist position it
     * applies to, carried across the asynchronous settings screen and permission prompt; -1 in
     * both means nothing is pending, and each deny, cancel or completion path resets both.
     */
    private int pendingItemId = -1;
    /**
     * These flags gate both adding the ringtone, notification, alarm and share entries to the
     * context menu and acting on them in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar with its icon
     * and removing it from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Background of the music controls bar, set from onToolbarSwatchReady when a frame color is
     * supplied.
     */
    private int toolbarColor;
    /**
     * Tints for the playback controls and texts (active) and for the shuffle and repeat indicators
     * when their mode is off (inactive); applyToolbarColors recomputes both from the toolbar theme
     * or from the swatch color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Visibility the blink runnable applies on its next run; flipped after each run so the current
     * time alternates.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the activity's
     * thread; showTrackInfo and the track info error paths use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioReceiver;

    private int rotation = -1;

    /**
     * Fills the track info fields from the item and optional Shoutcast data, then swaps the
     * progress dialog for the info dialog. The work is posted to handler so the dialog calls run
     * on the activity's thread whichever thread delivers the result, and the task and pending item
     * are cleared first so a late cancel of the progress dialog finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {

            @Override
            public void run() {
                // Dismiss the "please wait" dialog
                Audio322836.this.removeDialog(DIALOG_GETTING_TRACKINFO);

                // Show the track info
                StringBuilder shoutcastInfo = new StringBuilder();
                // Compared by reference with the shared empty value; a null or empty result keeps
                // only the item title and leaves the Shoutcast section empty, which hides it.
                if (info != null && info != ShoutcastInfo.empty()) {

                    // Set track info
                    final String lineBreak = System.getProperty("line.separator");
                    // Example: item title Radio and song title Tune give Radio, two line
                    // separators, then Tune, so the live song appears under the station name; an
                    // empty song title leaves just Radio.
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Set shoutcast info
                    if (info.onlineStatus != 0) {
                        // Any nonzero onlineStatus is reported as online.
                        shoutcastInfo.append(getString(R.string.metadata_status_online));
                    } else {
                        shoutcastInfo.append(getString(R.string.metadata_status_offline));
                    }
                    shoutcastInfo.append(lineBreak);
                    // Each statistic goes on its own line, formatted through a string resource
                    // that takes the numbers as arguments; the current listener line shows both
                    // current and unique counts.
                    shoutcastInfo.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                    shoutcastInfo.append(lineBreak);
                    shoutcastInfo.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    shoutcastInfo.append(lineBreak);
                    shoutcastInfo.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    shoutcastInfo.append(lineBreak);
                    shoutcastInfo.append(getString(R.string.metadata_bitrate, info.bitrate));
                    trackInfoShoutcast = shoutcastInfo.toString();
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Stream and fallback info never carry artist, album or year here, so
                // onPrepareDialog hides those three sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Reset so the new dialog starts at the top instead of reusing the previous
                // track's scroll offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                // Show the dialog
                Audio322836.this.showDialog(DIALOG_TRACKINFO_INFO);
            }
        });
    }

    /**
     * Ignores null or empty messages, which is how the menu-driven shuffle and repeat changes stay
     * silent; it updates the text of the one Toast instance instead of building a new one for each
     * message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio322836.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor for anything else,
     * which falls into the default branch along with SEQUENTIAL.
     */
    private void updateShuffleIcon(final Playlist.Order order) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a new order to both the activity's playlist and the one held by the audio service,
     * then updates the icon, stores the choice under PLAYLIST_MODE and shows the message if any.
     * The service's list is shuffled only when there is no activity playlist or hasSameOrder
     * reports that it differs from the freshly shuffled activity list.
     */
    private void setShuffleMode(Playlist.Order newOrder, String message) {
        if (playlist != null) {
            playlist.order = newOrder;
            if (newOrder == Playlist.Order.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null) {
            current.order = newOrder;
            if (newOrder == Playlist.Order.SHUFFLE && (playlist == null || !current.hasSameOrder(playlist))) {
                current.shuffle();
            }
        }
        updateShuffleIcon(newOrder);
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                // commit writes synchronously, so loadShuffleMode called right afterwards, as
                // onPrepareOptionsMenu and the next button click do, already sees the new value.
                editor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Shows the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise, tinted
     * with the active color unless repeat is OFF or unknown.
     */
    private void updateRepeatIcon(final Playlist.Repeat repeat) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorText = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorText);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the activity's playlist
     * directly, then is stored under REPEAT_MODE; both the button cycle in onClick and the menu
     * read the stored value back through loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.Repeat newRepeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeat);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeat;
        }
        updateRepeatIcon(newRepeat);
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeat.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Storage step of the set-as flow, reached once write-settings access is available. With
     * external storage write permission it calls setTrackAsType at once and clears the pending
     * state; without it the system prompt uses the PERMISSION_TO_SET_* code as its request code
     * and onRequestPermissionsResult finishes with pendingItemId. A rationale dialog comes first
     * when the platform asks for one, and declining or cancelling it clears the pending state.
     */
    private void requestStoragePermissionThenSet(final int storageRequest, int itemId) {

        // Set up the next request after this one
        pendingRequestType = storageRequest;
        // Stored before any prompt because the dialog button and the permission result arrive
        // later and only have these fields to go on.
        pendingItemId = itemId;

        // Do we have permission to write?
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Explain why the permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                // Request permission, retaining the request type for the callback
                                ActivityCompat.requestPermissions(Audio322836.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }

                            default:

                                // Deny
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Deny
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {

                // Just request permission, retaining the request type for the callback
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequest);
            }

            // Grant
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code sets nothing but
            // still clears the pending state below.
            switch (storageRequest) {
                case PERMISSION_TO_SET_RINGTONE: {
                    setTrackAsType(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_TO_SET_NOTIFICATION_SOUND: {
                    setTrackAsType(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_TO_SET_ALARM_SOUND: {
                    setTrackAsType(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                // Ignore
            }
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Actions understood by the playlist manager service: load the saved file, save the current
     * playlist, or expand the playlist from the resource arrays.
     */
    private static final String PLAYLIST_LOAD_ACTION = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_SAVE_ACTION = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_EXPAND_ACTION = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.action.EXPAND";

    /**
     * Asks the playlist manager service to load the saved playlist file with a maximum age in
     * milliseconds; onCreate passes the one-day limit or 0, onRestart the one-day limit. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
     * to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent playlistService = new Intent(PLAYLIST_LOAD_ACTION, null, this, Audio322836_PlaylistManager.class);
        playlistService.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistService.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistService);
    }

    /**
     * False for a null uri or for the uri last recorded in lastBadHtml, so a stream whose metadata
     * came back empty is not fetched again in a row; any other uri is fetched.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /***
     * Hands a freshly loaded playlist to the audio service, keeping the current track if the service was playing it
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds a list that is a
        // different instance from the activity's and comes from another source, the service is
        // left alone; otherwise the new list receives the service's current track position and
        // player state, then replaces the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.initDefaults();
                if (!current.isSameInstance(playlist)) {
                    if (!current.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept when it still points at the item the
                    // service reports as current; otherwise the playing item is looked up in the
                    // new list, first with indexOf and then by its uri, leaving -1 when neither
                    // finds it or nothing is playing.
                    int index = current.getCurrentIndex();
                    // Example: the service's index 2 holds X but it reports Y as current, so
                    // indexOf(Y) in the new list, say 4, becomes the index; had index 2 still held
                    // Y, 2 would be used in the new list unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list is ignored, leaving the new list's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the activity's list reflects the service's player state;
                // savePlaybackPosition stores this value from playlist.playerState.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            // The error counter is reset whenever a list is handed to the service; the other
            // handover points in this class do the same.
            audioService.errorCount = 0;
        }
    }

    /**
     * Background pass over the activity's playlist that brings the cache service's records in
     * line: downloaded entries are marked not downloaded when Wi-Fi is unavailable or their file
     * is gone, queued items start downloading when mobile data is up, and the playing item's state
     * follows the audio service. It returns whether anything changed so onPostExecute redraws the
     * list only once.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground reads the playlist and services
         * through it without a null check.
         */
        Audio322836 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;

            // Having a playlist there's work we need to check, regardless of whether the audio service is bound
            if (activity.playlist != null && activity.cacheService != null) {
                // Network availability is read once per pass, so every item in one run is judged
                // against the same state.
                boolean wifiAvailable = NetworkState.isWifiAvailable();
                boolean mobileAvailable = NetworkState.isMobileAvailable();

                // If there's an audio service do slightly different stuff
                if (activity.audioService != null) {
                    // Only when the service plays a list from the same source is there a real
                    // playing item to match; otherwise rows are compared against
                    // AudioItem.empty().
                    boolean isPlayingPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled is checked on every step so the cancel issued in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);

                            // Check cache status
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Is the item in cache?
                                if (cacheItem.downloaded) {

                                    // Either network is gone or file is gone from sdcard?
                                    if (!wifiAvailable || !(activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Check status
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts only when mobile data is available and the
                                // item is cacheable and not a live stream.
                                if (mobileAvailable && state == CacheItem.CacheState.QUEUED) {

                                    // Start queued item
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                    // If needed, set to stopped
                                    if (!isPlayingPlaylist || !isPlayingItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If this is the item being played
                            if (isPlayingPlaylist && isPlayingItem) {

                                // If player is running
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }

                                    // If player is paused
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    // If there's no audio service
                } else {
                    // Without a service only the downloaded-file check runs; playing states and
                    // queued downloads are left as they are.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!wifiAvailable || !(activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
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

        @Override
        protected void onCancelled() {

            // Nothing to do
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for an uncancelled pass that changed something while the
            // list exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binding callbacks for the audio service. The service object is taken from the binder's
     * serviceReference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from its reference; the
            // screen is then synced from the service: progress bar, paused blinking, playlist
            // handover and the mode icons.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Set the progress bar
            updateProgressBar();

            // If service is in paused state, start blinking
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {

                // Start blinking, if the timer exists
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Should we reload the playlist?
            if (playlist != null && audioService != null) {
                // Reconciling playlists: a missing or empty service list receives the activity's;
                // a service list from the same source replaces the activity's so both share one
                // object and the adapter is pointed at it; a list from another source keeps
                // playing and the activity keeps its own.
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {

                    // The service has no playlist yet, so send it ours
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    // setPlayWhenReady(false) hands the list over without starting playback.
                    audioService.setPlayWhenReady(false);

                    // Otherwise, both the activity and the audio service have a playlist so see if
                    // they match
                } else if (playlist.hasSameSource(current)) {

                    // Activity and service both have playlists, and they match so use the service's
                    playlist = current;
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);

                    // Let the adapter know, assuming there is one
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending auto-play is served here when the service connects after the playlist
                // already exists.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat buttons
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The stored reference is what the cache status task and the cache menu actions use;
            // requesting CACHE_FILENAME follows immediately.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Restore data of files that are already in cache
            cacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time between visible and invisible; the Preparing,
            // Playing and Stopped handlers stop the timer and force the view visible so it is not
            // left hidden after playback resumes or stops.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service and reposts itself on the seek bar
     * one second later while the player is playing; updateProgressBar makes the first post, and
     * once playback stops the chain ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {

                // Only update if progress bar exists
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // When the service reports -1 the time text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /***
     * Receiver for broadcasts from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Success
            if ("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            // Failure
            else if ("com.tordenor.fifthharmonysong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /***
     * Receiver for broadcasts from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // PLAYLIST_LOADED: the manager has read the saved file; its playlist is taken from the
            // manager's static holder and replaces the activity's, with the stored repeat and
            // shuffle modes applied on top.
            if ("com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the activity's playlist is replaced, so it compares the
                // service's list with the old one; it is also true when the service has no list at
                // all.
                final boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
                final Playlist.Repeat savedRepeat = loadRepeatMode();
                final Playlist.Order savedOrder = loadShuffleMode();

                // Get the playlist
                final Playlist downloadedPlaylist = Audio322836_PlaylistManager.getLoadedPlaylist();
                if (downloadedPlaylist != null) {

                    // Replace the placeholder playlist with it
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.order = savedOrder;

                    // Update the audio service
                    updateServicePlaylist(playlist);

                    // Reload the list
                    refreshList();

                    // Update the shuffle and repeat buttons
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save the playlist file
                    savePlaylistFile();

                    // If the audio service was playing a playlist, update it to this one
                    if (isPlaying) {
                        // Runs after updateServicePlaylist, so the service ends up with this list
                        // even when that method left the service's list in place.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Get the progress bar up to date
                    updateProgressBar();

                    // If service is in paused state, make sure we're blinking
                    if (audioService != null) {
                        // Blinking is restarted only if the service is paused on this playlist,
                        // since the receivers were not listening while the activity was stopped.
                        if (isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {

                            // Start blinking, if the timer exists
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED: there is no usable saved file, so the playlist is rebuilt from
                // resources by expanding it.
                expandPlaylist();
            } else if ("com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Is the audio service playing?
                final boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
                final Playlist.Repeat savedRepeat = loadRepeatMode();
                final Playlist.Order savedOrder = loadShuffleMode();

                // Get the playlist
                final Playlist newPlaylist = Audio322836_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {

                    // Replace the placeholder playlist with it
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.order = savedOrder;

                    // Update the audio service
                    updateServicePlaylist(playlist);

                    // Reload the list
                    refreshList();

                    // Update the shuffle and repeat buttons
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // If the audio service was playing a playlist, update it to this one
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do
            } else if ("com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING changes the screen, by hiding the refresh spinner that
                    // expandPlaylist showed; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /***
     * Receiver for broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's broadcasts into screen updates, but only while the service plays a
     * list from this activity's playlist source, so another playlist's state never reaches these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Suppress display if a different playlist is playing
            if (isPlaylistPlaying()) {

                // State changed?
                if ("com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED".equals(action)) {

                    // Unpack parameters
                    final String stateString = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.STATE");
                    final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                    // Act on state
                    switch (state) {
                        // Preparing: show the service's now-playing text, switch to the pause
                        // button, stop blinking and zero the position.
                        case Preparing:

                            // Update the text in the bar
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Update the buttons
                            updatePlayPauseButtons(true);

                            // Stop blinking
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Set progress to 0
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing: re-syncing the progress bar also restarts the one-second
                        // updater chain, then the pause button shows and blinking stops.
                        case Playing:
                            updateProgressBar();

                            // Update the buttons
                            updatePlayPauseButtons(true);

                            // Stop blinking
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Paused: show the play button and blink the current time.
                        case Paused:

                            // Update the buttons
                            updatePlayPauseButtons(false);

                            // Start blinking, if the timer exists
                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        // Stopped: zero the bar and time, show the play button, stop blinking, and
                        // blank the title unless it already reads no_track.
                        case Stopped:
                            // The seek bar reference is dropped in onStop, so it is looked up
                            // again before zeroing.
                            if (seekBar == null) {
                                // Hook up progress bar now
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // Zero the timer
                            setCurrentTimeText("0:00");

                            // Update the buttons
                            updatePlayPauseButtons(false);

                            // Stop blinking
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title unless it already shows "no track"
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:

                            // Nothing to do
                            break;
                    }

                    // Refresh the list to show the new state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the whole list so row indicators follow the
                    // player.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // Track position changed?
                else if ("com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.tordenor.fifthharmonysong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }

                // Track text changed?
                else if ("com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows no_track; a non-empty text while the player is
                    // stopped and the title is anything but no_track blanks the title instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }

                // Error occurred?
                else if ("com.tordenor.fifthharmonysong.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.ERROR_MESSAGE");
                    // A missing message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    ///////////////////////////////////////////////////////////////
    // Activity overrides
    ///////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores dialog and spinner state, and starts getting a playlist: an
        // expandable playlist is loaded from its saved file by the playlist manager, while a plain
        // one is built from resource arrays on the spot. If the manager is already busy, only the
        // flags and the spinner are restored.
        super.onCreate(savedInstanceState);

        // Set the title of the activity
        setToolbarTitle(R.string.Audio322836_activity_title);

        // Inflate the music controls
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated controls bar with the id from its own
        // layout rather than one assigned by the stub; a failed inflation hides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControlsBar = musicControlsStub.inflate();
            if (musicControlsBar == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Hook up buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // All six control buttons share this activity as click listener; onClick tells them
            // apart by view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Hook up the recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
        // which fits the frequent notifyDataSetChanged calls.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the string id of the app name
        if (appNameId == -1) {
            // Looked up once; the share actions use it for their fallback subject.
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore the saved state
        boolean hasPendingTrackInfoItem = false;
        // State is restored before playlist loading so the saved dialog flags can choose the
        // load's maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACKINFO_KEY);
            // A non-null pending item means a track info fetch was under way when the activity was
            // torn down.
            hasPendingTrackInfoItem = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        autoPlayPending = false;

        // If the playlist isn't being loaded, check to see if metadata exists
        if (!Audio322836_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays; an expandable list
            // gets the refresh action and is loaded through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio322836_track_types, R.array.Audio322836_track_files);
            if (playlistExpandable) {
                // Maximum age 0 is passed when a track info dialog was showing or being fetched,
                // and the one-day limit otherwise.
                needRefreshAction = true;

                // Force an update if no info dialog is involved
                startPlaylistLoad((showingTrackInfo || hasPendingTrackInfoItem) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {

                // Build the playlist straight from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same playlist id, expand mode, activity class name and stored modes are used
                // in expandPlaylist, so a built list and an expanded one are configured alike.
                builder.playlistId = "Audio322836/playlist_803053_702461_322836";
                builder = builder.fromResources(this, R.array.Audio322836_track_files,
                        R.array.Audio322836_track_titles, R.array.Audio322836_track_descriptions,
                        R.array.Audio322836_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.order = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {

            // Initialize instance variables
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are computed as above but
                // no load is started, since the manager already has work running.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio322836_track_types, R.array.Audio322836_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Start/restart progress indicator
            if (Audio322836_PlaylistManager.isExpanding(this)) {
                // If expansion is in progress, the spinner is shown now or queued until the menu
                // is built.
                showRefreshItem();
            }
        }

        // Client takes over volume when activity is resumed
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // Screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Update control colors
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is under way, so onCreate's getParcelable returns null
        // otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACKINFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACKINFO_KEY, showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACKINFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Storing the list position and playback state on each pause lets refreshList scroll back
        // to the same row later.
        super.onPause();

        // Remember the list position and playback state
        savePlaybackPosition();

        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track info fetch is cancelled and the service reference dropped when the
        // activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        // Returning from the stopped state, an expandable playlist is refreshed according to the
        // manager's last status: EXPANDED re-expands, SAVED reloads the file with the one-day
        // limit, and any other status starts nothing.
        super.onRestart();

        // Update metadata if it's expired
        if (playlistExpandable) {
            AdHelper.refreshAds();

            // Restart playlist loader
            PlaylistStatus status = Audio322836_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322836_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int framePrimaryColor, int toolbarTextColor) {

        // Only recolor the controls bar when a frame color was supplied
        if (framePrimaryColor != -1) {
            toolbarColor = framePrimaryColor;
            final LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        // A toolbarTextColor of -1 makes applyToolbarColors fall back to the toolbar theme's
        // primary text color.
        applyToolbarColors(toolbarTextColor);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist and metadata if needed
        if (playlistExpandable && !Audio322836_PlaylistManager.isSaving(this)) {
            // Skipped while a save is running, so a second save is not started on top of it.
            savePlaylistFile();
        }

        // Cancel the cache status check
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // If we're holding a service, or a bind is pending, let it go
        if (serviceBinding) {
            // This unbinds both a finished and a pending bind, and clears both flags so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unhook receivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dump UI elements
        trackTitleView = null;
        // The cached title and seek bar are dropped so the next setTrackTitle and
        // updateProgressBar look them up again; a null title view also makes updateProgressBar
        // reload the title from the service.
        seekBar = null;

        // Get rid of the refresh spinner thing
        hideRefreshItem();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, starting it if needed
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart before the callback arrives
            // does not bind again.
            serviceBinding = true;

            Intent intent = new Intent("com.tordenor.fifthharmonysong.audio.action.START", null, this, AudioService.class);
            // The start intent names AudioService explicitly and asks for auto-creation, so
            // binding also creates the service if it is not running.
            intent.putExtra("com.tordenor.fifthharmonysong.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Hook up to the audio service so we can get status change notices
        if (audioReceiver == null) {
            // Player broadcasts the screen listens to; AudioServiceReceiver acts on them only
            // while this playlist is playing.
            final IntentFilter filter = new IntentFilter("com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenor.fifthharmonysong.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenor.fifthharmonysong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Hook up to the SetRingtoneService so we can get result notices
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenor.fifthharmonysong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Hook up to the PlaylistManager so we can get result notices
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Get the play/pause/stop buttons right and start the progress bar if the correct music service is active
        updateProgressBar();
    }

    /**
     * Writes the first fully visible row, the playlist's player state name and its current index
     * to the activity's private preferences; refreshList scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {

            // Note the first visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            } // An empty list reports NO_POSITION
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles the Play button: hands the activity's playlist to the service and starts it at the
     * playlist's current index, or at 0 without a playlist; nothing happens before the service is
     * bound.
     */
    private void routePlay() {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tordenor.fifthharmonysong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.tordenor.fifthharmonysong.extra.PLAYER_TYPE", 0);
            startService(intent);
        }
    }

    /**
     * Runs each time a managed dialog is about to show: for the info dialog it fills every section
     * from the trackInfo fields, and for the progress dialog it starts fetching
     * pendingTrackInfoItem's metadata, whose listener later calls showTrackInfo or fills the
     * fields itself to swap dialogs.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Populate the info dialog
        if (id == DIALOG_TRACKINFO_INFO) {
            // trackInfoView exists only after onCreateDialog inflated it.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, Shoutcast and description all follow one pattern: heading,
                // divider and text are shown together when the field has text, and all three are
                // gone otherwise.
                final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                final View albumDivider = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                final View yearDivider = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a runnable posted to the scroll view so
                        // it runs after the newly set description has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

            // Get ready to get the track info
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            // A null pending item means there is nothing to fetch, so the progress dialog is
            // removed through the handler.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get Shoutcast data by uri, unless that uri last came back empty, in
                // which case the empty result is shown without a new request.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask.ItemListener listener = new MetadataFetchTask.ItemListener() {

                            @Override
                            public void onItemLoaded(ShoutcastInfo info) {

                                // KLUDGE: Tracking retries
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                } else {
                                    showTrackInfo(item, info);
                                }

                                // Clean up
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                            }

                            @Override
                            public void onErrorMessage(String message, int code) {
                                // The empty info that follows a failure is handled above.
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other tracks read tag metadata through TrackInfoLoadedListener: assets
                    // through an AssetFileDescriptor, everything else by uri.
                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {

                            String uri = item.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            // Example: audioFolder music and uri a.mp3 open music/a.mp3 from the
                            // assets; a null or empty folder opens a.mp3 as is.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(afd);
                        } catch (IOException ioe) {
                            // When the asset cannot be opened the dialog still appears, showing
                            // only the item's title and description.
                            ioe.printStackTrace();

                            // Get rid of the progress dialog
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Set track info
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        // Show the dialog
                                        removeDialog(DIALOG_GETTING_TRACKINFO);
                                        showDialog(DIALOG_TRACKINFO_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }

            } else {

                // Hide the progress spinner
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates each managed dialog once; the info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its widgets.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Tear off the track info dialog
        Dialog dialog = null;
        if (id == DIALOG_TRACKINFO_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Dismissing by OK or by cancel clears showingTrackInfo, so the dialog is not
                    // refilled and its scroll is no longer saved.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();

            // Create the "please wait" dialog
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait stops the fetch and forgets the item; with no task
                    // running the dialog simply closes.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
            });
            dialog = progress;
        }
        if (dialog == null) {
            // Any other id goes to the base class.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // Play
            if (id == R.id.play) {
                routePlay();

                // Pause
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Stop
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Back
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the activity's playlist cursor moves and the list is redrawn,
                // without starting playback, and with no playlist a toast reports it.
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Forward
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Shuffle
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist's, so it flips
                // whatever setShuffleMode last saved.
                Playlist.Order order = loadShuffleMode();
                if (order == Playlist.Order.SEQUENTIAL) {
                    setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                // Repeat
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                final Playlist.Repeat repeat = loadRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                }

            }
        }
    }

    /***
     * Kickstarts playback of the track at the given position
     */
    private void playTrackAt(int position) {
        // The activity's cursor moves even when playback cannot start, so the list's selection
        // still follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the item we're playing
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is resolved through the adapter; a position it cannot resolve or a missing
        // service skips playback. Nulling trackTitleView below makes the next updateProgressBar
        // reload the title from the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayWhenReady(false);

            // Start the service
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tordenor.fifthharmonysong.extra.TRACK_INDEX", position);

            // Play music!
            startService(intent);

            // Reset now playing track title
            trackTitleView = null;

            // Hook up to the audio service so we can get status change notices
            if (!serviceBound) {
                // When not yet bound, binding with the play intent leaves the progress bar setup
                // to onServiceConnected; when bound, it is refreshed right away.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {

                // Update progress
                updateProgressBar();
            }
        }
    }

    ///////////////////////////////////////////////////////////////
    // Utility methods
    ///////////////////////////////////////////////////////////////

    private String describeTrack(AudioItem item) {
        // Builds the share text for an item: the title with album, artist and year in parentheses
        // where present, plus the uri when the item allows sharing it, or the uri alone when there
        // is no title. The result always goes through the listening_to format, so even a null item
        // yields that string with an empty subject.
        String subject = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                boolean hasMetadata = hasAlbum || hasArtist || hasYear;
                // Example: title Song, album A, artist B and no year give Song (A, B); title Song
                // with none of the three gives just Song.
                if (!hasMetadata) { // No metadata
                    subject = title;
                } else { // Has album, artist and/or year metadata
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(title);
                    buffer.append(" (");
                    if (hasAlbum) {
                        buffer.append(album);
                        if (hasArtist) {
                            buffer.append(", ");
                            buffer.append(artist);
                        }
                        if (hasYear) {
                            buffer.append(", ");
                            buffer.append(year);
                        }
                    } else if (hasArtist) {
                        buffer.append(artist);
                        if (hasYear) {
                            buffer.append(", ");
                            buffer.append(year);
                        }
                    } else if (hasYear) {
                        buffer.append(year);
                    }
                    buffer.append(")");
                    subject = buffer.toString();
                }

                // Append the URI when the item wants it shared
                if (item.hasShareableUri()) {
                    // Example: Song (A, B) with a shareable uri becomes Song (A, B), a space, then
                    // the uri.
                    StringBuilder buffer = new StringBuilder();
                    if (subject.length() > 0) {
                        buffer.append(subject);
                        buffer.append(" ");
                    }
                    buffer.append(item.uri);
                    subject = buffer.toString();
                }

                // No title, so fall back to the URI
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    subject = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, subject);
    }

    /**
     * Request codes for the storage permission step; they double as pendingRequestType values and
     * stay apart from PERMISSION_REQUEST_CODE used for the settings screen.
     */
    private static final int PERMISSION_TO_SET_RINGTONE = 1;
    private static final int PERMISSION_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_TO_SET_ALARM_SOUND = 3;

    /**
     * Final step of the set-as flow: checks that external storage is mounted, the position is
     * valid, the track is not a live stream and, for a ringtone, that the device has telephony,
     * then hands the item, its audio folder and the RingtoneManager type to SetRingtoneService.
     * Each refusal shows a toast, several of them naming the sound type.
     */
    private void setTrackAsType(int itemId, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        final String label = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String label = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display labels and throws
     * IllegalArgumentException for any other value; setTrackAsType is only called with these three
     * in this class.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    ///////////////////////////////////////////////////////////////
    // Implementation of TrackClickListener
    ///////////////////////////////////////////////////////////////
    @Override
    public final void onTrackClick(int whichTrack) {
        // A row tap plays that track at once through playTrackAt.
        if (whichTrack >= 0) {
            // Play the clicked track
            playTrackAt(whichTrack);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Implementation of ContextMenuListener
    ///////////////////////////////////////////////////////////////
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int selectedPosition) {
        // Builds the long-press menu for a row: each entry's item id is the row position, which
        // onContextItemSelected uses as the playlist index. Nothing is added for an invalid
        // position; track info needs a real item, while the other entries depend only on their
        // allowed flags.
        if (playlist != null && playlist.isValidIndex(selectedPosition)) {
            final AudioItem selectedItem = playlist.getItem(selectedPosition);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                // Optional track info
                menu.add(GROUP_TRACKINFO, selectedPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsType.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, selectedPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, selectedPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) menu.add(GROUP_ALARM, selectedPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed) {
                menu.add(GROUP_SHARE, selectedPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////////////////
    // Menus
    ///////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; if a refresh started before the
        // menu existed, its spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        {
            // Checks the submenu entry matching the stored shuffle mode each time the menu opens,
            // so it follows changes made with the toolbar buttons.
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    MenuItem submenuItem = submenu.findItem(loadShuffleMode() == Playlist.Order.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (submenuItem != null) {
                        submenuItem.setChecked(true);
                    }
                }
            }
        }
        // Set repeat mode
        {
            // Same for repeat: the stored mode picks which of the three submenu entries is
            // checked, OFF being the default.
            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                MenuItem submenuItem = null;
                SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    Playlist.Repeat repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case ONE_TRACK:
                            submenuItem = submenu.findItem(R.id.repeat_mode_single);
                            break;
                        case ALL_TRACKS:
                            submenuItem = submenu.findItem(R.id.repeat_mode_all);
                            break;
                        case OFF:
                        default:
                            submenuItem = submenu.findItem(R.id.repeat_mode_off);
                            break;
                    }
                    if (submenuItem != null) {
                        submenuItem.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh stores the list position first, then re-expands the playlist from resources
            // with the spinner running.
            case R.id.refresh: // Refresh
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so the base class also receives them;
                // the null message keeps them silent.
                setShuffleMode(Playlist.Order.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.Order.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat entries act only when a playlist exists; otherwise they fall through to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:

                // Share the current track
                String subject = "";

                // Does the service have a track?
                if (audioService != null && audioService.hasCurrentTrack()) {

                    // Describe the track
                    final String title = audioService.getNowPlayingText();
                    // Example: a service title Song gives the listening_to text for Song, and a
                    // shareable uri is appended after a space; the no_track text is never used as
                    // the title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }

                    // Append the URI if the item wants it shared
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + playingItem.uri;
                    }

                    // Otherwise describe the selected track
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a current service track, the playlist's selected track is described
                    // instead.
                    final AudioItem selectedItem = playlist.getCurrentItem();
                    subject = describeTrack(selectedItem);
                }

                // Don't send empty subject lines
                if (subject.length() == 0) {
                    // The fallback subject uses the app name looked up in onCreate.
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(share);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio322836.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
            // nop
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the menu group and treats the item id as the playlist position; an id of
        // -1 or an unknown group goes to the base class.
        boolean handled = true;
        int whichItem = item.getItemId();
        if (whichItem != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:

                    // See if we can write to the user's settings
                    if (ringtoneAllowed) {
                        // Setting a sound takes two permission steps: write-settings access first,
                        // which canWriteSettings reports as granted before API 23, then external
                        // storage; requestWriteSettingsThenSet sends the user to settings and
                        // onActivityResult resumes at the storage step.
                        if (canWriteSettings()) {

                            // Check for storage permission
                            requestStoragePermissionThenSet(PERMISSION_TO_SET_RINGTONE, whichItem);
                        } else {

                            // Required, but we don't have permission. Request it.
                            requestWriteSettingsThenSet(PERMISSION_TO_SET_RINGTONE, whichItem);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:

                    // See if we can write to the user's settings
                    if (notificationAllowed) {
                        if (canWriteSettings()) {

                            // Check for storage permission
                            requestStoragePermissionThenSet(PERMISSION_TO_SET_NOTIFICATION_SOUND, whichItem);
                        } else {

                            // Required, but we don't have permission. Request it.
                            requestWriteSettingsThenSet(PERMISSION_TO_SET_NOTIFICATION_SOUND, whichItem);
                        }
                    }
                    break;

                case GROUP_ALARM:

                    // See if we can write to the user's settings
                    if (alarmAllowed) {
                        if (canWriteSettings()) {

                            // Check for storage permission
                            requestStoragePermissionThenSet(PERMISSION_TO_SET_ALARM_SOUND, whichItem);
                        } else {

                            // Required, but we don't have permission. Request it.
                            requestWriteSettingsThenSet(PERMISSION_TO_SET_ALARM_SOUND, whichItem);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareAllowed) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(whichItem);
                            if (selectedItem != null) {
                                // Uses the same description as the toolbar share of a selected
                                // track.
                                String subject = describeTrack(selectedItem);

                                // Don't send empty subject lines
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case GROUP_TRACKINFO:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(whichItem);
                        if (selectedItem != null) {
                            // Showing the progress dialog is what starts the fetch in
                            // onPrepareDialog, so the item is stored first.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(whichItem);
                        if (selectedItem != null) {
                            // The cache and SD card actions differ only in the last download flag
                            // when the cache service is bound, and in the AUTOPLAY extra when the
                            // service is started instead; only cacheable non-stream items qualify.
                            if (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {

                                // If the cache is alive
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true);
                                } else {

                                    // Start download service
                                    final Intent intent = new Intent("com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_TO_SD_CARD:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(whichItem);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {

                                // If the cache is alive
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {

                                    // Start download service
                                    final Intent intent = new Intent("com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (cacheService != null) {
                            final AudioItem selectedItem = playlist.getItem(whichItem);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;

                case GROUP_PLAY:
                    playTrackAt(whichItem);
                    break;

                case GROUP_RESUME:
                    playTrackAt(whichItem);
                    break;

                case GROUP_PAUSE:
                    // Pause and stop act only on the row the service is currently playing from
                    // this same playlist source.
                    if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(whichItem)) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        final Intent playerIntent = new Intent(audioService.getPauseAction(), null, Audio322836.this, audioService.getClass());
                        startService(playerIntent);
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(whichItem)) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        final Intent playerIntent = new Intent(audioService.getStopAction(), null, Audio322836.this, audioService.getClass());
                        startService(playerIntent);
                    }
                    break;

                case GROUP_RESTART_AT_TIME:
                    if (playlist != null && audioService != null) {
                        // Restarting the current track seeks the player to 0; for any track the
                        // cache's stored progress is reset to 0 when the cache service is bound,
                        // and the list is redrawn if either happened.
                        final boolean isCurrent = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(whichItem);
                        boolean refresh = false;
                        if (isCurrent) {
                            refresh = true;
                            audioService.errorCount = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(whichItem), 0);
                            }
                        } else if (cacheService != null) {
                            refresh = true;
                            cacheService.setProgress(playlist.getItemUri(whichItem), 0);
                        }
                        if (refresh) {

                            // Refresh the adapter
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(whichItem);
                        if (selectedItem != null) {

                            // If the cache is alive
                            if (cacheService != null) {
                                // With the cache service bound the delete is direct; otherwise the
                                // service is started with a DELETE intent carrying the uri.
                                cacheService.delete(selectedItem.uri);
                            } else {

                                // Start the cache service to delete the file
                                final Intent intent = new Intent("com.tordenor.fifthharmonysong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Completes the storage permission step: the request code picks the sound type and
        // pendingItemId the track; a denial does nothing beyond clearing the pending state below.
        switch (requestCode) {
            case PERMISSION_TO_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_TO_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_TO_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

        // Reset the request type in case one wasn't dispatched
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * Seeds the manager's static holder with a base playlist carrying this activity's id and
     * modes, then asks the manager service to fill it from the resource arrays and save it to
     * PLAYLIST_FILENAME; completion arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner
     * runs until then.
     */
    private void expandPlaylist() {
        final Intent playlistService = new Intent(PLAYLIST_EXPAND_ACTION, null, getApplicationContext(), Audio322836_PlaylistManager.class);

        // Set up the base playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio322836/playlist_803053_702461_322836";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio322836_PlaylistManager.setLoadedPlaylist(builder.build());

        // Add metadata and save auto-expanded playlist file when loading is complete
        playlistService.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322836_track_files);
        playlistService.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322836_track_titles);
        playlistService.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322836_track_descriptions);
        playlistService.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322836_track_types);
        playlistService.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistService.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistService);

        // Show the refresh progress
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * listIndex stored by savePlaybackPosition, 0 when none was stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter recyclerViewAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322836);
                recyclerView.setAdapter(recyclerViewAdapter);
            } else {
                // Just refresh the adapter's dataset
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                final int index = sp.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

            // Play from the beginning if requested
            if (autoPlayPending && playlist != null && audioService != null) {
                // Auto-play starts track 0 only when the service is stopped, or paused on a
                // different playlist, so a paused track of this same list is not restarted.
                boolean isPlaylistPlaying = playlist.hasSameSource(audioService.getPlaylist());

                // If we aren't playing anything, start
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when never set; since valueOf returns a constant or
     * throws, the fallback to the playlist or service is reached only when the preferences object
     * is null.
     */
    private Playlist.Repeat loadRepeatMode() {
        Playlist.Repeat repeat = null;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            repeat = Playlist.Repeat.valueOf(pref.getString("REPEAT_MODE", Playlist.Repeat.OFF.name()));
        }
        if (repeat == null) {
            // Set state from the playlist if it's available
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else repeat = Playlist.Repeat.OFF;
        }
        return repeat;
    }

    /**
     * Same as loadRepeatMode for the shuffle order, SEQUENTIAL when never set.
     */
    private Playlist.Order loadShuffleMode() {
        Playlist.Order order = null;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            order = Playlist.Order.valueOf(pref.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name()));
        }
        if (order == null) {
            // Set state from the playlist if it's available
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else order = Playlist.Order.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Settings.System.canWrite exists from API 23 on; before that this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager also counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows its progress; with no menu yet the request is
     * remembered in progressStartPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;

            // Menu hasn't been created yet so cache the fact that we're starting
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears a remembered start, so a spinner queued before the menu existed does not appear
     * after the work has finished.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * True when the service is bound and its playlist has the same source as the activity's; the
     * service receiver, the seek bar, the play and pause buttons and the prev and next routing all
     * depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Re-finds the seek bar, enables it only while the service plays this playlist, and fills it
     * from the service's duration and position. While playing it schedules progressUpdater a
     * second later, and it installs a listener that seeks only on user drags.
     */
    private void updateProgressBar() {
        seekBar = (SeekBar) Audio322836.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view is the signal that the title needs reloading from the
                    // service, as after onStop or playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                        // Only user drags seek the player, and only when this playlist is the one
                        // playing; setProgress calls from the updater and the receiver arrive with
                        // fromTouch false.
                        if (fromTouch && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                        // Nothing to do
                    }
                });
                // Button state is set from the player here because state broadcasts were not
                // received while the activity was stopped.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels to the manager through its static holder rather than the intent, so the
     * holder is set before the service is started.
     */
    private void savePlaylistFile() {
        final Intent playlistService = new Intent(PLAYLIST_SAVE_ACTION, null, this, Audio322836_PlaylistManager.class);
        playlistService.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio322836_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistService);
    }

    /**
     * First step when system settings cannot be written: records the pending action, asks for
     * confirmation, then opens the system write-settings screen for this package with
     * PERMISSION_REQUEST_CODE; declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsThenSet(int storageRequest, int itemId) {
        // Set up the next request after this one
        pendingRequestType = storageRequest;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request permission to write settings, retaining the request type for the callback
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tordenor.fifthharmonysong"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                        break;
                    }
                    default:
                        // Deny
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Deny
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    /***
     * Handle the return from the write settings screen
     * @param requestCode Code corresponding to the permission request
     * @param resultCode Not used
     * @param data Not used
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; access is checked directly with canWriteSettings, and a
        // grant continues to the storage step with the saved action and position.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemId != -1) {
                    requestStoragePermissionThenSet(pendingRequestType, pendingItemId);
                }
            } else {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looked up lazily and cached, since the controls bar is inflated from a stub in onCreate.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup; the blink runnable also uses currentTimeView once this has set it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The same click listener receives both buttons, so callers tell them apart by the which
     * argument; back or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /***
     * Updates the Play and Pause buttons to the correct state, assuming this playlist is in use
     * @param isPlaying True if music is playing, false otherwise
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist; in every other case
        // Play shows, so the two buttons never appear together.
        final boolean reallyPlaying = (isPlaying && isPlaylistPlaying());

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (reallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (reallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText follows the requested title even when the view is not found, so the text survives
     * in instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Computes the active color from the argument or, for -1, from the toolbar theme's primary
     * text color, keeping the previous value if no toolbar theme is found; the inactive color is
     * derived from it, and the controls are tinted.
     */
    private void applyToolbarColors(final int newActiveColor) {
        if (newActiveColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = newActiveColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme supplies a secondary text
        // color.
        inactiveColor = activeColor;
        final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle and repeat start in the inactive tint; updateShuffleIcon and
            // updateRepeatIcon switch them to the active tint when their mode is on.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }
}
