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
 * Is the listener for its own row clicks, row context menus and the control-bar buttons wired in
 * onCreate, so PlaylistAdapter and those buttons report straight back into this activity.
 */
public class Audio322805 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Holds -1 until onCreate resolves it through AppInfo.getAppNameId; the resolved id names the
     * app in the fallback share text used when no track text is available.
     */
    int appNameId = -1;

    /**
     * Context-menu group ids: the group id selects the action in onContextItemSelected while the
     * item id carries the row position. onCreateTrackContextMenu adds groups 6, 1, 2, 3 and 4, and
     * groups 11 and 12 start cache downloads with and without autoplay.
     */
    private static final int MENU_GROUP_TRACK_OPERATIONS = 11;
    private static final int MENU_GROUP_CACHE_OPERATIONS = 12;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Each of these codes is both the sound type kept in pendingPermissionType and the request
     * code given to requestPermissions, so onRequestPermissionsResult can tell from the code alone
     * which sound to set.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Name handed to cacheService.requestCache as soon as the cache service connects.
     */
    private static final String FILE_TO_CACHE = "Audio322805_cache.dat";

    private static boolean initialized = true;

    /**
     * Together with pendingTrackIndex, remembers which sound type and row are waiting on a
     * permission answer. -1 in both means nothing is pending, and each refusal, cancel, permission
     * result or completed set resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set from the binder in playerConnection and dropped in onDestroy. onStop does not clear it,
     * so most uses test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This screen's own playlist object. The service may hold a different one, and hasSameSource
     * decides whether the two count as the same list, as in isPlaylistPlaying.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the animation once the item is created. It is saved and restored
     * across recreation.
     */
    private boolean startProgress;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist that the playlist manager must load or
     * expand. It gates loading in onCreate, re-syncing in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The track-info fields below feed dialog 2 in onPrepareDialog and go through the saved
     * instance state, so an open dialog survives recreation with its text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. When it is non-null after a
     * restore, onCreate knows a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    private CacheSession cacheBinding;

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Requests that track 0 start once both playlist and service are ready. onCreate clears it,
     * and onServiceConnected or refreshList consume it.
     */
    private boolean pendingAutoplay;
    /**
     * URI of the last live stream whose metadata fetch reported an error, written by the fetch
     * listener. isNewHtml refuses to fetch that URI again, and it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set when the framework asks for a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainedForConfig;
    /**
     * Inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState for its section views and scroll view.
     */
    private View trackInfoView;
    /**
     * The view fields below are looked up lazily and cached. onStop clears trackTitleText and
     * seekBar, and playTrack clears trackTitleText so the next updateSeekBar rewrites the title.
     */
    private TextView trackTitleText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Last text passed to setTrackTitle, kept even when the view is absent so it can be saved and
     * restored. The Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is created on first use and then reused, so a new message replaces the text of the
     * previous one instead of adding another.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyThemeColors overwrites both from the toolbar
     * theme or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks, while serviceBinding records that bindService
     * was called. onStop tests serviceBinding before unbinding, and onStart binds only when both
     * are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches. The first four decide which entries the row context menu offers and
     * whether onContextItemSelected acts on them; shareMenuEnabled keeps or removes the share
     * action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Filled by cacheConnection. While it is null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Visibility that the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity, so runnables that the fetch callbacks post to it run on
     * the thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Raw toolbar swatch colour, used as the music-control background.
     */
    private int toolbarColor;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Connection to AudioService. Binding starts in onStart, or in playTrack when no binding is
     * active.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reconciles playlists on connect. If the service has none, or an empty one, it receives
        // this screen's playlist; if it holds one of the same source, this screen adopts the
        // service's object so list, index and state match what is playing; a playlist of another
        // source is left alone. Both hand-overs here reset errorCount and switch play-when-ready
        // off.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before reconciliation, so the seek bar first reflects whatever the service held
            // on connect.
            updateSeekBar();
            // A service that is already paused makes the elapsed time blink right away.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                if (Audio322805.this.blinkTimer != null)
                    Audio322805.this.blinkTimer.start();

            if ((null != audioService) && (null != Audio322805.this.playlist)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null == servicePlaylist) || (0 == servicePlaylist.size())) {
                    audioService.setPlaylist(Audio322805.this.playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                } else if (Audio322805.this.playlist.hasSameSource(servicePlaylist)) {
                    Audio322805.this.playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio322805.this.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay waits until this point because playTrack needs audioService.
                if (Audio322805.this.pendingAutoplay) {
                    playTrack(0);
                    Audio322805.this.pendingAutoplay = false;
                }
            }

            // The indicators are redrawn from the stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared. serviceBinding stays true, so onStart does not bind again
        // and onStop still calls unbindService.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the service and asks it for FILE_TO_CACHE; the disconnect callback below also
        // drops cacheBinding.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.requestCache(FILE_TO_CACHE);
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Blinks the current time text while playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate
            // between visible and invisible. Nothing happens until the time view has been looked
            // up.
            if (Audio322805.this.currentTimeText != null) {
                if (Audio322805.this.blinkVisible)
                    Audio322805.this.currentTimeText.setVisibility(View.VISIBLE);
                else
                    Audio322805.this.currentTimeText.setVisibility(View.INVISIBLE);
                Audio322805.this.blinkVisible = !Audio322805.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * and the time text, then reposts itself on the seek bar only if the service still plays, so a
     * pause or stop ends the loop until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (null != audioService && null != Audio322805.this.seekBar) {
                int position = audioService.getCurrentPosition();
                // A position of -1 from the service is written to the seek bar unchanged, with
                // "0:00" shown instead of a formatted time.
                if (-1 != position) {
                    Audio322805.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    Audio322805.this.seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    Audio322805.this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)" from the parts that are present, then
     * appends the URI when it is shareable. Example: title "Song", artist "A", no album and year
     * "2001" give "Song (A, 2001)". Without a title the URI alone is used, and even an empty
     * result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String namedTrack = "";
        if (null != item) {
            if ((null != item.title) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (null != artist) && (artist.length() > 0);
                boolean hasAlbum = (null != album) && (album.length() > 0);
                boolean hasYear = (null != year) && (year.length() > 0);

                namedTrack = item.title;
                // Parentheses appear only when at least one of artist, album or year is non-empty.
                // The three branches join the present parts with ", ", so no leading comma
                // appears: album "B" and year "2001" alone give "(B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    namedTrack = namedTrack + " (";
                    if (hasArtist) {
                        namedTrack = namedTrack + artist;
                        if (hasAlbum)
                            namedTrack = namedTrack + ", " + album;
                        if (hasYear)
                            namedTrack = namedTrack + ", " + year;
                    } else if (hasAlbum) {
                        namedTrack = namedTrack + album;
                        if (hasYear)
                            namedTrack = namedTrack + ", " + year;
                    } else if (hasYear) {
                        namedTrack = namedTrack + year;
                    }
                    namedTrack = namedTrack + ")";
                }

                // Reached only when there is a title, so a shareable URI follows the title part
                // after one space.
                if (item.hasShareableUri()) {
                    if (namedTrack.length() > 0) {
                        namedTrack = namedTrack + " ";
                    }
                    namedTrack = namedTrack + item.uri;
                }
            } else if ((null != item.uri) && (item.uri.length() > 0)) {
                namedTrack = item.uri;
            }
        }
        return getString(R.string.listening_to, namedTrack);
    }

    /**
     * Second step of the sound-setting chain, reached once write-settings is allowed. It stores
     * the pending type and row, then shows a rationale dialog, or asks for storage permission
     * directly with the type as request code, or, when storage is already granted, sets the sound
     * at once and clears the pending state.
     */
    private void requestStorageThenSetSound(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionType as the request
                                        // code; it equals the type passed in, so
                                        // onRequestPermissionsResult maps it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Audio322805.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button discard the
                                        // pending request; the cancel listener below does the same
                                        // for back presses or outside touches.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // Maps the request code to the RingtoneManager type. An unknown code sets nothing but
            // still clears the pending state.
            switch (type) {
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maximumAge as the
     * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maximumAge) {
        Intent intent = new Intent(
                "com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.action.LOAD", null, this,
                Audio322805_PlaylistManager.class);
        intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", "Audio322805_playlist.json");
        intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(intent);
    }

    /**
     * statusText is written first, so the title is remembered for saving even when the title view
     * is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (null == trackTitleText) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleText) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Result callback of the metadata fetches. It clears the task fields at once, then posts to
     * the handler to remove progress dialog 3, fill the track-info fields from the item and the
     * stream info, and show dialog 2, whose content onPrepareDialog applies.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio322805.this.removeDialog(3);

                    // With real stream info, a non-empty song title goes two line separators below
                    // the item title. The status block lists online state (a non-zero onlineStatus
                    // means online), current and unique listeners, peak and maximum listeners, and
                    // bitrate, one per line.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            Audio322805.this.trackInfoTitle = (item.title + lineSep + lineSep + info.getSongTitle());
                        else
                            Audio322805.this.trackInfoTitle = item.title;
                        Audio322805.this.trackInfoShoutcast =
                                ((info.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                        lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineSep + getString(R.string.metadata_bitrate, info.bitrate));
                    } else {
                        Audio322805.this.trackInfoTitle = item.title;
                        Audio322805.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are reset here, so onPrepareDialog hides those
                    // sections for results shown through this path.
                    Audio322805.this.trackInfoArtist = "";
                    Audio322805.this.trackInfoAlbum = "";
                    Audio322805.this.trackInfoYear = "";

                    Audio322805.this.trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top; onPrepareDialog applies this
                    // offset.
                    Audio322805.this.trackInfoScrollY = 0;
                    Audio322805.this.showingTrackInfo = true;

                    Audio322805.this.showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the current icon with primaryColor. SEQUENTIAL and any other value
     * reset the shuffle icon and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.Order mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator)
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and toasts the message when it is
     * non-empty. Choosing SHUFFLE reshuffles the local playlist on every call.
     */
    private void setShuffleMode(Playlist.Order mode, String message) {
        if (null != playlist) {
            playlist.order = mode;

            if (mode == Playlist.Order.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (null != audioService)
            servicePlaylist = audioService.getPlaylist();
        if (null != servicePlaylist) {
            servicePlaylist.order = mode;

            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameOrder says its order differs from the local one; when hasSameOrder reports a
            // match, the service playlist is left as it is.
            if (mode == Playlist.Order.SHUFFLE) {
                if ((null == this.playlist) || (!servicePlaylist.hasSameOrder(this.playlist)))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Same preferences file and key that getShuffleMode reads. commit writes synchronously, so
        // the next getShuffleMode sees the new mode.
        SharedPreferences preferences = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((null != message) && (message.length() > 0))
            showToast(message);
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor. Any other value falls back to
     * the OFF look.
     */
    private void updateRepeatIndicator(Playlist.Repeat mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator)
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
     * name under REPEAT_MODE for getRepeatMode. The message is shown only when non-empty, so the
     * options-menu choices pass null and stay silent.
     */
    private void setRepeatMode(Playlist.Repeat mode, String message) {
        if (null != audioService)
            audioService.setRepeatMode(mode);
        if (null != playlist)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((null != message) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * with back or an outside touch reaches only cancelListener, so callers clear their pending
     * state there as well.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this screen's
     * playlist; in every other case the play button is shown. Example: a service playing a
     * playlist of another source leaves this screen showing play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay = playing && isPlaylistPlaying();
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            if (showPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (null == Audio322805.this.pauseButton)
            Audio322805.this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != Audio322805.this.pauseButton)
            if (showPlay)
                Audio322805.this.pauseButton.setVisibility(View.VISIBLE);
            else
                Audio322805.this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * A null URI yields false, so no fetch starts for it. Only the single most recent failing URI
     * is remembered.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (!url.equals(this.lastBadHtml));
    }

    /**
     * First step of the sound-setting chain, used while the system settings cannot yet be written.
     * It stores the pending type and row and, on OK, opens the system write-settings screen for
     * this package; onActivityResult continues with requestStorageThenSetSound if permission was
     * given.
     */
    private void requestSettingsThenSetSound(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.tordenor.fifthharmonysong"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((null != message) && (message.length() > 0)) {
            if (null == this.toast)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (null != this.toast) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Chooses the control colours. swatchColor -1 means no swatch, so primaryColor comes from the
     * toolbar theme's primary text colour when that theme attribute is set, and otherwise keeps
     * its value. Buttons, title and both times then get primaryColor, and both indicators get
     * secondaryColor.
     */
    private void applyThemeColors(int swatchColor) {
        int toolbarTheme;

        if (swatchColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            this.primaryColor = swatchColor;
        }

        // secondaryColor starts equal to primaryColor and is derived from the themed secondary
        // text colour only when a toolbar theme exists, so without one the inactive indicators
        // match the active controls.
        this.secondaryColor = this.primaryColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (null != playButton)
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle)
            trackTitle.setTextColor(this.primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (null != currentTime)
            currentTime.setTextColor(this.primaryColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (null != prevButton)
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (null != nextButton)
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != indicatorShuffle)
            indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != indicatorRepeat)
            indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (null != totalTime)
            totalTime.setTextColor(this.primaryColor);
    }

    /**
     * Checks each precondition in turn and toasts on the first one that fails: external storage
     * mounted, a playlist, a valid row, not a live stream, and telephony for ringtones. When all
     * pass, SetRingtoneService receives the item, the playlist's audio folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem selectedTrack = null;
                if (playlist.isValidIndex(position)) {
                    selectedTrack = playlist.getItem(position);
                }
                if (null != selectedTrack) {
                    if (selectedTrack.trackType.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs hasTelephony, which is false only when the phone type is
                        // PHONE_TYPE_NONE.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                            intent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks the view up once and keeps it; nothing is written if the layout lacks it.
     */
    private void setTotalTime(String s) {
        if (null == totalTimeText) {
                totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeText)
            totalTimeText.setText(s);
    }

    /**
     * Moves the local cursor to index, then, if the adapter yields an item and the service is
     * known, hands this playlist to the service and sends its play action with TRACK_INDEX.
     * Without a service the cursor still moves but nothing plays.
     */
    private void playTrack(int index) {
        if (null != playlist)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack = null;
        if (null != adapter) {
            selectedTrack = (AudioItem) adapter.getItem(index);
        }
        if ((null != selectedTrack) && (null != this.audioService)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setPlayWhenReady(false);

            // The same intent later serves for binding, since it names the service class.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.tordenor.fifthharmonysong.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the cached track title view
            this.trackTitleText = null;

            // When not yet bound, the connection callback refreshes the seek bar. When bound, it
            // is refreshed here, and the cleared title view makes updateSeekBar rewrite the
            // now-playing text.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime; the blink timer toggles the visibility of this same cached
     * view.
     */
    private void setCurrentTime(String s) {
        if (null == currentTimeText) {
                currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeText)
            currentTimeText.setText(s);
    }

    /**
     * Names the sound type for user messages. Any value other than the three RingtoneManager types
     * throws IllegalArgumentException, so callers pass only those.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A fresh
     * playlist carrying the id, automatic expansion, the stored modes and this activity's class
     * name becomes the manager's current playlist, then EXPAND is sent with the resource ids and a
     * request to save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio322805_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio322805/playlist_803053_702461_322805";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.order = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio322805_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322805_track_files);
        intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322805_track_titles);
        intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322805_track_descriptions);
        intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322805_track_types);
        intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", "Audio322805_playlist.json");
        intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, and later only swaps the playlist in. It then scrolls to the row saved by
     * saveListState.
     */
    private void refreshList() {
        if (null != this.recyclerView) {
            if (null == this.recyclerView.getAdapter()) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this, this, this, playlist,
                                R.layout.audio_list_row_audio322805));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Uses the activity's own preferences, separate from the shared mode preferences; row
            // 0 is used when nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (null != layoutManager) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // With autoplay pending and both playlist and service present, track 0 starts only if
            // the service is stopped, or paused on a playlist of another source. The flag is
            // cleared either way, so it cannot fire later.
            if ((this.pendingAutoplay) && (null != playlist) && (null != audioService)) {
                boolean playlistPlaying = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
                this.pendingAutoplay = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing was stored. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name. The chain of local
     * playlist, service and then OFF applies when no mode was obtained.
     */
    private Playlist.Repeat getRepeatMode() {
        Playlist.Repeat mode = null;

        SharedPreferences preferences = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);
        if (null != preferences)
            mode = Playlist.Repeat.valueOf(preferences.getString("REPEAT_MODE", Playlist.Repeat.OFF.name()));

        if (null == mode)
            if (null != playlist)
                mode = playlist.repeatMode;
            else if (null != audioService)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.Repeat.OFF;
        return mode;
    }

    /**
     * Same shape as getRepeatMode, for the order stored under PLAYLIST_MODE with SEQUENTIAL as
     * default.
     */
    private Playlist.Order getShuffleMode() {
        Playlist.Order mode = null;

        SharedPreferences preferences = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Context.MODE_PRIVATE);
        if (null != preferences)
            mode = Playlist.Order.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name()));

        if (null == mode)
            if (null != playlist)
                mode = playlist.order;
            else if (null != audioService)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.Order.SEQUENTIAL;
        return mode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row is fully
     * visible, which is stored as 0.
     */
    private void saveListState() {
        // Stores the first fully visible row for refreshList; nothing is stored without a layout
        // manager.
        if (null != layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (RecyclerView.NO_POSITION == listIndex) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current index are added only when a playlist
                    // exists.
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the active playlist is playing
     *
     * @return true if the active playlist is playing; false if not
     */
    private boolean isPlaylistPlaying() {
        // "Playing" here only means that the service holds a playlist of the same source, so a
        // paused or stopped service still counts. A missing service or local playlist counts as
        // not playing.
        return (null != audioService) && (null != playlist) && playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return null == manager || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets startProgress
     * so onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (null != this.refreshMenuItem) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgress = false;
        } else {
            this.startProgress = true;
        }
    }

    /**
     * Also clears startProgress, so a stop that arrives before the menu exists cancels a pending
     * start.
     */
    private void stopRefreshAnimation() {
        if (null != this.refreshMenuItem) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgress = false;
    }

    /**
     * Re-finds the seek bar on each call and enables it only while the service holds this screen's
     * playlist. With a current track it sets max to the duration and shows the position and total
     * time, using "0:00" for -1. It then installs the seek listener and syncs the play and pause
     * buttons; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar) {
            if ((null != audioService) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Without a current track only the progress is reset, and the times keep their
                // last text.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the cached view was cleared, as playTrack and
                    // onStop do, so a title set by broadcasts is not overwritten here.
                    if (null == this.trackTitleText) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (-1 != progress) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (-1 != duration) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop when the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, so the setProgress calls from the updater
                        // and broadcasts do not loop back into seekTo. The time text follows the
                        // drag even when the service now holds another playlist.
                        if (fromUser) {
                            if (null != audioService) {
                                if (isPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the local playlist to the JSON file. The playlist becomes the manager's current
     * playlist first, and the SAVE intent then carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.action.SAVE", null, this, Audio322805_PlaylistManager.class);
        intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", "Audio322805_playlist.json");
        Audio322805_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the track that is currently playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Skipped entirely when there is no service or no new playlist.
        if ((null != this.audioService) && (null != newPlaylist)) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            // When the service holds no playlist, the new one is handed over without index or
            // state matching.
            if (null != currentPlaylist) {
                Playlist.initDefaults();
                // Callers have already set this.playlist to newPlaylist, so matching runs only
                // when the service holds some other object. A service playlist of another source
                // ends the call, and nothing is handed over.
                if (!currentPlaylist.isSameInstance(this.playlist)) {
                    if (!currentPlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service is
                    // playing; otherwise that item is searched in newPlaylist, first as an item
                    // and then by URI. Example: index -1 with the playing item found at row 5 of
                    // newPlaylist selects row 5, while an item found nowhere leaves -1.
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    if ((currentTrackIndex == -1) || (!AudioItem.isSameTrack(currentPlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem()))) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (null != currentTrack) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (-1 == currentTrackIndex)
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // newPlaylist's index changes only when isValidIndex accepts the chosen one.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's player state is copied so the handed-over playlist reports the
                // same state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action. The menu is built only
     * for a valid row, and a null item gets the generic header and no track-info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((null != this.playlist) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322805_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with "material" as its argument.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen: if writing is now allowed and a request is still
     * pending, the chain continues to the storage step; otherwise the pending request is dropped.
     * Every request code is also passed to super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((-1 != pendingPermissionType) && (-1 != pendingTrackIndex)) {
                        requestStorageThenSetSound(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar clicks by view id. All service commands are intents built from
     * the service's own action strings and class, and each is skipped while audioService is null.
     */
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts at the local current index,
                // or at 0 without a playlist; unlike playTrack it leaves setPlayWhenReady
                // untouched.
                if (null != audioService) {
                    audioService.setPlaylist(this.playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.tordenor.fifthharmonysong.extra.TRACK_INDEX", (null != this.playlist) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.tordenor.fifthharmonysong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are service commands.
                // Otherwise only the local cursor moves and the list is redrawn to show it, and
                // without a playlist a toast reports the error.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if( null != playlist ) {
                    playlist.next(Playlist.ChangeSource.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if ( null != adapter ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // playlist's own field.
                Playlist.Order mode = getShuffleMode();
                if (mode == Playlist.Order.SEQUENTIAL) {
                    setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.Repeat mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.Repeat.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.Repeat.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.Repeat.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Routes a context-menu choice by group id and uses the item id as the row position; id -1 and
     * unknown groups go to super. Groups 1 to 3 start the permission chain for ringtone,
     * notification and alarm, 4 shares, 6 opens track info, 11 and 12 download, 13 calls
     * cancelDownload, 19 delete, 14 and 15 play, 17 stops, 16 pauses and 18 resets the position to
     * 0.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemPosition = item.getItemId();
        boolean handled = true;
        if (itemPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // When system settings are already writable, the chain skips the settings
                        // step and goes straight to storage permission.
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemPosition);
                        } else {
                            requestSettingsThenSetSound(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemPosition);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemPosition);
                        } else {
                            requestSettingsThenSetSound(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemPosition);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemPosition);
                        } else {
                            requestSettingsThenSetSound(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemPosition);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;

                        if (null != playlist) {
                            AudioItem selectedItem = playlist.getItem(itemPosition);
                            if (null != selectedItem) {
                                String shareText = describeTrack(selectedItem);
                                // Falls back to naming the app when the track text is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (null != playlist) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (null != selectedItem) {
                            // Stores the item and shows progress dialog 3; onPrepareDialog starts
                            // the actual fetch for it.
                            this.gettingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_OPERATIONS:

                    if (null != playlist) {
                        AudioItem selectedTrack = playlist.getItem(itemPosition);
                        if (null != selectedTrack) {
                            // Only cacheable, non-live tracks are downloaded. The bound cache
                            // service is used directly when present; otherwise a DOWNLOAD intent
                            // with AUTOPLAY set to true is sent.
                            if (selectedTrack.isCacheable() && !selectedTrack.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedTrack.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", selectedTrack.uri);
                                    intent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_OPERATIONS:

                    if (null != playlist) {
                        AudioItem selectedTrack = playlist.getItem(itemPosition);
                        if (null != selectedTrack) {
                            // Same as group 11, but with autoplay off.
                            if (selectedTrack.isCacheable() && !selectedTrack.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedTrack.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", selectedTrack.uri);
                                    intent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(itemPosition);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.tordenor.fifthharmonysong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(itemPosition);
                    break;
                case 15:
                    playTrack(itemPosition);
                    break;
                case 17:
                    if ((audioService != null) && (null != playlist)) {
                        // Stops only when the row is the current track of the playlist the service
                        // holds; any other row does nothing.
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(itemPosition)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setPlayWhenReady(false);

                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 16:
                    if ((audioService != null) && (null != playlist)) {
                        // Same rule as stop, sending the pause action instead.
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(itemPosition)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setPlayWhenReady(false);

                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (null != playlist)) {
                        boolean needRefresh = false;
                        // For the current track, playback is reset to 0 in both the player and
                        // the cache. For other tracks only the cache position is reset, and only
                        // when the cache service is bound.
                        boolean isCurrentTrack = isPlaylistPlaying() && playlist.isCurrentIndex(itemPosition);
                        if (isCurrentTrack) {
                            this.audioService.errorCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            needRefresh = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(itemPosition), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemPosition), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the control bar, the list and the saved dialog state, then obtains the playlist.
     * While the manager is idle, an expandable playlist is loaded from its saved file and a plain
     * one is built from the resource arrays and shown at once. While it is busy, onCreate waits
     * for its broadcast and shows the refresh animation if it is expanding. It ends by setting the
     * volume-key stream, loading the content ad, recording the rotation and applying theme
     * colours.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio322805_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (null != musicControls) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's id.
            musicControls.setInflatedId(View.NO_ID);
            if (null == musicControls.inflate()) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);
        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator)
            repeatIndicator.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // Becomes true when a fetch was in progress before recreation; it changes the load age
        // below.
        boolean trackInfoWasPending = false;
        if (null != savedInstanceState) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != this.gettingTrackItem)
                trackInfoWasPending = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (null != this.statusText)
                setTrackTitle(this.statusText);

            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingAutoplay = false;
        if (!Audio322805_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322805_track_types, R.array.Audio322805_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // 86400000 milliseconds is 24 hours; 0 is passed instead when the track-info
                // dialog was open or a fetch was pending.
                long maximumAge = 86400000L;

                if ((this.showingTrackInfo) || (trackInfoWasPending)) {
                    maximumAge = 0L;
                }
                loadPlaylist(maximumAge);
            } else {
                // Non-expandable tracks are built synchronously with the stored modes and shown
                // without the playlist manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio322805/playlist_803053_702461_322805";
                playlistBuilder =
                        playlistBuilder.fromResources(
                                this,
                                R.array.Audio322805_track_files,
                                R.array.Audio322805_track_titles,
                                R.array.Audio322805_track_descriptions,
                                R.array.Audio322805_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.order = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed to decide
            // the refresh action; after recreation the restored values are kept.
            if (null == savedInstanceState) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322805_track_types, R.array.Audio322805_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio322805_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 means no swatch yet; onToolbarSwatchReady repeats this with the normalized swatch
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once until removeDialog drops it: 2 is the track-info alert
     * around a freshly inflated view, and 3 is the indeterminate progress shown during a fetch.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaving by OK or cancel clears showingTrackInfo, so
                                // onPrepareDialog, saving and the next load no longer treat the
                                // dialog as open.
                                Audio322805.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio322805.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next showDialog(3) builds and prepares a fresh one. With
                        // no task running, nothing is cleared.
                        if (Audio322805.this.trackInfoTask != null) {
                            Audio322805.this.trackInfoTask.cancel(true);
                            Audio322805.this.trackInfoTask = null;
                            Audio322805.this.gettingTrackItem = null;
                            Audio322805.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share becomes an always-visible action or is removed according to shareMenuEnabled. The
     * refresh item is kept only when needRefreshAction is set, and a refresh requested earlier
     * starts now that the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgress)
                startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding is left to onStop.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (null != this.trackInfoTask) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;

        this.audioService = null;
    }

    /**
     * goto_current_track only reports that there is no current track. Repeat choices need a
     * playlist and are marked handled; shuffle choices are applied but not marked handled, so
     * super also sees them. Refresh saves the list position before expanding.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.Order.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.Order.SHUFFLE, null);
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";

                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, followed by the current item's URI when shareable. Without a
                // service track it falls back to describeTrack of the local current item, and
                // finally to the app name.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((null != this.playlist) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return (handled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Saving the position here lets refreshList scroll back to it later.
     */
    protected void onPause() {
        super.onPause();

        saveListState();

        this.retainedForConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the track-info sections; for
     * dialog 3 it starts the fetch for gettingTrackItem, or removes the dialog when no item is
     * pending.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    // A missing or empty title shows the track_has_no_title text.
                    if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0))
                        titleText.setText(getString(R.string.track_has_no_title));
                    else
                        titleText.setText(this.trackInfoTitle);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same rule: non-empty text shows heading, divider and
                // text, while empty or null text hides all three.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (null != heading)
                        heading.setVisibility(View.VISIBLE);
                    if (null != divider)
                        divider.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading)
                        heading.setVisibility(View.GONE);
                    if (null != divider)
                        divider.setVisibility(View.GONE);
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (null != heading)
                        heading.setVisibility(View.VISIBLE);
                    if (null != divider)
                        divider.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading)
                        heading.setVisibility(View.GONE);
                    if (null != divider)
                        divider.setVisibility(View.GONE);
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (null != heading)
                        heading.setVisibility(View.VISIBLE);
                    if (null != divider)
                        divider.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading)
                        heading.setVisibility(View.GONE);
                    if (null != divider)
                        divider.setVisibility(View.GONE);
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (null != heading)
                        heading.setVisibility(View.VISIBLE);
                    if (null != divider)
                        divider.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading)
                        heading.setVisibility(View.GONE);
                    if (null != divider)
                        divider.setVisibility(View.GONE);
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (null != heading)
                        heading.setVisibility(View.VISIBLE);
                    if (null != divider)
                        divider.setVisibility(View.VISIBLE);
                    if (null != descriptionTextView) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it applies after the new text has been laid out.
                        // The offset is the one restored from saved state, or 0 from
                        // showTrackInfo.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView)
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio322805.this.trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (null != heading)
                        heading.setVisibility(View.GONE);
                    if (null != divider)
                        divider.setVisibility(View.GONE);
                    if (null != descriptionTextView)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their URI failed before, in which case
                // empty info is shown at once. Other tracks read tags from the packaged asset or
                // from the URI.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackItem = item;

                        MetadataFetchTask.ItemListener metadataListener = new MetadataFetchTask.ItemListener() {
                            public void onItemLoaded(ShoutcastInfo info) {
                                Audio322805.this.showTrackInfo(item, info);
                            }

                            public void onErrorMessage(String message, int code) {
                                // The failed uri is kept so it is not fetched again; the empty
                                // info that follows is shown by onItemLoaded.
                                Audio322805.this.lastBadHtml = item.uri;
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.gettingTrackItem = item;

                    // The tags read from the file reach the dialog through the screen's own listener.
                    TrackInfoListener metadataListener = new Audio322805TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String audioFolder = this.playlist != null ? this.playlist.audioFolder : null;
                            // The audio folder is prefixed only when it is non-empty. Example:
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if ((audioFolder != null) && (!"".equals(audioFolder)))
                                filename = audioFolder + "/" + filename;
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and, through
                            // the handler, removes the progress dialog and toasts the URI.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null)
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Audio322805.this.removeDialog(3);
                                        String format = Audio322805.this.getString(R.string.error_getting_track_info);
                                        Toast.makeText(Audio322805.this, String.format(format, item.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null)
                this.handler.post(new Runnable() {
                    public void run() {
                        // With nothing pending, as after a restore without a fetch, the progress
                        // dialog is simply removed.
                        Audio322805.this.removeDialog(3);
                    }
                });
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; any order other than SEQUENTIAL
     * checks shuffle_mode_on.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleModeMenuItem) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (null != subMenu) {
                int resId = R.id.shuffle_mode_on;
                Playlist.Order mode = getShuffleMode();
                if (mode == Playlist.Order.SEQUENTIAL)
                    resId = R.id.shuffle_mode_off;
                MenuItem modeMenuItem = subMenu.findItem(resId);
                if (null != modeMenuItem)
                    modeMenuItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatModeMenuItem) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (null != subMenu) {
                int resId = R.id.repeat_mode_off;
                Playlist.Repeat mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeMenuItem = subMenu.findItem(resId);
                if (null != modeMenuItem) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen earlier. A grant sets that sound for the stored
     * row, while a denial or empty result arrays set nothing. The pending state is cleared
     * afterwards in every case, including codes passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * For expandable playlists, refreshes ads and re-syncs with the manager: an EXPANDED status
     * triggers a new expansion, and SAVED a reload with a 24-hour maximum age. Other statuses do
     * nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio322805_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * view only while the track-info dialog is showing; otherwise the key is skipped and onCreate
     * reads 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Refreshes the player type, binds the playback service, registers three receivers and
     * refreshes the seek bar; onStop undoes the binding and the registrations.
     */
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding, so repeated starts do not stack bindings.
        if ((!this.serviceBound) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            // The START action goes to AudioService with PLAYER_TYPE 0; the seek bar is filled in
            // again once onServiceConnected runs.
            Intent intent = new Intent(
                    "com.tordenor.fifthharmonysong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tordenor.fifthharmonysong.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, which onStop restores after
        // unregistering, so no receiver is registered twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenor.fifthharmonysong.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenor.fifthharmonysong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != this.audioServiceReceiver) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenor.fifthharmonysong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != this.setRingtoneReceiver) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistManagerReceiver) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds when a binding was started and unregisters the receivers. It also
     * forgets the cached title and seek bar views, which are looked up again later; audioService
     * stays set until onDestroy.
     */
    protected void onStop() {
        super.onStop();

        if ((this.playlistExpandable) && (!Audio322805_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (null != this.cacheUpdateTask) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (null != this.audioServiceReceiver) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (null != this.setRingtoneReceiver) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (null != this.playlistManagerReceiver) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleText = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The raw swatch colours the control-bar background, while the normalized one drives the
     * control tints. -1 leaves the background unchanged and lets applyThemeColors use the theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int normalizedSwatchColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(normalizedSwatchColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache entry of every playlist row with the file on disk,
     * the network and the player, and reports whether the list needs redrawing; onPostExecute
     * redraws on the main thread unless the task was cancelled. activity is dereferenced without a
     * check, so it has to be assigned before execute.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {

        Audio322805 activity;

        protected final Boolean doInBackground(Object[] args) {
            boolean needUpdateDisplay = false;

            if ((null != this.activity.playlist) && (null != this.activity.cacheService)) {
                boolean wifiAvailable = NetworkState.isWifiAvailable();
                boolean mobileAvailable = NetworkState.isMobileAvailable();

                if (null != this.activity.audioService) {
                    boolean playlistPlaying = this.activity.playlist.hasSameSource(this.activity.audioService.getPlaylist());
                    // While another playlist plays, every row is compared with AudioItem.empty(),
                    // so no row counts as the current track.
                    AudioItem currentTrack = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on each row, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A cached entry whose file is gone, or any cached entry
                                    // while Wi-Fi is unavailable, is marked as not stored.
                                    boolean existsOnExternal = wifiAvailable && (null != this.activity.cacheService) && (null != uri) && (uri.length() > 0) && new File(this.activity.cacheService.getPath(uri)).exists();
                                    if (!existsOnExternal) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        needUpdateDisplay = true;
                                    }

                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when a mobile network is
                                // available.
                                if ((mobileAvailable) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.trackType.isLiveStream())) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A row left in PLAYING or STREAMING that is not the current
                                    // track of this playlist is marked STOPPED.
                                    if ((!playlistPlaying) || (!isCurrentTrack)) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdateDisplay = true;
                                    }
                                }
                            }
                            // The current row takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; each such write requests
                            // a redraw.
                            if ((playlistPlaying) && (isCurrentTrack)) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUpdateDisplay = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUpdateDisplay = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdateDisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-file check runs.
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;

                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean existsOnExternal = wifiAvailable && (null != this.activity.cacheService) && (null != uri) && (uri.length() > 0) && new File(this.activity.cacheService.getPath(uri)).exists();
                                    if (!existsOnExternal) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        needUpdateDisplay = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needUpdateDisplay);
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws only for a true result from an uncancelled task with a list present.
         */
        protected final void onPostExecute(Boolean needUpdate) {
            if ((!isCancelled()) && (needUpdate) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; its
     * onReceive takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist-manager results. A loaded or expanded playlist replaces the local one,
     * takes the stored modes, is matched to the service, is shown and, when needed, is handed to
     * the service. A missing saved copy triggers expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before this.playlist is replaced, because hasSameSource() must
                // compare against the playlist the service was given earlier.
                boolean needsServiceRefresh =
                        (null != Audio322805.this.audioService) && (null == Audio322805.this.audioService.getPlaylist() || (Audio322805.this.audioService.getPlaylist().hasSameSource(Audio322805.this.playlist)));

                // Modes are read from preferences before the swap, so the stored choices override
                // whatever the loaded playlist carried.
                Playlist.Repeat mode = getRepeatMode();
                Playlist.Order shuffleMode = getShuffleMode();

                Playlist freshPlaylist = Audio322805_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    Audio322805.this.playlist = freshPlaylist;
                    Audio322805.this.playlist.repeatMode = mode;
                    Audio322805.this.playlist.order = shuffleMode;
                    // Matching runs before refreshList, so the first draw already shows the index
                    // taken from the service.
                    Audio322805.this.syncServicePlaylist(Audio322805.this.playlist);
                    refreshList();
                    Audio322805.this.updateShuffleIndicator(getShuffleMode());
                    Audio322805.this.updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once, carrying the stored modes.
                    savePlaylist();

                    // The playlist goes to the service whenever the service held no playlist, or
                    // one of the same source as the old local playlist, even if
                    // syncServicePlaylist returned early.
                    if ((needsServiceRefresh) && (null != Audio322805.this.audioService)) {
                        Audio322805.this.audioService.setPlaylist(Audio322805.this.playlist);
                        Audio322805.this.audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A paused service that holds this playlist restarts the blinking elapsed
                    // time.
                    if ((null != Audio322805.this.audioService) && (isPlaylistPlaying()) && (Audio322805.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (null != Audio322805.this.blinkTimer)
                            Audio322805.this.blinkTimer.start();
                    }
                }
            } else if ("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as for a load, taken before the local playlist is replaced.
                boolean needsServiceRefresh =
                        (null != Audio322805.this.audioService) && (null == Audio322805.this.audioService.getPlaylist() || (Audio322805.this.audioService.getPlaylist().hasSameSource(Audio322805.this.playlist)));

                Playlist.Repeat mode = getRepeatMode();
                Playlist.Order shuffleMode = getShuffleMode();

                Playlist freshPlaylist = Audio322805_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    Audio322805.this.playlist = freshPlaylist;
                    Audio322805.this.playlist.repeatMode = mode;
                    Audio322805.this.playlist.order = shuffleMode;
                    Audio322805.this.syncServicePlaylist(Audio322805.this.playlist);
                    refreshList();
                    Audio322805.this.updateShuffleIndicator(getShuffleMode());
                    Audio322805.this.updateRepeatIndicator(getRepeatMode());
                    if ((needsServiceRefresh) && (null != Audio322805.this.audioService)) {
                        Audio322805.this.audioService.setPlaylist(Audio322805.this.playlist);
                        Audio322805.this.audioService.errorCount = 0;
                    }
                }
                // Stops the refresh animation whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            } else if ("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING gets a reaction.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist, so events
     * for another playlist leave the control bar alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio322805.this.isPlaylistPlaying()) {
                if ("com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED".equals(action)) {
                    String statusName = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.STATE");
                    // Preparing and Playing show pause and stop the blink; Paused shows play and
                    // starts it; Stopped resets position and time. valueOf throws for a state name
                    // that is not a constant.
                    switch (AudioService.PlayerState.valueOf(statusName)) {
                        case Preparing:
                            if (null != Audio322805.this.audioService)
                                setTrackTitle(Audio322805.this.audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if ((null != Audio322805.this.blinkTimer) && (null != Audio322805.this.currentTimeText)) {
                                Audio322805.this.blinkTimer.stop();
                                Audio322805.this.currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // Preparing resets the progress to 0 and shows the new title before
                            // any position arrives.
                            if (null != Audio322805.this.seekBar) {
                                Audio322805.this.seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar sets max and total time for the new track and restarts
                            // the progress updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((null != Audio322805.this.blinkTimer) && (null != Audio322805.this.currentTimeText)) {
                                Audio322805.this.blinkTimer.stop();
                                Audio322805.this.currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (null != Audio322805.this.blinkTimer) {
                                Audio322805.this.blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (null == Audio322805.this.seekBar)
                                Audio322805.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (null != Audio322805.this.seekBar)
                                Audio322805.this.seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((null != Audio322805.this.blinkTimer) && (null != Audio322805.this.currentTimeText)) {
                                Audio322805.this.blinkTimer.stop();
                                Audio322805.this.currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if ((Audio322805.this.statusText != null) && (!Audio322805.this.statusText.equals(getString(R.string.no_track))))
                                setTrackTitle("");
                            break;
                    }
                    // Every state change redraws the list so the rows can show the new state.
                    RecyclerView.Adapter adapter = Audio322805.this.recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                } else if ("com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio322805.this.seekBar != null) {
                        int position = intent.getIntExtra("com.tordenor.fifthharmonysong.extra.SEEK_POSITION", 0);
                        Audio322805.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackText = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. A non-empty one is blanked while
                    // the service is stopped and the title does not already show no_track.
                    if ((null == trackText) || (0 == trackText.length())) {
                        trackText = getString(R.string.no_track);
                    } else if ((null != Audio322805.this.audioService) && (Audio322805.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (Audio322805.this.statusText != null) && (!Audio322805.this.statusText.equals(getString(R.string.no_track)))) {
                        trackText = "";
                    }
                    setTrackTitle(trackText);
                } else if ("com.tordenor.fifthharmonysong.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.tordenor.fifthharmonysong.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.ERROR_MESSAGE");

                    if (null != errorMessage)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }
}
