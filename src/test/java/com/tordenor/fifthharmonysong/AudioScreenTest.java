/*
 * Runs the same user-level checks against each listed screen, paired by the parameters with its
 * playlist manager. Each test binds one playback service for the app and opens the screen from the
 * launcher. It then uses run to pump the main looper and hand each started-service intent to the
 * playback service, the manager or the ringtone service, so that work the screen starts is
 * finished before the asserts. Resources, asset folders and broadcast actions are all found from
 * the screen's class name. The manager's static accessors are found by reflection on their types,
 * because their names differ from one manager to the next.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.widget.SeekBar;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Each screen's jobs, each run from the launcher as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row pairs a screen with the manager service whose broadcasts it receives. The first
        // value also names the test case.
        return Arrays.asList(new Object[][] {
                {Audio322836.class, Audio322836_PlaylistManager.class},
                {Audio322811.class, Audio322811_PlaylistManager.class},
                {Audio322821.class, Audio322821_PlaylistManager.class},
                {Audio321529.class, Audio321529_PlaylistManager.class},
                {Audio321562.class, Audio321562_PlaylistManager.class},
                {Audio322805.class, Audio322805_PlaylistManager.class},
                {Audio321554.class, Audio321554_PlaylistManager.class},
        });
    }

    private final Class<? extends Activity> screenClass;
    /**
     * run forwards only intents addressed to this class; intents for other managers are taken off
     * the queue and dropped.
     */
    private final Class<? extends IntentService> managerClass;
    /** The screen's name, which also names its resources, assets and manager broadcasts. */
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp for each test and registered as the bound service. The screen and the
     * asserts therefore look at the same instance.
     */
    private ServiceController<AudioService> player;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public AudioScreenTest(Class<? extends Activity> screenClass, Class<? extends IntentService> managerClass) {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
        this.name = screenClass.getSimpleName();
    }

    @Before
    public void setUp() {
        // Every clip lasts 1.5 s and is ready at once, as the device's decoder would report
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Async tasks run on the calling thread. Results they post still wait until the main
        // looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        // bindService from the app returns this instance's binder, so the screen never creates a
        // service of its own.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
    }

    /** Opens the screen from the launcher. */
    private void open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The screen's index in SCREENS is its row in the launcher list.
        launcher.getListView().performItemClick(null, Arrays.asList(LauncherActivity.SCREENS).indexOf(screenClass), 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible. Its list and
        // controls therefore exist before run delivers any service starts.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        run();
    }

    /** Hands each started service its intent, as the system would, until none is left. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps going until the queue is empty, because handling one intent may start further
        // services. Intents for a service not matched below are simply taken off the queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                // All playback intents go to the single bound instance, so the player state seen
                // by the asserts matches what the screen controls.
                player.withIntent(intent).startCommand(0, 1);
            } else if (service.equals(managerClass.getName())) {
                // handleIntent runs onHandleIntent on this thread, with a fresh manager for each
                // intent.
                Robolectric.buildIntentService(managerClass, intent).create().handleIntent();
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen's own resource with this suffix, e.g. its track titles. */
    private int resource(String suffix, String type) {
        // For example, for Audio322836 with suffix "_track_titles" and type "array", this looks up
        // Audio322836_track_titles. The lookup gives 0 when no such resource exists.
        return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
    }

    private String title(int position) {
        return app.getResources().getStringArray(resource("_track_titles", "array"))[position];
    }

    /** The manager's static method that takes or returns this type (its names differ). */
    private Object manager(Class<?> type, Object argument) throws Exception {
        // Serves both as a setter, when given a Playlist argument, and as a getter, when a
        // PlaylistStatus is returned from a context. The first static one-argument method that
        // matches the type on either side is invoked.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                    && (method.getReturnType() == type || method.getParameterTypes()[0] == type)) {
                // The accessor may not be public, so access is opened before invoking it.
                method.setAccessible(true);
                return method.invoke(null, argument);
            }
        }
        throw new AssertionError("no static method for " + type + " in " + managerClass);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    @Test
    public void opensFromTheLauncherWithItsTitleTracksAndControls() {
        open();
        assertEquals(screen.getString(resource("_activity_title", "string")), screen.getTitle().toString());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Each screen's arrays define three tracks.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals(title(1), ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() {
        open();
        row(1).performClick();
        run();
        assertEquals(AudioService.PlayerState.Playing, player.get().getPlayerState());
        // Tapping the second row (position 1) plays the second track, whose uri is track2.ogg.
        assertEquals("track2.ogg", player.get().getCurrentItem().uri);
        assertTrue(row(1).isActivated() && !row(0).isActivated());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(title(1), text(R.id.track_title));
        // The 1500 ms duration shows as 0:01, and the 700 ms position below shows as 0:00, so
        // partial seconds are dropped.
        assertEquals("0:01", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.get().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.get().getPlayerState());
        click(R.id.next);
        assertEquals(title(2), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title(1), text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's range is the clip's duration in milliseconds.
        assertEquals(1500, seekBar.getMax());
        // The listener is called as if the user moved the bar (fromUser true), which makes the
        // screen seek the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, player.get().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        run();
        // Modes picked on the screen before any track plays are applied to the player once
        // playback starts.
        assertEquals(Playlist.Order.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.Repeat.ONE_TRACK, player.get().getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.Repeat.ALL_TRACKS, player.get().getRepeatMode());
        // The old instance is torn down and a new one is opened from the launcher. The new menu
        // must still reflect the modes chosen from the old one's menu.
        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The check marks are set in onPrepareOptionsMenu, so it is called before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void theMenuSharesTheTrackAndUpGoesToTheLauncher() {
        open();
        row(2).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the listening_to string formatted with the title of the playing track.
        assertEquals(screen.getString(R.string.listening_to, title(2)), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        // The menu's stop goes through a service intent, which is why run is needed before the
        // state is checked.
        assertEquals(AudioService.PlayerState.Stopped, player.get().getPlayerState());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up opens the launcher through an explicit activity start.
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Long-presses the row and picks the entry with this label from its context menu. */
    private void choose(int position, int label) {
        assertTrue(row(position).performLongClick());
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Entries are matched by their label, not their position, so the order of the menu entries
        // does not matter here.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(screen.getString(label))) {
                shadowOf(entries).performItemClick(i);
                run();
                return;
            }
        }
        // Fails with the missing label when the menu has no such entry.
        throw new AssertionError("no entry " + screen.getString(label));
    }

    @Test
    public void trackInfoShowsTheTitleDescriptionAndTagsAndSurvivesRotation() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(name + "/track1.ogg");
        // Replaces each file descriptor with a string built from its offset. The data source the
        // tags are registered under and the one the screen builds from the same asset then compare
        // equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only artist and year are registered, which is why the album row below is expected to be
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        open();
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title(0), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sine", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // With no album tag, the album row is hidden instead of being left empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        String description = app.getResources().getStringArray(resource("_track_descriptions", "array"))[0];
        assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // The saved fields come back; the platform then shows the managed dialog again from them
        controller.recreate();
        screen = controller.get();
        // Reads the private flag restored after recreation. The dialog itself reappears only when
        // showDialog is called below.
        Field showing = screenClass.getDeclaredField("showingTrackInfo");
        showing.setAccessible(true);
        assertTrue(showing.getBoolean(screen));
        // Showing the same managed dialog id again builds a new dialog, which must be filled from
        // the restored fields and not from the old instance.
        screen.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals(title(0), ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sine", ((TextView) restored.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void trackInfoAskedForBeforeARecreationWhileThePlaylistLoadsEndsWithoutACrash() {
        open();
        // The tags are still being read when the screen is recreated
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(0, R.string.audio_context_menu_track_info);
        // and its manager is still loading the playlist, so the new screen has none yet
        app.getSharedPreferences("com.tordenor.fifthharmonysong." + name + ".PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        screen = controller.get();
        // The platform shows the managed progress dialog again, which asks for the info once more
        screen.showDialog(3);
        run();
        String toast = ShadowToast.getTextOfLatestToast();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Either outcome passes: an error toast, or an info dialog that is showing. The test only
        // requires that the screen does not crash.
        assertTrue(screen.getString(R.string.error_getting_track_info).equals(toast)
                || shown.isShowing() && shown.findViewById(R.id.title_text) != null);
    }

    @Test
    public void aTrackBecomesTheRingtoneThroughTheSettingsAndStoragePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Writing settings is denied at first, so the screen has to go through its explanation
        // dialog and the system page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        choose(1, R.string.audio_context_menu_ringtone);
        // Writing settings is not allowed yet: the screen asks, then opens the system's page
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The permission is allowed before the result comes back, so the screen's check passes
        // once it receives the result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage, which the user grants
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand, because granting the permission in the shadow does not
        // call the screen back.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // run hands the ringtone service its intent, and that service's broadcast reaches the app.
        run();
        assertEquals("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theContextMenuSharesTheTrack() {
        open();
        choose(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, title(2)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws on an empty list, so callers use it only after something has been sent.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void thePlaylistComesAndGoesThroughItsManager() throws Exception {
        open();
        String manager = "com.tordenor.fifthharmonysong." + name + ".PlaylistManager.broadcast.";
        // A loaded playlist replaces the screen's and is saved again
        manager(Playlist.class, new Playlist.PlaylistExpander(name + "/playlist_803053_702461_" + name.substring(5), null)
                .addTracks(new String[] {"track3.ogg"}, new String[] {"Loaded"}, new String[] {""}, new String[] {"asset"}).build());
        app.sendBroadcast(new Intent(manager + "PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        run();
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // A newly loaded playlist makes the screen ask its manager to save it, which ends with
        // PLAYLIST_SAVED.
        assertEquals(manager + "PLAYLIST_SAVED", lastBroadcast().getAction());
        // The getter is found by its PlaylistStatus return type and is called with the screen as
        // its context.
        assertEquals(PlaylistStatus.SAVED, manager(PlaylistStatus.class, screen));

        // Nothing loaded: the manager expands the playlist from the screen's arrays
        app.sendBroadcast(new Intent(manager + "PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        run();
        // With nothing loaded, the list goes back to the three tracks from the screen's arrays.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, manager(PlaylistStatus.class, screen));
        row(0).performClick();
        run();
        assertEquals(title(0), text(R.id.track_title));
    }

    private long errors(String manager, String status) {
        // Counts this manager's ERROR broadcasts that carry the given status, so a repeated report
        // would raise the count above one.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> intent.getAction().equals(manager + "broadcast.ERROR")
                && status.equals(intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS"))).count();
    }

    @Test
    public void anExpandMissingAnArrayOrCancelledReportsOneErrorAndKeepsItsStatus() throws Exception {
        String manager = "com.tordenor.fifthharmonysong." + name + ".PlaylistManager.";
        // Stores an empty playlist through the manager's setter first.
        manager(Playlist.class, new Playlist.PlaylistExpander(name + "/playlist", null).build());
        // Only the files are named: the other arrays' ids are missing
        Intent expand = new Intent(manager + "action.EXPAND")
                .putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID", resource("_track_files", "array"));
        // The expand fails because only the files array id is given, and exactly one error is
        // reported for it.
        Robolectric.buildIntentService(managerClass, expand).create().handleIntent();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, manager(PlaylistStatus.class, app));
        assertEquals(1, errors(manager, "ERROR_EXPANDING"));

        IntentServiceController<? extends IntentService> cancelled = Robolectric.buildIntentService(managerClass, expand).create();
        // The cancel reaches onStartCommand before handleIntent runs the queued expand, so the
        // expand finds itself cancelled.
        cancelled.get().onStartCommand(new Intent(manager + "action.CANCEL"), 0, 1);
        cancelled.handleIntent();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager(PlaylistStatus.class, app));
        assertEquals(1, errors(manager, "CANCELLED_EXPANDING"));
        // The earlier count is unchanged: the cancelled expand reports its own status and adds no
        // second expanding error.
        assertEquals(1, errors(manager, "ERROR_EXPANDING"));
    }
}
