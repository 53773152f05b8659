/*
 * Runs a screen that lists a fixed set of audio tracks and controls their playback through a bound
 * AudioService, keeping the seek bar, play/pause buttons and shuffle/repeat indicators in step
 * with the service's broadcasts. The playlist is either built directly from resource arrays or,
 * when it can be expanded, loaded or expanded by Audio322821_PlaylistManager. That manager answers
 * through broadcasts that PlaylistManagerReceiver turns into the activity's playlist and then
 * hands to the service. Shuffle and repeat choices are saved in a private preferences file and
 * read back whenever a mode is needed. Row context menus set tracks as ringtone, notification or
 * alarm sounds after permission checks, share them, show track info dialogs and manage cached
 * copies. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them.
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
 * Listens to clicks on its own control buttons and acts as the adapter's track-click and
 * context-menu listener. A row tap therefore reaches playTrackAt, and a long press builds the menu
 * whose selection is handled in onContextItemSelected.
 */
public class Audio322821 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String ANALYTICS_EVENT_TYPE = "Audio";
    private static final String EXTRA_BASE_NAME = "com.tordenor.fifthharmonysong.extra";

    /**
     * LOAD, EXPAND and SAVE are the intent actions sent to the playlist manager service. The
     * broadcast actions that follow are the manager's replies, which onStart filters for and
     * PlaylistManagerReceiver dispatches.
     */
    private static final String LOAD_ACTION = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_LOADED_ACTION = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.broadcast.ERROR";
    private static final String SAVE_ACTION = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.action.SAVE";

    /**
     * These keys go into the activity's own preferences in savePlaylistState. Only
     * LIST_INDEX_EXTRA is read back, by refreshPlaylistView, to restore the list's scroll
     * position.
     */
    private static final String PLAYER_STATE_EXTRA = "playerState";
    private static final String LIST_INDEX_EXTRA = "listIndex";
    private static final String CURRENT_TRACK_EXTRA = "currentTrack";

    /**
     * These keys belong to the instance-state bundle written in onSaveInstanceState and read in
     * onCreate, so the track info dialog, the refresh animation and the expandable flag survive
     * recreation.
     */
    private static final String GETTING_TRACK_INFO_EXTRA = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_EXTRA = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_EXTRA = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLLY_EXTRA = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";
    private static final String REFRESH_FLAG_EXTRA = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_EXTRA = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_EXTRA = "PlaylistIsExpandable";
    /**
     * Names the private preferences file that holds the shuffle and repeat modes, each stored as
     * its enum name and parsed back with valueOf.
     */
    private static final String PREFERENCES_KEY = "com.tordenor.fifthharmonysong.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Joined as subtype, a slash, then this key to form the playlist id. Both
     * requestPlaylistExpand and the resource-built playlist in onCreate use the same id.
     */
    private static final String PLAYLIST_KEY = "playlist_803053_702461_322821";
    private static final String PLAYLIST_SUBTYPE_KEY = "Audio322821";
    private static final String PLAYLIST_FILENAME = "Audio322821_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, passed as the maximum age when loading the
     * saved playlist file.
     */
    private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String ACTION_BASE_NAME = "com.tordenor.fifthharmonysong.";

    /**
     * The two dialog ids used with showDialog, onCreateDialog and onPrepareDialog: the progress
     * dialog shown while a track's info is fetched, and the dialog that shows the result.
     */
    static final int GETTING_TRACK_INFO = 3;
    final static int TRACK_INFO_ID = 2;

    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and kept so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved across recreation, reset to 0 for each
     * newly shown result and restored by a post once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. setTrackInfo fills it, onPrepareDialog reads it, and
     * the bundle carries it across recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast,
            trackDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and onCreate treats a restored non-null value as a
     * fetch still in progress.
     */
    AudioItem pendingTrackInfo;
    TrackInfoTask infoTask;
    // last track whose info resulted in a bad HTML response
    volatile String lastBadHtml;
    /**
     * True when the track resources call for expansion, which is the only case where the refresh
     * action, loading from file, saving in onStop and reloading in onRestart apply.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the playlist view is refreshed or the service
     * connects. It is cleared after use, and onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    private static boolean isFirstRun = true;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshAnimating records that an animation was asked for while refreshMenuItem did not exist
     * yet, so onCreateOptionsMenu can start it once the item is created. needRefreshAction decides
     * whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    boolean showingTrackInfo;
    private Playlist playlist;

    private CacheSession pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Context menu group ids. The item id of each entry carries the row position, and
     * onContextItemSelected switches on the group to choose the action.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int QUEUE_FOR_CACHING_GROUP = 11;
    private static final int CACHE_IN_BACKGROUND_GROUP = 12;
    private static final int REMOVE_FROM_CACHE_GROUP = 13;
    private static final int PLAY_NOW_GROUP = 14;
    private static final int PLAY_LATER_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int SKIP_TO_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    /**
     * Permission request codes. The same value is kept in pendingPermissionRequest so a return
     * from the system write-settings screen can resume the storage check for the right sound type.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 until onCreate resolves the app name resource id. The id is used as the fallback text
     * when sharing.
     */
    int appNameId = -1;
    /**
     * Sound type and row position waiting for a permission decision. -1 in both means nothing is
     * pending, and every outcome (grant, refusal or cancel) resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Initial colours used until applyToolbarColors replaces them from the toolbar theme or the
     * accent.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true only when the connection arrives. bindingStarted becomes true as
     * soon as bindService is called, which stops onStart binding twice and tells onStop when
     * unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blinks the current time while paused: each tick flips blinkOn and shows or hides
     * currentTimeView.
     */
    private BlinkTimer blinker;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time text from the service, then reposts itself every 1000 ms for
     * as long as the service reports that it is playing.
     */
    private Runnable progressUpdater;
    private int lastRotationValue = -1;

    /**
     * Builds the text shared for a track, which is then wrapped in the listening_to format string.
     * For example, title "Song", no artist, album "A" and year "2001" gives "Song (A, 2001)",
     * followed by a space and the uri when the track has a shareable uri.
     */
    private String describeTrack(AudioItem track) {
        String text = "";
        if (track != null) {
            if (track.title != null
                    && track.title.length() > 0) {
                String trackTitle = track.title;
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;

                boolean hasArtist, hasAlbum, hasYear;
                hasArtist = trackArtist != null && trackArtist.length() > 0;
                hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                hasYear = trackYear != null && trackYear.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // present. The present parts are joined with ", " in that fixed order, and absent
                // ones are skipped.
                if (hasArtist || hasAlbum || hasYear) {
                    text = trackTitle + " (";
                    if (hasArtist) {
                        text += trackArtist;
                        if (hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        text += trackAlbum;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }

                // The uri is appended only for tracks whose uri can be shared, separated from any
                // title text by a single space.
                if (track.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                // With no title, the uri alone is used, with no parentheses and no shareable-uri
                // check. With no title and no uri, the format string receives an empty argument.
                if (track.uri != null
                        && track.uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Stores the sound type and position first, so the rationale dialog and
     * onRequestPermissionsResult can act on them later. There are three paths: ask with an
     * explanation, ask directly, or, when storage access is already granted, set the sound at
     * once.
     */
    private void checkStoragePermission(int request, int position) {
        pendingPermissionRequest = request;
        pendingTrackIndex = position;
        if (PackageManager.PERMISSION_GRANTED != android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request constant doubles as the request code,
                                        // so onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm requests apart.
                                        ActivityCompat.requestPermissions(
                                                Audio322821.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button both abandon
                                        // the request by clearing the pending type and position.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside touch also
                                // abandons the request.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission has already been granted
            switch (request) {
                // With permission already held, the stored request is mapped straight to its
                // RingtoneManager type. An unknown request sets nothing, but the pending state is
                // still cleared.
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, giving it a maximum age in
     * milliseconds. The manager's answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        final Intent intent = new Intent(
                LOAD_ACTION, null, this,
                Audio322821_PlaylistManager.class);
        intent.putExtra(ACTION_BASE_NAME + "PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(ACTION_BASE_NAME
                        + "PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, updates the
     * indicator, and saves the mode so getShuffleMode returns it later.
     */
    private void setShuffleMode(final Playlist.Order shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.Order.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.Order.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder reports that its order
                // differs from the local playlist, so when it already has the local playlist's
                // order it is not shuffled a second time. With no local playlist it is always
                // shuffled.
                boolean shouldShuffle;
                if (playlist != null) {
                    shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shouldShuffle = true;
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Now we need to persist the shuffle mode:
        SharedPreferences settings = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY,
                        shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call made straight afterwards
                // already reads the new name.
                editor.commit();
            }
        }

        // Menu choices pass null and change the mode silently. The shuffle button passes a
        // message, which is shown as a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Recolours the shuffle button. SHUFFLE only switches it to the active colour and keeps its
     * drawable; SEQUENTIAL and any other value restore the shuffle drawable in the inactive
     * colour.
     */
    private void updateShuffleIndicator(final Playlist.Order shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

            }
        }

    }

    /**
     * Recolours the repeat button. ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain
     * repeat drawable, and both use the active colour; OFF and any other value use the plain
     * drawable in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.Repeat repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, updates the indicator, and
     * saves the enum name under REPEAT_MODE_KEY for getRepeatMode.
     */
    private void setRepeatMode(Playlist.Repeat repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Now we need to persist the repeat mode:
        SharedPreferences settings = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY,
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to the separate cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. isPlaying is forced to false unless the service is
     * playing this screen's playlist, so playback started elsewhere still shows the play button
     * here. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isDifferentFromLastBad(String trackUrl) {
        // A null URL is never treated as different. While lastBadHtml is null, every non-null URL
        // counts as different.
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast instance, so a new message replaces the text of one that is still showing
     * instead of queuing behind it. Null or empty messages are ignored.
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
     * Stores the pending request like checkStoragePermission does, then asks to open the system
     * write-settings screen for this package. The result comes back to onActivityResult with
     * REQUEST_WRITE_SETTINGS, which resumes the storage check with the stored type and position.
     */
    private void checkWriteSettingsPermission(int requestId,
                                              final int position) {
        pendingPermissionRequest = requestId;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.tordenor.fifthharmonysong"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on. If
     * the service holds a playlist from a different source, and that playlist is not the same
     * instance as the activity's playlist, the method returns without switching, so playback from
     * another list is left alone. A null service playlist skips straight to the switch.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initDefaults();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (servicePlaylist.hasSameSource(loadedPlaylist)) {
                        // The service's own index is reused when it is valid and still points at
                        // the service's current item. Otherwise the current item is searched for
                        // in the loaded list, first as an item and then by uri. For example, index
                        // -1 with the current item's uri found at position 5 makes 5 the loaded
                        // list's current index.
                        int loadedTrackIndex = servicePlaylist.getCurrentIndex();
                        if (loadedTrackIndex == -1
                                || !AudioItem.isSameTrack(servicePlaylist.getItem(loadedTrackIndex),
                                audioService.getCurrentItem())) {
                            AudioItem loadedTrack = audioService.getCurrentItem();
                            if (loadedTrack != null) {
                                loadedTrackIndex = loadedPlaylist
                                        .indexOf(loadedTrack);
                                if (loadedTrackIndex == -1) {
                                    loadedTrackIndex = loadedPlaylist
                                            .indexOfUri(loadedTrack.uri);
                                }
                            } else {
                                loadedTrackIndex = -1;
                            }
                        }
                        // An index still at -1, or one out of range, leaves the loaded list's
                        // current index as it was.
                        if (loadedPlaylist.isValidIndex(loadedTrackIndex)) {
                            loadedPlaylist.setCurrentIndex(loadedTrackIndex);
                        }
                    } else {
                        return;
                    }
                }
                // Copies the service's player state onto the loaded list, so it reports the same
                // playing, paused or stopped state as the list it replaces.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // switch playlists
            audioService.setPlaylist(loadedPlaylist);
            // Resets the service's error counter whenever it is given a new playlist. The same
            // reset follows every setPlaylist call in this class.
            audioService.errorCount = 0;
        }
    }

    /**
     * Looks up the total-time view lazily and caches it; the text is skipped if the layout has no
     * such view.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * An accent of -1 means no accent was given. The toolbar theme's text colour is used
     * instead. Inactive icons get the theme's secondary text colour.
     */
    private void applyToolbarColors(int accent) {
        // set toolbar-associated colors
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this,
                        toolbarTheme);
                activeColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        } else {
            activeColor = accent;
        }
        // The inactive colour starts equal to the active colour. When the activity declares a
        // toolbar theme, it is replaced by that theme's secondary text colour derived from the
        // active colour.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarContext, activeColor);
        }

        // The transport buttons and time texts take the active colour. Shuffle and repeat start in
        // the inactive colour and are recoloured later by their update methods according to the
        // current mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Sets a playlist row as a ringtone, notification or alarm sound by handing the item, the
     * playlist's audio folder and the type to SetRingtoneService. External storage must be mounted
     * and live streams are refused. Ringtones need a device with a phone radio, while notification
     * and alarm sounds do not.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone()
                            || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                ACTION_BASE_NAME + "SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                ACTION_BASE_NAME + "SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra(
                                ACTION_BASE_NAME + "SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);

                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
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
                            getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Callers pass only the ringtone, notification and
     * alarm constants; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        final String label;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Looks up the current-time view lazily and caches it, so the blinker and the receivers work
     * on the same view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Moves the local current index and then, only when the adapter has an item at that index and
     * the service is present, makes this playlist the service's playlist and sends the play action
     * with the index. Without a service nothing plays, but the local index has still moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // switch playlists
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                // setPlayWhenReady(false) is applied before the explicit play action is sent.
                audioService.setPlayWhenReady(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(EXTRA_BASE_NAME + ".TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next bindSeekBar call set the title from the
                // service's now-playing text.
                titleView = null;
                // If the connection has not arrived yet, the play intent is also used to bind, and
                // onServiceConnected later sets up the seek bar. Otherwise the seek bar is rebound
                // now.
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBar();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText so it can be restored after recreation and compared against the
     * no-track text when playback stops.
     */
    private void setTrackTitle(final String titleString) {
        statusText = titleString;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    /**
     * Starts expansion of the playlist from the track resource arrays. First it sets a playlist
     * holding the id, modes and activity name as the manager's current playlist, then it passes
     * the four array ids and asks for the result to be saved to PLAYLIST_FILENAME.
     */
    private void requestPlaylistExpand() {
        final Intent intent = new Intent(
                EXPAND_ACTION, null,
                getApplicationContext(), Audio322821_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = PLAYLIST_SUBTYPE_KEY
                + "/" + PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio322821_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                ACTION_BASE_NAME + "PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio322821_track_files);
        intent.putExtra(
                ACTION_BASE_NAME + "PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio322821_track_titles);
        intent.putExtra(ACTION_BASE_NAME
                        + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio322821_track_descriptions);
        intent.putExtra(ACTION_BASE_NAME
                        + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio322821_track_types);
        intent.putExtra(ACTION_BASE_NAME
                        + "PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(ACTION_BASE_NAME
                        + "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The refresh animation runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast carries
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the first-visible index saved by savePlaylistState (0 when none is stored).
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio322821));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            int index = 0;
            if (prefs != null) {
                index = prefs.getInt(LIST_INDEX_EXTRA, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // A pending refresh starts track 0 only when the service is stopped, or is paused on a
            // list from another source. Either way the pending flag is cleared.
            if (refreshPending && playlist != null
                    && audioService != null) {
                boolean playingTheSame = playlist
                        .hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingTheSame)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }

    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. getString supplies the default when the key
     * is absent and Enum.valueOf never returns null, so the fallbacks below apply only when
     * getSharedPreferences yields null.
     */
    private Playlist.Repeat getRepeatMode() {
        Playlist.Repeat repeatMode = null;
        SharedPreferences settings = this.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.Repeat.valueOf(settings
                    .getString(REPEAT_MODE_KEY, Playlist.Repeat.OFF
                            .name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.Repeat.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. As with getRepeatMode, the
     * fallbacks to the playlist, the service or SEQUENTIAL are reached only when no preferences
     * object is returned.
     */
    private Playlist.Order getShuffleMode() {
        Playlist.Order shuffleMode = null;
        SharedPreferences settings = this.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.Order.valueOf(settings
                    .getString(PLAYLIST_MODE_KEY, Playlist.Order.SEQUENTIAL
                            .name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.Order.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible, together with the
     * player state name and current index of the local playlist. Nothing is written while
     * layoutManager is null.
     */
    private void savePlaylistState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_EXTRA, index);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_EXTRA,
                                playlist.playerState
                                        .name());
                        ed.putInt(CURRENT_TRACK_EXTRA,
                                playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist has the same source as the local one.
     * Most UI updates driven by the service are gated on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) no grant is needed and this is always true. From that level on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * telephony service also counts as a phone, so the ringtone option stays available in that
     * case.
     */
    private boolean isCellularPhone() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null
                || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs a background pass that reconciles each playlist entry's cache record with network
     * availability, file presence and the player's state. It returns whether anything changed, and
     * onPostExecute redraws the list only in that case. It works through its activity field.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio322821 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // check cached items to see if they should be removed
                boolean wifiAvailable = NetworkState.isWifiAvailable();
                boolean mobileAvailable = NetworkState.isMobileAvailable();
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // When the service plays another list, an empty item stands in for the current
                    // track, so no row here counts as playing.
                    boolean mine = activity.playlist.hasSameSource(servicePlaylist);
                    AudioItem currentItem;
                    if (mine) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checking for cancellation on every track lets the cancel call in onStop
                        // end the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean itemPlaying = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(itemUrl);
                                // A downloaded entry loses its downloaded mark when Wi-Fi is
                                // unavailable or its file no longer exists at the cache path.
                                if (cacheItem.downloaded) {
                                    if (!wifiAvailable
                                            || !(activity.cacheService != null
                                            && itemUrl != null
                                            && itemUrl.length() > 0 && new File(
                                            activity.cacheService
                                                    .getPath(itemUrl)).exists())) {
                                        activity.cacheService
                                                .setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED item is downloaded only when mobile data is available.
                                // Every other state may only need its PLAYING or STREAMING mark
                                // cleared.
                                if (!mobileAvailable
                                        || cacheState != CacheItem.CacheState.QUEUED) {
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark left on a row that is not
                                        // the current track of this list is reset to STOPPED.
                                        if (!mine || !itemPlaying) {
                                            activity.cacheService
                                                    .setStatus(itemUrl,
                                                            CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    // the item is queued; download it if it's cacheable
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService
                                                .download(item.uri, false,
                                                        false);
                                    }
                                }
                            }
                            // The playing row's cache state mirrors the service: STREAMING or
                            // PLAYING while it plays, depending on isStreaming, and PAUSED while
                            // it is paused.
                            if (mine && itemPlaying) {
                                if (activity.audioService
                                        .isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.cacheService
                                                .setStatus(
                                                        itemUrl,
                                                        CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService
                                                .setStatus(
                                                        itemUrl,
                                                        CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService
                                        .isPaused()) {
                                    activity.cacheService
                                            .setStatus(itemUrl,
                                                    CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service only the downloaded-mark check runs, because there is no
                    // player state to compare against.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.cacheService.contains(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    if (!wifiAvailable
                                            || !(activity.cacheService != null
                                            && itemUrl != null
                                            && itemUrl.length() > 0 && new File(
                                            activity.cacheService
                                                    .getPath(itemUrl)).exists())) {
                                        activity.cacheService
                                                .setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because this AsyncTask is untyped and hands an Object to
            // onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass or one that changed nothing leaves the list untouched.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Translates the service's broadcasts into UI changes, but ignores all of them unless the
     * service is playing this screen's playlist, so another list's playback never repaints this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (StateChangedAction.equals(action)) {
                String stateName = intent
                        .getStringExtra(EXTRA_BASE_NAME + ".STATE");

                // The state name travels as the enum's name and is turned back into the enum with
                // valueOf.
                switch (AudioService.PlayerState
                        .valueOf(stateName)) {
                    // Preparing shows the now-playing text, switches to the pause button, stops
                    // any blinking and resets the progress to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            // show the current time
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing rebinds the seek bar, which sets its maximum from the duration and
                    // starts the one-second progress updates.
                    case Playing:
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            // show the current time
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused switches back to the play button and starts blinking the current
                    // time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // blink the current time
                            blinker.start();
                        }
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
                        if (blinker != null && currentTimeView != null) {
                            // show the current time
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no-track text, which is
                        // left in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (PositionChangedAction.equals(action)) {
                // Position updates only move the seek bar and time text once a seek bar has been
                // found by bindSeekBar or the Stopped case.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            EXTRA_BASE_NAME + ".SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if (NowPlayingTextChangedAction.equals(action)) {
                String title = intent
                        .getStringExtra(EXTRA_BASE_NAME + ".NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track text. While the service is
                // stopped, a non-empty text is blanked instead, unless the title already shows the
                // no-track text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (TrackChangedAction.equals(action)) {

            } else if (ErrorAction.equals(action)) {
                String errorMessage = intent
                        .getStringExtra(EXTRA_BASE_NAME + ".ERROR_MESSAGE");
                // Errors are shown in the title slot, replacing the current title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Receives the two SetRingtoneService outcomes. It is registered in onStart and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((ACTION_BASE_NAME + "SetRingtoneService.RINGTONE_SET").equals(action)) {

            } else if ((ACTION_BASE_NAME + "SetRingtoneService.ERROR").equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local
     * one, takes the saved modes, is reconciled with the service, and is shown. A missing saved
     * copy triggers expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // This must be computed before playlist is reassigned below. It is true when the
                // service has no playlist or its playlist matches the old local one, which means
                // the service should follow the new list.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().hasSameSource(playlist));
                Playlist.Repeat repeatMode = getRepeatMode();
                Playlist.Order shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio322821_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted playlist back to file so the saved copy carries the
                    // current modes and index.
                    savePlaylist();

                    if (isPlaying) {
                        // switch playlists
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    bindSeekBar();
                    // A service paused on this list at load time starts the time blinking, just as
                    // the Paused broadcast would.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                // blink the current time
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // When no usable saved copy exists, the playlist is rebuilt by expansion.
                requestPlaylistExpand();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().hasSameSource(playlist));
                Playlist.Repeat repeatMode = getRepeatMode();
                Playlist.Order shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio322821_PlaylistManager
                        .getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    // The expanded playlist is not saved here because requestPlaylistExpand
                    // already asked the manager to save after expanding.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        // switch playlists
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String statusData = intent
                        .getStringExtra(ACTION_BASE_NAME + "PlaylistManager.extra.STATUS");
                if (statusData != null) {
                    // The status travels as an enum name. Only ERROR_EXPANDING stops the refresh
                    // animation; other statuses leave the screen unchanged.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusData);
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

    /**
     * Expands the refresh item's action view as the progress indicator. Before onCreateOptionsMenu
     * has created the item, it only records the request in refreshAnimating.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh item if it exists and always clears the recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Finds the seek bar again and enables it only while the service plays this playlist. It sets
     * the maximum from the duration and the progress from the position, treating -1 as "0:00". It
     * then starts the progress updater when playing and attaches a listener that seeks on user
     * drags.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when titleView was cleared, as
                    // playTrackAt and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService
                            .isPlaying()) {
                        // start updating the seek bar
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call. Programmatic progress
                // changes are ignored, and a user drag seeks only while this playlist is the one
                // playing, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService
                        .isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets this playlist as the manager's current playlist before sending SAVE, so the manager
     * writes this list to PLAYLIST_FILENAME. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                SAVE_ACTION, null, this,
                Audio322821_PlaylistManager.class);
        intent.putExtra(ACTION_BASE_NAME + "PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio322821_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Every entry uses the row position as its item id, and its group id selects the action in
     * onContextItemSelected. The track info entry appears only when the row has an item, and the
     * ringtone entry only on a device with a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322821_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_TYPE;
    }

    /**
     * After the write-settings screen returns, the stored storage check resumes only if writing is
     * now allowed and a request is still pending. A refusal clears the pending state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play makes this list the service's list and starts its current
     * index, or 0 without a playlist. Previous and next command the service when it plays this
     * list; otherwise they only move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // switch playlists
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra(EXTRA_BASE_NAME + ".TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_BASE_NAME + ".PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, treating any
                // non-sequential stored mode as on.
                if (getShuffleMode() == Playlist.Order.SEQUENTIAL) {
                    setShuffleMode(Playlist.Order.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.Order.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast at each step.
                Playlist.Repeat repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Receives the player service once binding completes. It binds the seek bar, starts blinking
     * if paused, and reconciles playlists: an empty service gets this list without autoplay, and a
     * service holding a list from the same source is adopted so both share one instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder)
                    .serviceReference.get();
            serviceBound = true;

            bindSeekBar();

            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    // blink the current time
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // switch playlists
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // The service has a matching playlist; pick it up
                    if (playlist.hasSameSource(servicePlaylist)) {
                        // Adopting the service's instance keeps the rows and the player on the
                        // same current index, so the adapter is switched to it as well.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh that was waiting for the service starts the first track now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and asks it to open its cache database under a fixed file name. A
     * disconnect clears the bound flag and the pending loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder)
                    .serviceReference.get();
            cacheBound = true;
            final String dbPath = "Audio322821_cache.dat";
            cacheService.requestCache(dbPath);
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Builds the screen: it inflates the controls, creates the blinker and the progress updater,
     * wires the buttons, and restores track info state. It then obtains a playlist by loading or
     * by building from resources, unless the manager is already loading one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio322821_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated view keeps the id given in its own
            // layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each tick shows or hides the current time and flips blinkOn, so successive ticks
        // alternate between the two.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public void run() {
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

        // When the position is -1, the text reads "0:00". Rescheduling stops as soon as the
        // service no longer reports playing.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // keep updating the seek bar
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_EXTRA);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_EXTRA);
            pendingTrackInfo = savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO_EXTRA);
            // A fetch still pending or a dialog still showing before recreation counts as track
            // info in progress.
            gettingTrackInfo = pendingTrackInfo != null || showingTrackInfo;

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
            trackShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST_EXTRA);
            trackDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_EXTRA);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_EXTRA, 0);

            // The status title comes back under the literal key "StatusText", matching
            // onSaveInstanceState.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState
                    .getBoolean(REFRESH_FLAG_EXTRA);
            needRefreshAction = savedInstanceState
                    .getBoolean(REFRESH_ACTION_EXTRA);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_EXTRA);
        } else {
            gettingTrackInfo = false;
        }
        refreshPending = false;

        // If the manager is already loading, its broadcast will deliver the playlist, so neither a
        // load nor a local build is started here.
        if (!Audio322821_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio322821_track_types,
                    R.array.Audio322821_track_files);
            if (playlistExpandable) {
                // We need a Refresh action only if we can expand the playlist
                needRefreshAction = true;
                // The saved file is accepted if it is up to one day old. While track info was
                // being fetched or shown, 0 is passed as the maximum age instead.
                loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo
                        ? ONE_DAY_IN_MILLISECS : 0);
            } else {
                // The playlist is fully local
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = PLAYLIST_SUBTYPE_KEY + "/"
                        + PLAYLIST_KEY;
                builder = builder.fromResources(this,
                        R.array.Audio322821_track_files,
                        R.array.Audio322821_track_titles,
                        R.array.Audio322821_track_descriptions,
                        R.array.Audio322821_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh start recomputes the expandable flag and the refresh flag together.
                // After recreation the restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio322821_track_types,
                        R.array.Audio322821_track_files);
            }
            // if an expand is in progress, we need to show it
            if (Audio322821_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // -1 means no accent, so the colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);

    }

    /**
     * Saves track info state, the refresh flags and the status text. The dialog's scroll offset is
     * read only while the info dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO_EXTRA, pendingTrackInfo);
        }
        outState.putString(LAST_BAD_HTML_EXTRA, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_EXTRA, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_EXTRA, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_EXTRA, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_EXTRA, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_EXTRA, trackArtist);
        outState.putString(TRACK_INFO_YEAR_EXTRA, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackDescription);

        outState.putBoolean(REFRESH_FLAG_EXTRA, refreshAnimating);
        outState.putBoolean(REFRESH_ACTION_EXTRA,
                needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_EXTRA,
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // A progress dialog whose cancel stops the running info task, forgets the pending
            // track, and removes the dialog so the next showDialog creates and prepares a fresh
            // one.
            case GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            // Creates the info dialog once around a kept content view; OK or cancel clear
            // showingTrackInfo, so recreation does not show it again.
            case TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder ad = new AlertDialog.Builder(
                        this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = ad.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, it writes the stored text into the content view, hiding the heading,
     * line and text of every section that is empty. For the progress dialog, it starts the fetch
     * that suits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title is replaced by the track-has-no-title text instead of hiding
                    // the title.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title.setText(trackTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description's new text has
                            // been laid out; an earlier scroll could be clamped to the old content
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO) {
            final AudioItem track = pendingTrackInfo;
            if (track != null) {
                // Live streams ask the stream for its status, except when this same URL failed
                // before, in which case empty info is shown at once without a request.
                if (track.trackType.isLiveStream()) {
                    if (isDifferentFromLastBad(track.uri)) {
                        pendingTrackInfo = track;
                        final MetadataFetchTask.ItemListener listener = new MetadataFetchTask.ItemListener() {
                            @Override
                            public void onItemLoaded(ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onErrorMessage(String message, int code) {
                                // The failed URL is kept so it is not fetched again; the empty
                                // info that follows is shown like any other.
                                lastBadHtml = track.uri;
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfo = track;
                    // The tags reach the dialog through the screen's own listener.
                    final TrackInfoListener listener = new Audio322821TrackInfoListener(this, track);
                    // Asset tracks are opened as a file descriptor under the playlist's audio
                    // folder. For example, folder "music" and uri "a.mp3" give "music/a.mp3",
                    // while a null or empty folder uses the uri as it is.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String path = track.uri;
                            String subDir = playlist != null ? playlist.audioFolder : null;
                            String assetPath = subDir != null && !"".equals(subDir)
                                    ? subDir + "/" + path : path;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO);
                                        showTrackInfo(track,
                                                ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks have their metadata read from the uri by FileMetadataTask.
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(track.uri);
                    }
                }
            } else {
                // With no pending track the progress dialog is removed and a no-response toast
                // shown, both posted so they run after preparation finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO);
                            Toast.makeText(Audio322821.this,
                                    R.string.no_response, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }

        }
    }

    /**
     * Saves the list scroll and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return: one whose last status is EXPANDED is
     * expanded again, and one whose status is SAVED is reloaded if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio322821_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(ONE_DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless a save is already running. It then cancels the cache
     * pass, unbinds the service, and unregisters the receivers, nulling each so onStart registers
     * fresh ones. Cached views are cleared so they are found again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio322821_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Reads the player type, binds the service unless bound or binding, and registers the three
     * receivers if absent. Binding completes asynchronously, so bindSeekBar may find no service
     * yet and leave the seek bar disabled until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent(ACTION_BASE_NAME + "audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_BASE_NAME + ".PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    StateChangedAction);
            filter.addAction(NowPlayingTextChangedAction);
            filter.addAction(PositionChangedAction);
            filter.addAction(TrackChangedAction);
            filter.addAction(ErrorAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // register our intent broadcast receiver
            IntentFilter filter = new IntentFilter(
                    ACTION_BASE_NAME + "SetRingtoneService.RINGTONE_SET");
            filter.addAction(ACTION_BASE_NAME + "SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // register our intent broadcast receiver
            IntentFilter filter = new IntentFilter(
                    PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        bindSeekBar();

    }

    /**
     * Cancels any running info fetch and drops the pending track and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The result carries no row position, so the position comes from pendingTrackIndex. The
     * pending type and position are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Pins the share item to the toolbar when enabled. It keeps the refresh item only when a
     * refresh action is needed, and replays an animation that was requested before the item
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items matching the stored shuffle and repeat modes each time the menu is
     * shown. A mode other than SEQUENTIAL checks the shuffle-on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = null;
                Playlist.Order shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        item = subMenu.findItem(R.id.shuffle_mode_off);
                        break;

                    default:
                        item = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = null;
                Playlist.Repeat repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The refresh action saves the list scroll first, then starts expansion.
                savePlaylistState();
                requestPlaylistExpand();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.Order.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.Order.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text (skipping the no-track text) and appends
                // the current item's shareable uri. Without a current service track it describes
                // the local current item, and with nothing at all it falls back to the app name.
                String activeTitle = "";
                if (audioService != null
                        && audioService.hasCurrentTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null
                            && itemTitle.length() > 0
                            && !itemTitle.equals(getString(R.string.no_track))) {
                        activeTitle = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem activeItem = audioService.getCurrentItem();
                    if (activeItem != null && activeItem.hasShareableUri()) {
                        if (activeTitle.length() > 0) {
                            activeTitle += " ";
                        }
                        activeTitle += activeItem.uri;
                    }
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        activeTitle = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (activeTitle.length() == 0) {
                    activeTitle = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        activeTitle);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu. The sound actions first
     * check write-settings access and route through the settings dialog when it is missing, then
     * go on to the storage permission check.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) { // Just In Case...
            AudioItem track;
            switch (item.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(
                                    PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    position);
                        } else {
                            checkWriteSettingsPermission(
                                    PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    position);
                        }
                    }
                    handled = true;
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(
                                    PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                    position);
                        } else {
                            checkWriteSettingsPermission(
                                    PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                    position);
                        }
                    }
                    handled = true;
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(
                                    PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM,
                                    position);
                        } else {
                            checkWriteSettingsPermission(
                                    PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM,
                                    position);
                        }
                    }
                    handled = true;
                    break;
                case SHARE_CONTEXT_MENU_GROUP:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                String shareString = describeTrack(track);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        shareString);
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
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        track = playlist.getItem(position);

                        if (track != null) {
                            // Setting the pending track before showDialog lets onPrepareDialog
                            // start the matching fetch for it.
                            pendingTrackInfo = track;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case PLAY_NOW_GROUP:
                    playTrackAt(position);
                    handled = true;
                    break;
                case PLAY_LATER_GROUP:
                    playTrackAt(position);
                    handled = true;
                    break;
                case PAUSE_GROUP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause, stop and skip act only on the row that is the current track of
                        // the list the service is playing; other rows are left alone.
                        boolean myCurrentSong = playlist
                                .hasSameSource(servicePlaylist)
                                && playlist.isCurrentIndex(position);
                        if (myCurrentSong) {
                            audioService.errorCount = 0;
                            audioService.setPlayWhenReady(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case STOP_GROUP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean myCurrentSong = playlist
                                .hasSameSource(servicePlaylist)
                                && playlist.isCurrentIndex(position);
                        if (myCurrentSong) {
                            audioService.errorCount = 0;
                            audioService.setPlayWhenReady(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case SKIP_TO_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean needNotify = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean myCurrentSong = playlist
                                .hasSameSource(servicePlaylist)
                                && playlist.isCurrentIndex(position);
                        // Skipping the playing row rewinds the player to 0 and clears its cached
                        // progress. Any other row only has its cached progress reset, and only
                        // when the cache service is bound.
                        if (myCurrentSong) {
                            audioService.errorCount = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            needNotify = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                                needNotify = true;
                            }
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Queues a cacheable, non-live item for download with autoplay on. Without a bound
                // cache service, the same request is sent as a DOWNLOAD intent.
                case QUEUE_FOR_CACHING_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.trackType.isLiveStream()) {
                            // it's cacheable; queue it up
                            if (cacheService != null) {
                                cacheService
                                        .download(audioItem.uri, false,
                                                true);
                            } else {
                                final Intent intent = new Intent(
                                        ACTION_BASE_NAME + "AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_BASE_NAME
                                                + ".FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(EXTRA_BASE_NAME
                                                + ".AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;
                // Downloads a cacheable, non-live item in the background with autoplay off,
                // through the bound service or a DOWNLOAD intent.
                case CACHE_IN_BACKGROUND_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.trackType.isLiveStream()) {
                            // it's cacheable; download it in the background
                            if (cacheService != null) {
                                cacheService
                                        .download(audioItem.uri, false,
                                                false);
                            } else {
                                final Intent intent = new Intent(
                                        ACTION_BASE_NAME + "AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_BASE_NAME
                                                + ".FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(EXTRA_BASE_NAME
                                                + ".AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;
                case REMOVE_FROM_CACHE_GROUP: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                }
                break;
                // Deletes the cached copy keyed by the item's uri, directly when the cache service
                // is bound and otherwise through a DELETE intent.
                case DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            if (cacheService != null) {
                                cacheService.delete(cacheKey);
                            } else {
                                final Intent intent = new Intent(
                                        ACTION_BASE_NAME + "AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        EXTRA_BASE_NAME + ".FROM_URI",
                                        cacheKey);

                                startService(intent);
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
     * Clears the task and pending track at once, then posts the dialog change to the handler, so
     * it runs on the main thread even if called from a task callback. The posted code removes the
     * progress dialog, stores the fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo results) {
        infoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    setTrackInfo(track, results);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_ID);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and any stream status. For example, title "Track" with
     * song "X" gives "Track", two line separators, then "X". The status block lists online state,
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always blank,
     * so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem track, ShoutcastInfo results) {
        // The empty info instance is recognised by reference, so it takes the same path as a null
        // result.
        if (results != null && results != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (results.getSongTitle().length() > 0) {
                trackTitle = track.title + lineSeparator + lineSeparator + results.getSongTitle();
            } else {
                trackTitle = track.title;
            }
            trackShoutcast = new StringBuilder()
                    .append(results.onlineStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            results.currentListeners,
                            results.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            results.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            results.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            results.bitrate)).toString();
        } else {
            trackTitle = track.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = track.description;
    }

    /**
     * The service broadcast actions that onStart registers for and AudioServiceReceiver compares
     * against.
     */
    private static final String StateChangedAction = "com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED";
    private static final String NowPlayingTextChangedAction = "com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String PositionChangedAction = "com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED";
    private static final String TrackChangedAction = "com.tordenor.fifthharmonysong.broadcast.TRACK_CHANGED";
    private static final String ErrorAction = "com.tordenor.fifthharmonysong.broadcast.ERROR";

    /**
     * A primary colour of -1 leaves the controls' background as it is; otherwise the controls take
     * the toolbar colour. The icon and text colours are then recomputed from the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

}
