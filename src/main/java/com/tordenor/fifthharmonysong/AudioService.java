package com.tordenor.fifthharmonysong;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist in the background. The screens hand it their playlist through the binder,
 * send it the play, pause, stop, previous and next actions, and follow its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are broadcast as the STATE extra and read back with valueOf. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.tordenor.fifthharmonysong.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.tordenor.fifthharmonysong.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.tordenor.fifthharmonysong.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.tordenor.fifthharmonysong.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.tordenor.fifthharmonysong.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.tordenor.fifthharmonysong.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.tordenor.fifthharmonysong.extra.PLAYER_TYPE";
    private static final String BROADCAST = "com.tordenor.fifthharmonysong.broadcast.";
    private static final String EXTRA = "com.tordenor.fifthharmonysong.extra.";

    /** Playback errors in a row; the service gives up once every track of the list has failed. */
    public int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    // Whether a track that is done preparing starts at once, or waits paused
    private boolean playWhenReady = true;
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Without the extra the last player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous()) {
            playWhenReady = true;
            load();
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.ChangeSource.MANUAL)) {
            playWhenReady = true;
            load();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /** Plays the track at the index; -1 plays the current track, or the first. A paused track resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Any index the playlist rejects, not just -1, falls back to the current track, or
            // else the first.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playWhenReady = true;
        // The same track already loaded is not reloaded; a stopped service reloads it. The index
        // is still set, as the same track may sit at another row.
        if (state != PlayerState.Stopped && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        load();
    }

    /** Loads the playlist's current track into the player and prepares it. */
    private void load() {
        currentItem = playlist.getCurrentItem();
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // The player is reset before every new source, since setDataSource is accepted only by an
        // idle MediaPlayer.
        player.reset();
        sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
        sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", titleOf(currentItem)));
        setState(PlayerState.Preparing);
        try {
            // Asset uris are names inside the app's assets, under the playlist's audio folder when
            // it has one.
            if (currentItem.isAsset()) {
                String path = playlist.audioFolder != null ? playlist.audioFolder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The track starts or waits paused in onPrepared, by playWhenReady.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            onPlaybackError();
        }
    }

    private void pause() {
        // A track still preparing waits paused once it is ready
        playWhenReady = false;
        // While preparing there is nothing to pause yet; the flag alone decides.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        setState(PlayerState.Stopped);
        // Stopping ends the service; a later play command starts it again, with the playlist
        // handed over anew.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (playWhenReady) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track played to its end breaks a run of errors
        errorCount = 0;
        if (playlist != null && playlist.next(Playlist.ChangeSource.AUTOMATIC)) {
            playWhenReady = true;
            load();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        // Returning true keeps MediaPlayer from also calling onCompletion after the error.
        return true;
    }

    /** Tries the next track until every track has failed in a row, then stops and tells why. */
    private void onPlaybackError() {
        errorCount++;
        // The message is built before load replaces currentItem, so it names the track that
        // failed.
        String message = getString(R.string.unable_to_play, titleOf(currentItem));
        // With 3 tracks the first two errors in a row move on, and the third stops; a list that
        // cannot move on stops at the first error.
        if (errorCount < playlist.size() && playlist.next(Playlist.ChangeSource.MANUAL)) {
            load();
            return;
        }
        stop();
        sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setState(PlayerState newState) {
        // The state is mirrored into the playlist so screens that hold only the playlist can read
        // it.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Sent on every call, even when the state is unchanged; the current item may be null.
        sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private static String titleOf(AudioItem item) {
        // A track with no title is shown by its uri.
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False holds the next track that finishes preparing paused; a play command turns it on again. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True while a prepared track is playing or paused. */
    public boolean hasCurrentTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** The title of the loaded track, or the no-track text. */
    public String getNowPlayingText() {
        // While preparing the loaded track's title is already shown.
        return state != PlayerState.Stopped && currentItem != null ? titleOf(currentItem)
                : getString(R.string.no_track);
    }

    /** Position in ms, or -1 when no track is ready. */
    public int getCurrentPosition() {
        // Only Playing and Paused are asked, since a player that is preparing, reset or missing
        // has no position.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when no track is ready. */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek with no ready track is dropped and no broadcast is sent.
        if (hasCurrentTrack()) {
            player.seekTo(position);
            sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the current track comes over the network rather than from the app or storage. */
    public boolean isStreaming() {
        // Only remote files count as cacheable, so local files and assets are not streaming.
        return currentItem != null && (currentItem.trackType.isLiveStream() || currentItem.isCacheable());
    }

    public void setRepeatMode(Playlist.Repeat repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.Repeat getRepeatMode() {
        // With no playlist the defaults are no repeat and sequential order.
        return playlist != null ? playlist.repeatMode : Playlist.Repeat.OFF;
    }

    public Playlist.Order getShuffleMode() {
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
