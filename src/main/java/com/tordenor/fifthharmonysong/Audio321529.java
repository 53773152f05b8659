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
 * Acts as its own click listener for the control buttons and as the track click and context menu
 * listener of PlaylistAdapter, which is why setupAdapter passes this three times.
 */
public class Audio321529 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	// Dialogs
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids for the showDialog mechanism. The progress dialog is shown first and its onPrepareDialog
	 * starts the metadata fetch. showTrackInfo then removes it and shows the details dialog under
	 * the other id.
	 */
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	
	// Context menus
	static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Context menu entries use these values as group ids and carry the list position as the item
	 * id, so onContextItemSelected switches on the group and reads the row from getItemId.
	 */
	static final int CONTEXT_MENU_NOTIFICATION = 2;
	static final int CONTEXT_MENU_ALARM = 3;
	static final int CONTEXT_MENU_SHARE = 4;
	static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * This id and the ones after it have cases in onContextItemSelected but are not added by
	 * onCreateTrackContextMenu.
	 */
	static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_PLAY_TRACK = 14;
	static final int CONTEXT_MENU_RESUME_TRACK = 15;
	static final int CONTEXT_MENU_PAUSE_TRACK = 16;
	static final int CONTEXT_MENU_STOP_TRACK = 17;
	static final int CONTEXT_MENU_RESTART_TRACK = 18;
	static final int CONTEXT_MENU_DELETE_CACHE = 19;
	
	// Permission requests
	static final int SET_RINGTONE_REQUEST = 1;
	/**
	 * These values are both the permission request codes passed to requestPermissions and the
	 * value kept in pendingRequestType, so onRequestPermissionsResult can map a code straight back
	 * to a RingtoneManager sound type.
	 */
	static final int SET_NOTIFICATION_REQUEST = 2;
	static final int SET_ALARM_REQUEST = 3;
	
	// Intent request codes
	public static final int SETTINGS_REQUEST_CODE = 50;
	
	private static boolean isFirstLaunch = true;
	
	// Parent class name resolver
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	
	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the details dialog. onSaveInstanceState reads it from the scroll view and
	 * onPrepareDialog reapplies it after layout through a post.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the details dialog shows and survive recreation through the
	 * saved state bundle. A null or empty one hides its heading, divider and text in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose metadata is being fetched. It stays non-null from the menu choice until
	 * showTrackInfo, a failed asset open or a cancel clears it. When it comes back from saved
	 * state, onCreate reloads the saved playlist with a maximum age of zero.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTaskRef;
	/**
	 * URL of the last stream whose metadata fetch reported an error. hasNewBadHtml compares
	 * against it, and onSaveInstanceState stores it under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	
	// Options
	private boolean playlistExpandable;
	/**
	 * When true, setupAdapter or onServiceConnected plays from index 0 and then clears the flag.
	 * onCreate resets it to false on every creation.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Decides whether the refresh action stays in the options menu. It follows playlistExpandable
	 * and is carried across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Stays -1 until onCreate resolves it through AppInfo.getAppNameId. Both share paths use it
	 * for their fallback text.
	 */
	int appNameId = -1;
	
	// Members
	boolean showingTrackInfo;
	/**
	 * Found in onCreate and used by setupAdapter, playTrackAt, the receivers and the control
	 * clicks to reach the PlaylistAdapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only while the options menu keeps a refresh item. While it is null, spinner requests are
	 * deferred through refreshSpinning.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu starts
	 * the spinner when the flag is set, and the flag is saved across recreation.
	 */
	private boolean refreshSpinning;
	
	/**
	 * This screen's playlist. It may be replaced by the service's instance when both have the same
	 * source, so the adapter and the player share one current index.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy. Most callers check it
	 * for null because binding completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects. While it is null, the context menu cache actions fall
	 * back to startService intents.
	 */
	private AudioCacheService cacheService;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and is
	 * unregistered and nulled in onStop, so each one is registered at most once.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt binds again
	 * when it is false.
	 */
	private boolean serviceBound;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// Main ui
	private int toolbarColor;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of stacking another toast.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * ARGB colors for the control icons and texts. applyToolbarTheme replaces both with the
	 * toolbar theme's text colors, and the shuffle and repeat indicators switch between them to
	 * show whether a mode is on.
	 */
	private int activeColor = 0xdfffffff; // Controls text and icons
	private int inactiveColor = 0xdfffffff; // Controls text and icons
	/**
	 * Set as soon as bindService is called, before any connection arrives, so onStart does not
	 * bind a second time.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop clears the title.
	 */
	private String statusText;
	/**
	 * These flags gate the context menu entries and the toolbar share action. All of them start
	 * true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Toggled on each blink tick so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is built on the main thread, so its posts run there.
	 * showTrackInfo and the error paths use it to touch dialogs from task callbacks.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * pendingRequestType and pendingTrackIndex carry a system sound request across the rationale
	 * dialog, the permission prompt or the settings screen. A value of -1 in either means nothing
	 * is pending, and the final outcome of a request resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Stores the bound service, refreshes the seek bar, reconciles the two playlists, then
		// applies the stored shuffle and repeat modes to the indicators.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries the service. The field reads it through `serviceReference.get()`.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so the bar first reflects whatever the
			// service already holds.
			updateSeekBar();
			
			// A paused service is not advancing, so the time stops blinking.
			if(audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if(blinkTask != null)
					blinkTask.stop();
			}

			// We need to make sure our playlist is the same one as the player's.
			
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// An empty playlist was set previously. Set our playlist 
					// instead. Do not start playing immediately.
					
					audioService.setPlaylist(playlist);
					// errorCount is reset at each place in this class that hands a playlist to the
					// service or reuses the service's one.
					audioService.errorCount = 0;
					// Handing over the playlist must not start playback by itself. Playback starts
					// only through a play intent.
					audioService.setPlayWhenReady(false);
				}
				else if(playlist.hasSameSource(servicePlaylist))
				{
					// Set our current playlist to the service's playlist so all
					// current indexes are in sync.
					
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setPlayWhenReady(false);
					
					// The adapter is pointed at the service's instance so its highlighting follows
					// the player's cursor. A service playlist from another source is left
					// untouched and this screen keeps its own list.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// If we were waiting for playlist loading to finish and then
				// start playing, do it now.
				
				if(autoPlayPending)
				{
					// Index 0 rather than the stored cursor, so an auto-play always starts the
					// list from the top.
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Read from preference and set
			updateShuffleIndicator(getShuffleMode());
			// The indicators are read from preferences rather than from either playlist, because
			// preferences are the store that setShuffleMode and setRepeatMode write.
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared. audioService keeps its last reference until onDestroy nulls
		// it.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to the cache service. On connect it asks for the cache file
	 * Audio321529_cache.dat.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			// Request the cache of this playlist from the cache service
			cacheService.requestCache("Audio321529_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// cacheSession is dropped together with the connection.
			cacheSession = null;
		}
	};
			
	// Blinks the current time while the player is not playing.
	
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		// Each tick flips the current time view, so two ticks make one full blink. Nothing happens
		// before the view has been found.
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position once a second while it plays. A position of -1 is shown as 0:00,
	 * and the runnable stops reposting itself once isPlaying turns false.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};
	
	/**
	 * Maps state, position, now-playing text and error broadcasts from the audio service to seek
	 * bar, title, button and blink changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only react if our playlist is the one the service is playing.
				
			String action = intent.getAction();
			
			if( Audio321529.this.isCurrentPlaylistPlaying() )
			{
				AudioService.PlayerState state;
				
				if("com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED".equals(action))
				{
					String stateAsString = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.STATE");
					
					// The extra must be the exact name of a PlayerState constant. valueOf throws
					// IllegalArgumentException for any other name and NullPointerException for a
					// missing extra.
					state = AudioService.PlayerState.valueOf(stateAsString);
					switch(state)
					{
						// Playing and Preparing both show the pause button and start the blink
						// task with the time visible. Only Preparing also resets the progress and
						// shows the now-playing text.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
								
							if(blinkTask != null)
							{
								if(currentTimeView != null)
								{
									blinkTask.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							
							break;
							
						// Paused shows the play button and stops the blink task.
						case Paused:
							updatePlayPauseButtons(false);

							if(blinkTask != null)
								blinkTask.stop();
							
							break;
							
						case Preparing:
							// Show "Preparing"
							
							if(audioService != null)
								setTrackTitle( audioService.getNowPlayingText() );
							
							updatePlayPauseButtons(true);
							
							if(blinkTask != null)
							{
								if(currentTimeView != null)
								{
									blinkTask.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							
							// Reset the seekbar and the current time text
							
							if(seekBar != null)
								seekBar.setProgress(0);

							setCurrentTime("0:00");
							break;
							
						// Stopped resets the bar and the time, shows the play button, starts the
						// blink task, and clears the title unless it currently reads no_track.
						case Stopped:
							
							// The seek bar is looked up again here because onStop nulls the field.
							if(seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);

							if(seekBar != null)
								seekBar.setProgress(0);
							
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							
							if(blinkTask != null)
							{
								if(currentTimeView != null)
								{
									blinkTask.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							
							// Clear the title unless it is "No Track"
							
							if(statusText != null)
							{
								if(!statusText.equals(getString(R.string.no_track)))
									setTrackTitle("");
							}
							
							break;
					}
					
					// Update adapter item images
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// New seek position has been broadcast
						
						int position = intent.getIntExtra("com.tordenor.fifthharmonysong.extra.SEEK_POSITION", 0);
						
						// The position arrives in the same units as the seek bar maximum, so it is
						// applied to the bar and formatted for the label without conversion.
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				}
				else if("com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					final String nowPlaying = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.NOW_PLAYING_TEXT");
					String controlText;
					
					// A null or empty text falls back to the no_track string.
					if(nowPlaying == null || nowPlaying.length() == 0)
					{
						controlText = getString(R.string.no_track);
					}
					else
					{
						controlText = nowPlaying;
						
						if(audioService != null)
						{
							// If the player is stopped and the statusText is 
							// something other than "No Track", clear the title text.
							
							if(audioService.getPlayerState() == AudioService.PlayerState.Stopped)
							{
								if(statusText != null)
								{
									if(!statusText.equals(getString(R.string.no_track)))
										controlText = "";
								}
							}
						}
					}
					
					setTrackTitle(controlText);
				}
				else if("com.tordenor.fifthharmonysong.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do here
				}
				else if("com.tordenor.fifthharmonysong.broadcast.ERROR".equals(action))
				{
					// The service encountered an error. Display it to the user.
				
					String errorMessage = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.ERROR_MESSAGE");
					
					// An error broadcast without a message leaves the title unchanged.
					if(errorMessage != null)
					{
						// Set player status text to error
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else if("com.tordenor.fifthharmonysong.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
	}
	
	/**
	 * Reacts to the playlist manager's results. A loaded or expanded playlist replaces this
	 * screen's one, a missing saved playlist triggers an expansion, and an expansion error stops
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String statusAsString;
			PlaylistStatus status;
			
			String action = intent.getAction();
			
			if( "com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// playlistChanged stays true only when the service is bound and has either no
				// playlist or one that hasSameSource ours. Any other playlist in the service is left
				// alone.
				boolean playlistChanged = true;
				
				// Only hand the new playlist to the audio service if it is
				// available and has no playlist or the current one.
				
				if(audioService == null || 
					(audioService.getPlaylist() != null 
					&& !audioService.getPlaylist().hasSameSource(playlist))) 
				{
					playlistChanged = false;
				}
				
				// The modes come from preferences and overwrite whatever was stored with the
				// loaded playlist, so the user's latest choice wins.
				Playlist.Repeat newRepeatMode = getRepeatMode();
				Playlist.Order newShuffleMode = getShuffleMode();
				
				// The manager hands the result over through a static slot rather than through the
				// intent. A null there leaves the screen unchanged.
				Playlist newPlaylist = Audio321529_PlaylistManager.getPlaylist();
				if(newPlaylist != null)
				{			
					// Update current playlist settings
					
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.order = newShuffleMode;
				
					// Copies the service's cursor and player state into the new list and hands it
					// to the service when the sources match.
					syncWithServicePlaylist(playlist);
				
					// Now setup the adapter to use the new playlist.
				
					setupAdapter();
					
					// Read from preference and set
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Saves the list straight back. savePlaylist first puts this playlist into the
					// manager's static slot, then starts the save service.
					savePlaylist();
					
					// This value was decided before the playlist swap, so it tells whether the
					// service held nothing or the previous list of this screen.
					if(playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					
					// If the audio service is already playing the current 
					// track, set our play pause button states.
					
					updateSeekBar();
					
					// When the service holds this list paused, the blink stops, as in
					// onServiceConnected.
					if(audioService != null && isCurrentPlaylistPlaying())
					{
						if(audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							if(blinkTask != null)
								blinkTask.stop();
						}
					}
				}
			}
			else if( "com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// Create the playlist from resources and save it.
											
				expandPlaylist();
			}
			else if( "com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{			
				// Handled like a loaded playlist, except that nothing is saved here and the
				// refresh spinner stops afterwards, whether or not a playlist arrived.
				boolean playlistChanged = true;
				
				// Only hand the new playlist to the audio service if it is
				// available and has no playlist or the current one.
				
				if(audioService == null || 
					(audioService.getPlaylist() != null 
					&& !audioService.getPlaylist().hasSameSource(playlist))) 
				{
					playlistChanged = false;
				}
				
				Playlist.Repeat newRepeatMode = getRepeatMode();
				Playlist.Order newShuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio321529_PlaylistManager.getPlaylist();
				if(newPlaylist != null)
				{			
					// Update current playlist settings
					
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.order = newShuffleMode;
				
					syncWithServicePlaylist(playlist);
				
					// Now setup the adapter to use the new playlist.
				
					setupAdapter();
					
					// Read from Preferences and set
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if(playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				
				stopRefreshSpinner();
			}
			else if( "com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			
			}
			else if( "com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
				// causes a reaction.
				statusAsString = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS");
				
				if(statusAsString != null)
				{
					status = PlaylistStatus.valueOf(statusAsString);
					
					switch(status)
					{
						case ERROR_EXPANDING:
		
							stopRefreshSpinner();
							break;
							
						default:
							
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Hands newPlaylist to the service after carrying over the service's cursor and player state.
	 * When the service holds a different list, not hasSameSource the new one, nothing is handed over.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Sync the new playlist with the audio service playlist and give
		// the audio service a link to it.
		
		if(audioService != null && newPlaylist != null)
		{
			// When the service has no playlist, the new list is handed over without any cursor
			// sync.
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if(servicePlaylist != null)
			{
				Playlist.initDefaults();
				
				// When the service already holds the instance stored in the playlist field, the
				// cursor is already shared and only the player state is copied.
				if(!servicePlaylist.isSameInstance(playlist))
				{
					if(!servicePlaylist.hasSameSource(newPlaylist))
						return;
					
					// Sync the service playlist cursor to this one.
					
					int index = servicePlaylist.getCurrentIndex();
					
					// The service list's own index is kept only when it points at the item the
					// service reports as current. Otherwise the current item is looked up in the
					// new list, first by item and then by URI. Example: the service index is -1
					// while its current item B sits at index 5 of the reloaded list, so indexOf
					// gives 5.
					if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						
						if(item != null)
						{
							index = newPlaylist.indexOf(item);
						
							if(index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					
					// An index outside the new list, including -1 when both lookups fail, leaves
					// the new list's cursor unchanged.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				// The player state is copied whenever the service has any playlist, including
				// after a same-instance match.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	/**
	 * Publishes this playlist in the manager's static slot and asks the manager service to write
	 * it to Audio321529_playlist.json. setPlaylist is called before startService because the
	 * intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.action.SAVE", 
				null, this, Audio321529_PlaylistManager.class);
				
		saveIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", "Audio321529_playlist.json");
		
		Audio321529_PlaylistManager.setPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	private void setupAdapter()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				// The first call creates the adapter with this activity as all three listeners.
				// Later calls only swap the playlist, so the existing adapter is reused.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio321529));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}
		
			// Restore list scroll if we saved a value.
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null)
			{				
				// Scrolls to the row that saveListPosition stored in this activity's private
				// preferences, or to the top when none was stored.
				int listIndex = settings.getInt("listIndex", 0);

				if( layoutManager != null )
					layoutManager.scrollToPosition(listIndex); 
			}
			
			// A pending auto-play is consumed here even when it does not start playback, so it
			// fires at most once.
			if(autoPlayPending && playlist != null && audioService != null)
			{
				boolean isSameList = playlist.hasSameSource(audioService.getPlaylist());
				
				// Playback restarts only if the service is stopped, or paused on another list. A
				// paused service on the same list is left to resume.
				if(audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					// Start from the beginning (not whatever track is
					// marked as our current one in the adapter).
					
					playTrackAt(0);
				}
				
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Sets up the control bar, the list and the restored state first. It then builds the playlist
	 * directly or starts or waits for a manager load, and last sets volume routing, ads and
	 * theming.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio321529_activity_title);
		
		// Inflate the music controls
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the music_controls layout gives its root, instead of
			// replacing it with the stub's id.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			
			if(controlsView == null)
				stub.setVisibility(View.GONE);
			
		}
		
		// Setup play/pause buttons
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		// Every button is optional in the layout. A missing one is skipped instead of failing.
		if(playButton != null)
			playButton.setOnClickListener(this);
		
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		// Setup prev/next
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		
		// Setup shuffle and repeat indicators
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Unlike the buttons, the recycler view is assumed present. A layout without R.id.recycler
		// fails here.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);
		
		// Restore saved state
		
		if(savedInstanceState != null)
		{
			// Restores everything onSaveInstanceState wrote, including the track info fields, so
			// an open details dialog can be refilled.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must match the one used in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// A saved title is shown at once, before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			
			// The spinner cannot start yet because the options menu is not built.
			// onCreateOptionsMenu reads this flag.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		autoPlayPending = false;
		
		// Load the playlist depending on how we were started.
			
		if(!Audio321529_PlaylistManager.isLoading(this))
		{
			// Playlist.isExpandable decides from the track type and file arrays whether the
			// manager service has to build the list.
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio321529_track_types, R.array.Audio321529_track_files);
		
			if(!playlistExpandable)
			{
				// Playlist is not expandable. Build only once

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id must match the one set in expandPlaylist.
				builder.playlistId = "Audio321529/playlist_803053_702461_321529";
				builder = builder.fromResources(this, R.array.Audio321529_track_files, R.array.Audio321529_track_titles, 
							R.array.Audio321529_track_descriptions, R.array.Audio321529_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.order = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				
				// The playlist exists synchronously on this path, so the adapter is set at once.
				// On the expandable path, PlaylistManagerReceiver sets the adapter later.
				setupAdapter();
			}
			else
			{
				refreshNeeded = true;
				
				// Reload the saved playlist if it is younger than a day,
				// or always while track info is being shown.
				
				long maxAge = 86400000L;
				
				if(showingTrackInfo || pendingTrackInfoItem != null)
					maxAge = 0;
				
				// Results arrive as broadcasts, which reach this screen only after onStart has
				// registered PlaylistManagerReceiver.
				startPlaylistLoad(maxAge);
			}
		}
		else
		{
			// It is loading right now (on orientation change or it 
			// was requested in a prior start and is still loading).

			if(savedInstanceState == null)
			{
				// On a fresh start during a load, the expandability flags are recomputed. A
				// recreation keeps the saved flags instead.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio321529_track_types, R.array.Audio321529_track_files);
			}
			
			// Check if it is expanding
			
			if(Audio321529_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Fetch (or restore) ad banners
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		
		// Save initial display rotation

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if(display != null)
			displayRotation = display.getRotation();
		
		// -1 means the colors are taken from the toolbar theme.
		applyToolbarTheme(-1);
	}
	
	/**
	 * Shuffle on tints the current icon with the active color. Sequential and any other mode reset
	 * the icon and tint it with the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.Order order)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if(shuffle != null)
		{
			switch(order)
			{
				case SHUFFLE:
					
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SEQUENTIAL:
					
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to this playlist and the service's one, updates the indicator, persists the
	 * mode and shows an optional toast. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.Order newShuffleMode, String toastMessage)
	{
		// Set current playlist
		
		if(playlist != null)
		{
			playlist.order = newShuffleMode;
			
			// Choosing shuffle reshuffles this list every time. Choosing sequential only changes
			// the order setting.
			if(newShuffleMode == Playlist.Order.SHUFFLE)
				playlist.shuffle();
		}
		
		// Set service's playlist
		
		Playlist servicePlaylist = null;
		
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		if(servicePlaylist != null)
		{
			servicePlaylist.order = newShuffleMode;
			
			if(newShuffleMode == Playlist.Order.SHUFFLE)
			{
				// The service's list is reshuffled only when its order differs from the freshly
				// shuffled one, so a shared instance is not shuffled twice.
				boolean hasSameTracks = false;
				
				if(playlist != null)
					hasSameTracks = servicePlaylist.hasSameOrder(playlist);
				
				if(!hasSameTracks)
					servicePlaylist.shuffle();
			}
		}
		
		// Update shuffle indicator
		
		updateShuffleIndicator(newShuffleMode);
		
		// Save to Preference
		
		SharedPreferences prefs = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Audio321529.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				// commit stores the value before it returns, so a getShuffleMode call right
				// afterwards sees the new mode.
				editor.commit();
			}
		}
		
		if(toastMessage != null)
		{
			if(toastMessage.length() > 0)
				showToast(toastMessage);
		}
	}
	
	/**
	 * One-track mode swaps in the repeat-one icon. All-tracks and one-track are tinted with the
	 * active color, off and any other mode with the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.Repeat repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		
		if(repeat != null)
		{
			switch(repeatMode)
			{
				case ALL_TRACKS:
					
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case OFF:
					
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Follows the same steps as setShuffleMode, but the service applies the repeat mode through
	 * its own setter before the local list changes.
	 */
	private void setRepeatMode(Playlist.Repeat newRepeatMode, String toastMessage)
	{
		// Set service's playlist
		
		if(audioService != null)
			audioService.setRepeatMode(newRepeatMode);
		
		// Set current playlist
		
		if(playlist != null)
			playlist.repeatMode = newRepeatMode;
		
		// Update repeat indicator
		
		updateRepeatIndicator(newRepeatMode);
		
		// Save to Preferences
		
		SharedPreferences prefs = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Audio321529.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		
		if(toastMessage != null)
		{
			if(toastMessage.length() > 0)
				showToast(toastMessage);
		}
	}
	
	private void showToast(String message)
	{
		if(message != null)
		{
			if(message.length() > 0)
			{
				if(toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				
				if(toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Records the request. If storage write is already granted the sound is set now; otherwise the
	 * permission is requested, with a rationale dialog first when the platform says one should be
	 * shown.
	 */
	private void setSoundWithPermission( int soundType, int trackIndex)
	{
		// If not allowed, show an alert about the benefits of granting permission.
		// Asynchronous call, onRequestPermissionsResult will be called later.
		
		String message;
		
		pendingRequestType = soundType;
		pendingTrackIndex = trackIndex;
		
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
		     != PackageManager.PERMISSION_GRANTED)
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				message = getString(R.string.file_save_permission_request);
				
				// Show an explanation to the user *asynchronously*. After the user
				// sees the explanation, try again to request the permission.
				
				showPermissionDialog( message, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE:

									// The stored request type becomes the request code, so
									// onRequestPermissionsResult knows which sound to set.
									ActivityCompat.requestPermissions( Audio321529.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType );
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
									
									// Any dismissal other than OK drops the pending request.
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									
									break;

								default:
									
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType );
			}
		}
		else
		{
			// Permission already granted
			
			switch ( soundType )
			{
				// Request codes map one to one onto RingtoneManager types. Any other value sets
				// nothing but still clears the pending fields.
				case SET_RINGTONE_REQUEST:
					
					setSystemSound( trackIndex,  RingtoneManager.TYPE_RINGTONE );
					break;
					
				case SET_NOTIFICATION_REQUEST:

					setSystemSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
					
				case SET_ALARM_REQUEST:
					
					setSystemSound( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
			}
			
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Only the return from the write-settings screen is handled. Without the permission the
	 * request is dropped; with it, the storage permission step follows for the same track.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{		 
		// Sent to this activity from the System Settings intent.
		
		switch ( requestCode )
		{
			case SETTINGS_REQUEST_CODE:
			{
				if(!canWriteSettings())
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;					
				}
				else if(pendingRequestType != -1)
				{
					if(pendingTrackIndex != -1)
						setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
				
				break;
			}
			
			default:
				
				break;
		}
		
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	/**
	 * An empty or denied result sets nothing. The pending fields are reset after every code,
	 * including unrecognized codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
	    switch ( requestCode )
	    {
			case SET_RINGTONE_REQUEST:
			{
				// If the request is cancelled, the result arrays are empty.
				
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					// Uses the track recorded before the prompt, since the result callback carries
					// no track.
					setSystemSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				
				break;
			}
		
			case SET_NOTIFICATION_REQUEST:
			{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSystemSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				
				break;
			}
			
			case SET_ALARM_REQUEST:
			{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSystemSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				
				break;
			}

		    default:
		    {
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    	break;
		    }
	    }
	    
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one click listener, which tells them apart by its which argument.
		// Back or an outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Shows pause when `playing` is true and this list is the service's, and shows play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Shows either the play or the pause button.
		
		boolean enabled = playing && isCurrentPlaylistPlaying();
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if(playButton != null)
		{
			if(enabled)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}	
		}
		
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if(pauseButton != null)
		{
			if(enabled)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}	
		}
	}
	
	/**
	 * Compares playlist identity with hasSameSource, not play state. It is false while the service is
	 * unbound or no playlist is loaded.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		// Returns true if our playlist is the same as the
		// one set in the audio service.
		
		boolean isPlayingCurrentList = false;
		
		if(audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if(playlist.hasSameSource(servicePlaylist))
				isPlayingCurrentList = true;
		}
		
		return isPlayingCurrentList;
	}
	
	/**
	 * Sets activeColor from the argument or from the toolbar theme's primary text color, derives
	 * inactiveColor from the theme's secondary text color, and tints every control. Shuffle and
	 * repeat start with the inactive color. An opaque white argument equals -1 and is treated as
	 * no color.
	 */
	private void applyToolbarTheme(int toolbarThemeColor)
	{
		if(toolbarThemeColor == -1)
		{
			// No color given, take it from the toolbar theme.
			
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0)
			{
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
				activeColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
			}
		}
		else
		{
			activeColor = toolbarThemeColor;
		}

		// Without a toolbar theme, inactive icons use the active color.
		inactiveColor = activeColor;
		
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0)
		{
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
			inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarContext, activeColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView title = (TextView)findViewById(R.id.track_title);
		if(title != null)
			title.setTextColor(activeColor);
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null)
			currentTime.setTextColor(activeColor);
		
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null)
			totalTime.setTextColor(activeColor);
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 keeps the current control bar background. The text color is applied in
		// either case.
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarTheme(textColor);
	}
	
	private boolean hasPhoneHardware()
	{
		// Assume phone hardware unless the device reports no phone type.
		
		boolean hasSim = true;
		
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone hardware. Only PHONE_TYPE_NONE returns false.
		if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) 
		{
			hasSim = false;
		}
		
		return hasSim;
	}
	
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
 
		// Before Android M there is no runtime check for writing system settings, so the answer is
		// true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);			
		}
		
		return canWrite;
	}

	/**
	 * Records the request and explains why the settings screen is needed. OK opens the system's
	 * manage-write-settings screen for this package, and onActivityResult continues from there.
	 */
	private void requestSettingsThenSet(int soundType, int trackIndex)
	{
		String message;
		
		pendingRequestType = soundType;
		pendingTrackIndex = trackIndex;		
	
		message = getString(R.string.write_settings_permission_request);
				
		// Show an explanation to the user *asynchronously*. After the user
		// sees the explanation, we'll display the phone settings activity for them
		// to adjust their permissions.
				
		showPermissionDialog( message, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:

							// Show the settings activity, where our user can choose to grant the "allow modify settings" permission.
							
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse("package:com.tordenor.fifthharmonysong"));
							startActivityForResult(permissionIntent, SETTINGS_REQUEST_CODE);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
							
							pendingRequestType = -1;
							pendingTrackIndex = -1;						
							break;

						default:
							
							pendingRequestType = -1;
							pendingTrackIndex = -1;						
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and the device has phone hardware when a ringtone is wanted. The
	 * first failed check shows a long toast; if all pass, the item, audio folder and type go to
	 * SetRingtoneService.
	 */
	private void setSystemSound(int trackIndex, int soundType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				
				if(playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				
				if(item != null)
				{
					if(item.trackType.isLiveStream())
					{
						String soundTypeName = getSoundTypeName(soundType);
						String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if(!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE)
					{	
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{					
						// Set item as the system sound (copied asynchronously by the service)
						
						final String itemKey = "com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_ITEM";
						final String folderKey = "com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_FOLDER";
						final String soundKey = "com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_TYPE";
						
						Intent setRingtoneIntent = new Intent(Audio321529.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra(itemKey, item);
						setRingtoneIntent.putExtra(folderKey, playlist.audioFolder);
						setRingtoneIntent.putExtra(soundKey, soundType);
						
						startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();	
		}
	}
	
	private String getSoundTypeName(int soundType)
	{
		String soundTypeName;
		
		switch(soundType)
		{
			case RingtoneManager.TYPE_RINGTONE: soundTypeName = getString(R.string.ringtone);
											     break;
											     
			case RingtoneManager.TYPE_NOTIFICATION: soundTypeName = getString(R.string.notification_sound);
															 break;
															 
			case RingtoneManager.TYPE_ALARM: soundTypeName = getString(R.string.alarm_sound);
												break;
											
			// Only the three RingtoneManager types used in this class are accepted. Anything else
			// throws.
			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return soundTypeName;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the scroll row and player state current for the next
		// setupAdapter.
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * For the details dialog, refills the view from the trackInfo fields on each show. For the
	 * progress dialog, starts the fetch that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		
		if(dialogId == TRACK_INFO_DIALOG)
		{		
			if(showingTrackInfo)
			{
				if(trackInfoView != null)
				{		
					// Set dialog contents
					
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(text != null)
					{
						// An empty title shows the track_has_no_title string rather than a blank
						// line.
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
							text.setText(trackInfoTitle);
						else
							text.setText(getString(R.string.track_has_no_title));
					}
					
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					// Each optional section shows or hides its heading, divider and text together,
					// so empty metadata leaves no stray labels.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(heading != null) 
							heading.setVisibility(View.VISIBLE);
						
						if(line != null)
							line.setVisibility(View.VISIBLE);
						
						if(text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null) 
							heading.setVisibility(View.GONE);
						
						if(line != null)
							line.setVisibility(View.GONE);
						
						if(text != null)
							text.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(heading != null) 
							heading.setVisibility(View.VISIBLE);
						
						if(line != null)
							line.setVisibility(View.VISIBLE);
						
						if(text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null) 
							heading.setVisibility(View.GONE);
						
						if(line != null)
							line.setVisibility(View.GONE);
						
						if(text != null)
							text.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(heading != null) 
							heading.setVisibility(View.VISIBLE);
						
						if(line != null)
							line.setVisibility(View.VISIBLE);
						
						if(text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null) 
							heading.setVisibility(View.GONE);
						
						if(line != null)
							line.setVisibility(View.GONE);
						
						if(text != null)
							text.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(heading != null) 
							heading.setVisibility(View.VISIBLE);
						
						if(line != null)
							line.setVisibility(View.VISIBLE);
						
						if(text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null) 
							heading.setVisibility(View.GONE);
						
						if(line != null)
							line.setVisibility(View.GONE);
						
						if(text != null)
							text.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(heading != null) 
							heading.setVisibility(View.VISIBLE);
						
						if(line != null)
							line.setVisibility(View.VISIBLE);
						
						if(text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							
							// Restore the scroll position
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so the scroll runs after the newly set text has been laid
								// out. Scrolling before layout could be clamped to the old content
								// height.
								scrollView.post(new Runnable()
								{ 
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null) 
							heading.setVisibility(View.GONE);
						
						if(line != null)
							line.setVisibility(View.GONE);
						
						if(text != null)
							text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(dialogId == TRACK_INFO_PROGRESS_DIALOG)
		{
			// Copied to a final local so the callbacks below keep this item even after the field
			// is cleared.
			final AudioItem item = pendingTrackInfoItem;
			
			if(item != null)
			{							
				// If it's a stream, try to get shoutcast info for the item.
				
				if(item.trackType.isLiveStream())
				{
					// A stream whose URL failed last time skips the network fetch and shows empty
					// metadata at once.
					if(hasNewBadHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						
						MetadataFetchTask trackTask = new MetadataFetchTask(new MetadataFetchTask.ItemListener() 
						{
							public final void onItemLoaded(ShoutcastInfo shoutcastInfo)
							{
								showTrackInfo(item, shoutcastInfo);
							}
							
							public final void onErrorMessage(String message, int code)
							{
								// The failed URL is kept, so the next request for it is not
								// fetched again; the empty info that follows is shown as usual.
								lastBadHtml = item.uri;
							}
						});
						
						// Stored before execute so a cancel during the fetch can reach the task.
						trackInfoTaskRef = trackTask;
						trackTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else		
				{
					pendingTrackInfoItem = item;
					
					// The tags read from the file reach the dialog through the screen's own listener.
					TrackInfoListener waitForTaskListener = new Audio321529TrackInfoListener(this, item);
					
					// Assets are opened through the asset manager as a file descriptor. Every
					// other item is read by its URI.
					if(item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(waitForTaskListener);
						trackInfoTaskRef = assetTask;
						
						try
						{
							String from = item.uri;
	
							// A non-empty audio folder is prefixed. Example: a uri of song.mp3
							// with the folder audio opens audio/song.mp3.
							if (playlist != null && playlist.audioFolder != null && !"".equals(playlist.audioFolder))
								from = playlist.audioFolder + "/" + from;
	
							// openFd fails for assets stored compressed. That failure, like a
							// missing file, lands in the catch below.
							AssetFileDescriptor afd = getAssets().openFd(from);
							assetTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On failure the dialog is removed from a posted runnable rather than
							// inside onPrepareDialog.
							trackInfoTaskRef = null;
							pendingTrackInfoItem = null;
							
							if(mainHandler != null)
								mainHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(TRACK_INFO_PROGRESS_DIALOG);
											Toast.makeText(Audio321529.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
										}
									});
						}
					}
					else
					{
						FileMetadataTask fileTask = new FileMetadataTask(waitForTaskListener);
						trackInfoTaskRef = fileTask;
						fileTask.execute(item.uri);
					}
				}
			}
			else if(mainHandler != null)
			{
				// Without a pending item, for example after a restore that had none, the dialog is
				// closed and the error toast shown.
				mainHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							Audio321529.this.removeDialog(Audio321529.TRACK_INFO_PROGRESS_DIALOG);
							Toast.makeText(Audio321529.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
						}
					});
			}
		}
	}
	
	// ---- START CONTEXT MENU INTERFACE ---- //
	
	private String describeItem( AudioItem item )
	{
		// Builds and returns a string describing an item.
		
		String description = "";
	
		if( item != null )
		{
			// A titled item gives the title, then any of album, artist and year in parentheses
			// joined by commas, then the URI if it is shareable. An untitled item gives just its
			// URI. Example: title T, artist A, year Y and no album gives T (A, Y).
			if( item.title != null && item.title.length() > 0)
			{
				String title = item.title;
				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				
				if( album != null && album.length() > 0 )
					hasAlbum = true;
				
				if( artist != null && artist.length() > 0 )
					hasArtist = true;
				
				if( year != null && year.length() > 0 )
					hasYear = true;
				
				description = title;
				
				if( hasAlbum || hasArtist || hasYear )
				{
					description += " (";
					
					if( hasAlbum )
					{
						description += album;
						
						if( hasArtist )
						{
							description += ", " + artist;
						}
						
						if( hasYear )
						{
							description += ", " + year;
						}
					}
					else if( hasArtist )
					{
						description += artist;
						
						if( hasYear )
						{
							description += ", " + year;
						}
					}
					else if( hasYear )
					{
						description += year;
					}
					
					description += ")";
				}
				
				if( item.hasShareableUri() )
				{
					if( description.length() > 0 )
						description += " ";
	
					description += item.uri;
				}
			}
			else if( item.uri != null && item.uri.length() > 0 )
			{
				description += item.uri;
			}
		}
		
		// Nothing to describe gives an empty text, so callers fall back to the app name.
		return description.length() == 0 ? "" : getString( R.string.listening_to, description );
	}
	
	/**
	 * Adds entries only for a valid row: track info when the item exists, then ringtone on phone
	 * hardware, then notification, alarm and share when enabled. Every entry uses order 0.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int listPosition)
	{
		Playlist trackList = playlist;
		
		if(trackList != null)
		{
			if (trackList.isValidIndex(listPosition))
			{
				int order = 0;
				
				AudioItem item = trackList.getItem(listPosition);
				if(item != null)
				{
					menu.setHeaderTitle( item.title );
					
					menu.add(CONTEXT_MENU_TRACK_INFO, listPosition, order, R.string.audio_context_menu_track_info );
				}
				else
				{
					menu.setHeaderTitle( R.string.audio_context_menu_title );					
				}
					
				// Set ringtone
				
				if(ringtoneMenuEnabled && hasPhoneHardware())
					menu.add(CONTEXT_MENU_RINGTONE, listPosition, order, R.string.audio_context_menu_ringtone );
				
				// Set notifications
				
				if(notificationMenuEnabled)
					menu.add(CONTEXT_MENU_NOTIFICATION, listPosition, order, R.string.audio_context_menu_notification_sound);
				
				// Set alarm
				
				if(alarmMenuEnabled)
					menu.add(CONTEXT_MENU_ALARM, listPosition, order, R.string.audio_context_menu_alarm_sound);
				
				// Share item
				
				if(shareMenuEnabled)
					menu.add(CONTEXT_MENU_SHARE, listPosition, order, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the list position. -1 marks items not built by this screen, which go to
		// the superclass.
		int listPosition = menuItem.getItemId();
		
		if(listPosition == -1)
			return super.onContextItemSelected(menuItem);
		
		boolean retVal = true;
		AudioItem selectedItem = null;
		
		switch(menuItem.getGroupId())
		{
			// Each sound entry first checks the write-settings permission. Without it, the
			// settings screen is requested before the storage permission step.
			case CONTEXT_MENU_RINGTONE:
			{
				if(ringtoneMenuEnabled)
				{
					// Make sure we can set system settings
					
					if(canWriteSettings())
						setSoundWithPermission( SET_RINGTONE_REQUEST, listPosition );
					else
						requestSettingsThenSet( SET_RINGTONE_REQUEST, listPosition );
				}
				
				break;
			}
			
			case CONTEXT_MENU_NOTIFICATION:
			{
				if(notificationMenuEnabled)
				{
					// Make sure we can set system settings
					
					if(canWriteSettings())
						setSoundWithPermission( SET_NOTIFICATION_REQUEST, listPosition );
					else
						requestSettingsThenSet( SET_NOTIFICATION_REQUEST, listPosition );
				}
				
				break;
			}
			
			case CONTEXT_MENU_ALARM:
			{
				if(alarmMenuEnabled)
				{
					// Make sure we can set system settings
					
					if(canWriteSettings())
						setSoundWithPermission( SET_ALARM_REQUEST, listPosition );
					else
						requestSettingsThenSet( SET_ALARM_REQUEST, listPosition );
				}
				
				break;
			}
			
			case CONTEXT_MENU_SHARE:
			{
				String text = "";
				
				if(shareMenuEnabled)
				{
					Intent sendIntent = null;
					
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(listPosition);
						if(item != null)
						{
							text = describeItem(item);
							
							if(text.length() == 0)
								text = getString( R.string.listening_to, AppInfo.getAppName(this, Audio321529.this.appNameId) );
							
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				
					if(sendIntent != null)
						startActivity(sendIntent);
				}
				
				break;
			}
			
			case CONTEXT_MENU_TRACK_INFO:
			{
				if(playlist != null)
				{
					selectedItem = playlist.getItem(listPosition);
					if(selectedItem != null)
					{
						// Showing the progress dialog runs onPrepareDialog, which starts the fetch
						// for this pending item.
						pendingTrackInfoItem = selectedItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				
				break;
			}
			
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			{
				if(playlist != null)
				{
					selectedItem = playlist.getItem(listPosition);
						
					// Only cacheable items that are not live streams are downloaded, either
					// directly through the bound cache service or with a DOWNLOAD intent carrying
					// the URI and the autoplay flag.
					if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
					{
						if(cacheService != null)
						{
							cacheService.download(selectedItem.uri, false, true);
						}
						else
						{
							Intent cacheIntent = new Intent("com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
							
							cacheIntent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				
				break;
			}
			
			case CONTEXT_MENU_DOWNLOAD_TRACK:
			{
				if(playlist != null)
				{
					selectedItem = playlist.getItem(listPosition);
						
					if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
					{
						if(cacheService != null)
						{
							cacheService.download(selectedItem.uri, false, false);
						}
						else
						{
							Intent cacheIntent = new Intent("com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
							
							cacheIntent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				
				break;
			}
			
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
			{
				if(playlist != null)
				{				
					if(cacheService != null)
					{
						selectedItem = playlist.getItem(listPosition);
						if(selectedItem != null)
							cacheService.cancelDownload(selectedItem.uri);
					}
				}
				
				break;
			}
			
			// Play and resume both start playback at the chosen row through playTrackAt.
			case CONTEXT_MENU_PLAY_TRACK:
			case CONTEXT_MENU_RESUME_TRACK:
			{
				playTrackAt( listPosition );
				
				break;
			}
			
			case CONTEXT_MENU_PAUSE_TRACK:
			{
				// Only pause if this is a current track
				
				if(audioService != null && playlist != null)
				{
					// Pause, stop and restart act only when the row is this list's current index
					// and the service holds the same source.
					if(playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
					{
						audioService.errorCount = 0;
						audioService.setPlayWhenReady(false);
					
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				
				break;
			}
			
			case CONTEXT_MENU_STOP_TRACK:
			{
				// Only stop if this is a current track
				
				if(audioService != null && playlist != null)
				{
					if(playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
					{
						audioService.errorCount = 0;
						audioService.setPlayWhenReady(false);
						
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				
				break;
			}
			
			case CONTEXT_MENU_RESTART_TRACK:
			{
				boolean handled = false;
				
				if(audioService != null && playlist != null)
				{
					if(playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
					{
						audioService.errorCount = 0;
						audioService.setPlayWhenReady(false);
						// Restart rewinds the player without starting it and zeroes the cached
						// progress for that URI. For a row that is not current, only the cached
						// progress is reset.
						audioService.seekTo(0);
						
						// Reset the cached progress
						
						if(cacheService != null)
							cacheService.setProgress(playlist.getItemUri(listPosition), 0);
						
						handled = true;
					}
					else if(cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(listPosition), 0);
						handled = true;
					}
				
					if(handled)
					{
						// Rows are redrawn so the reset progress shows.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				
				break;
			}
			
			case CONTEXT_MENU_DELETE_CACHE:
			{
				if(playlist != null)
				{
					selectedItem = playlist.getItem(listPosition);
					
					if(selectedItem != null)
					{
						if(cacheService != null)
						{
							cacheService.delete(selectedItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.tordenor.fifthharmonysong.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
							
							cacheIntent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
						}
					}
				}
				
				break;
			}
			
			default:
			{
				retVal = super.onContextItemSelected(menuItem);
				break;
			}
		}
		
		return retVal;
	}
	
	// ---- END CONTEXT MENU INTERFACE ---- //
	
	@Override
	public final void onTrackClick(int listPosition)
	{
		// Negative positions, such as a click with no position, are ignored.
		if(listPosition >= 0)
		{
			playTrackAt(listPosition);
		}
	}

	/**
	 * Moves this list's cursor, hands the list to the service without auto-start, then sends a
	 * play intent with the row index. When the service is not bound yet, it also binds with the
	 * same intent so the controls update once the connection arrives.
	 */
	private void playTrackAt(int listPosition)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(listPosition);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		
		// The item is taken from the adapter. With no adapter or no service nothing plays,
		// although the cursor has already moved.
		if(adapter != null)
			item = (AudioItem)adapter.getItem(listPosition);
		
		if(item != null && audioService != null)
		{			
			audioService.setPlaylist(playlist);		
			audioService.errorCount = 0;
			audioService.setPlayWhenReady(false);
			
			// Now start playing, which causes the media player to be set up 
			// for this new playlist.
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.tordenor.fifthharmonysong.extra.TRACK_INDEX", listPosition);
			startService(playIntent);
			
			// Clearing the cached title view makes updateSeekBar fetch the now-playing text again.
			titleView = null;
			
			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTime(String time)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if(totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is kept even when no title view exists yet, so onSaveInstanceState can store
		// it.
		statusText = title;
		
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		
		if(titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * Finds the seek bar again and enables it only when the service holds this list. It syncs the
	 * maximum, progress, times and title from the service, starts the once-a-second poll while
	 * playing, and installs the drag listener.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if(seekBar != null)
		{
			if(audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				if(audioService.hasCurrentTrack())
				{
					// Max is the duration in the same units as getCurrentPosition. -1 is passed unchanged
					// here.
					seekBar.setMax(audioService.getDuration());
					
					if(titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int position = audioService.getCurrentPosition();
					
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					// Each call that finds the player playing posts another poll.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
						
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
						
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Programmatic setProgress calls also reach this listener, so the fromUser
						// check keeps them from seeking.
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isCurrentPlaylistPlaying())
									audioService.seekTo(progress);
								
								// Update the UI time even if we aren't changing the 
								// audio service stream.
								
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With another list playing, or with no service, the bar is shown disabled.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Background pass over this playlist that reconciles the cache service's records with the
	 * files on disk and with the player. It revises download flags, starts queued downloads on
	 * mobile data, resets stale playing states and gives the current item the player's state. It
	 * returns whether any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The host activity must be set before execute, because doInBackground reads its fields
		 * directly.
		 */
		Audio321529 host;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateUI = false;
			
			if(host.playlist != null && host.cacheService != null)
			{
				boolean wifiAvailable = NetworkState.isWifiAvailable();
				boolean mobileAvailable = NetworkState.isMobileAvailable();
				
				if(host.audioService != null)
				{
					boolean sameList;
					AudioItem curItem;
					
					sameList = host.playlist.hasSameSource(host.audioService.getPlaylist());
					
					// When the service holds another list, comparing against an empty item keeps
					// every row from matching as current.
					if(sameList)
						curItem = host.audioService.getCurrentItem();
					else
						curItem = AudioItem.empty();

					int listSize = host.playlist.size();
					for(int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem item = host.playlist.getItem(i);
						if(item != null)
						{
							String path = item.uri;
							
							boolean sameItem = item.isSameTrack(curItem);
							
							// Make sure the file exists if file is downloaded
							
							if(host.cacheService.contains(path))
							{
								CacheItem cacheItem = host.cacheService.getItem(path);
								
								if(cacheItem.downloaded)
								{
									boolean fileExists = host.cacheService != null && path != null && path.length() > 0
										&& new File(host.cacheService.getPath(path)).exists();
									
									// Downloads whose file is gone are marked not downloaded, and
									// so are all downloads while no Wi-Fi network is connected.
									if(!wifiAvailable || !fileExists)
									{
										host.cacheService.setDownloaded(path, false);
										updateUI = true;
									}
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// Queued items start downloading only while mobile data is
								// available, and only if they are cacheable and not live streams.
								if(mobileAvailable && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable() && !item.trackType.isLiveStream())
										host.cacheService.download(item.uri, false, false);
								}
								else if(cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
								{
									// A row still marked playing or streaming loses that state
									// unless it is the service's current item of this list.
									if(!sameList || !sameItem)
									{
										// Make sure this list item is reflected as no longer
										// playing.
										
										host.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										updateUI = true;
									}
								}
							}
							
							// Make sure the current item's state is set to whatever
							// the audio service state is
							
							if(sameList && sameItem)
							{
								// A stopped player leaves the current row's state as set above.
								if(host.audioService.isPlaying())
								{
									if(host.audioService.isStreaming())
									{
										host.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										updateUI = true;
									}
									else
									{
										host.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										updateUI = true;
									}
								}
								else if(host.audioService.isPaused())
								{
									host.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									updateUI = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the download flags are checked.
					int listSize = host.playlist.size();
					for(int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem item = host.playlist.getItem(i);
						if(item != null)
						{
							String path = item.uri;
							
							// Make sure the file exists if file is downloaded
							
							if(host.cacheService.contains(path))
							{
								CacheItem cacheItem = host.cacheService.getItem(path);
								if(cacheItem.downloaded)
								{
									boolean fileExists = host.cacheService != null && path != null && path.length() > 0
											&& new File(host.cacheService.getPath(path)).exists();
									
									if(!wifiAvailable || !fileExists)
									{
										host.cacheService.setDownloaded(path, false);
										updateUI = true;
									}
								}
							}
						}
					}
				}
			}
				
			return Boolean.valueOf(updateUI);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object msg)
		{
			Boolean updateUI = (Boolean)msg;
			
			// A cancelled task skips the redraw; onStop cancels the task when the screen goes
			// away.
			if(!isCancelled())
			{
				if(updateUI)
				{
					if(host.recyclerView != null)
					{
						RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// This bundle will be passed to onCreate if the process is killed and restarted.
		
		if(pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll position is read only while the details dialog is up. Otherwise no value is
		// stored and onCreate restores 0.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if(view != null)
				{
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with this
	 * list's player state and cursor, in this activity's private preferences.
	 */
	private void saveListPosition()
	{
	    // Save position of list top
		
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if(listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					// Save the current track and player state
					
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// If not using, remove from menu
			
			menu.removeItem(R.id.share);
		}
		
		if(refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now that the item has been found.
			if(refreshSpinning)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	private void startRefreshSpinner()
	{
		// Remember to start once the menu item exists
		
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			// The deferred flag is cleared once the spinner is actually running.
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}
	
	private void stopRefreshSpinner()
	{	
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		
		refreshSpinning = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		
		if(shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.Order order = getShuffleMode();
				
				int itemId;

				// Any mode other than sequential checks the shuffle-on entry.
				if(order == Playlist.Order.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;
				
				MenuItem item = subMenu.findItem(itemId);
				if(item != null)
					item.setChecked(true);
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		
		if(repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.Repeat repeat = getRepeatMode();
				
				int itemId;
				
				switch(repeat)
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
						
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
						
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
						
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
	
				MenuItem item = subMenu.findItem(itemId);
				if(item != null)
					item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	private Playlist.Order getShuffleMode()
	{
		Playlist.Order order = null;
		
		SharedPreferences prefs = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Audio321529.MODE_PRIVATE);
		if(prefs != null)
		{
			String key = "PLAYLIST_MODE";
			String defValue = Playlist.Order.SEQUENTIAL.name();
			
			String orderAsString = prefs.getString(key, defValue);
			// A missing preference yields SEQUENTIAL, and an unknown stored name makes valueOf
			// throw. The fallback below runs only when no preferences object is available.
			order = Playlist.Order.valueOf(orderAsString);
		}
		
		// If not there, get it from the current playlist (or the audio service).
		
		if(order == null)
		{
			// Falls back to this list's order, then the service's mode, then sequential.
			if(playlist != null)
				order = playlist.order;
			else if(audioService != null)
				order = audioService.getShuffleMode();
			else
				order = Playlist.Order.SEQUENTIAL;
		}
		
		return order;
	}
	
	/**
	 * Mirrors getShuffleMode, using the REPEAT_MODE key and OFF as the default.
	 */
	private Playlist.Repeat getRepeatMode()
	{
		Playlist.Repeat repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.tordenor.fifthharmonysong.AudioActivity", Audio321529.MODE_PRIVATE);
		if(prefs != null)
		{
			String key = "REPEAT_MODE";
			String defValue = Playlist.Repeat.OFF.name();
			
			String repeatModeAsString = prefs.getString(key, defValue);
			repeatMode = Playlist.Repeat.valueOf(repeatModeAsString);
		}
		
		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.Repeat.OFF;
		}
		
		return repeatMode;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;
		
		int actionId = item.getItemId();
		
		switch(actionId)
		{
			// This entry only reports that there is no current track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				retVal = true;
				
				break;
			}
			
			case R.id.refresh:
			{       
				// Save UI state position
				
				saveListPosition();
				
				// Regenerate the playlist from resources.
				
				expandPlaylist();
				
				retVal = true;
				
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				// Repeat entries count as handled only when a playlist is loaded.
				if(playlist != null)
				{
					setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
					retVal = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.Repeat.OFF, null);
					retVal = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
					retVal = true;
				}
				
				break;
			}
			
			case R.id.share:
			{
				StringBuilder builder = new StringBuilder();
				String description;

				// With a current service track, the share text is the now-playing text (unless it
				// reads no_track) plus a shareable URI. Otherwise this list's current item is
				// described. An empty result falls back to the app name.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String currentlyPlaying = audioService.getNowPlayingText();
					
					if(currentlyPlaying != null)
					{
						if(currentlyPlaying.length() > 0)
						{
							if(!currentlyPlaying.equals(getString(R.string.no_track)))
								builder.append(getString(R.string.listening_to, currentlyPlaying));
						}
					}
					
					AudioItem playingItem = audioService.getCurrentItem();
					
					if(playingItem != null)
					{
						if(playingItem.hasShareableUri())
						{
							if(builder.length() > 0)
								builder.append(" ");
							
							builder.append(playingItem.uri);
						}
					}
				}
				else if(playlist != null)
				{
					if(playlist.getCurrentIndex() != -1)
					{
						AudioItem playingItem = playlist.getCurrentItem();
						builder.append(describeItem(playingItem));
					}
				}
				
				description = builder.toString();
				
				if(description.length() == 0)
					description = getString( R.string.listening_to, 
						AppInfo.getAppName(this, Audio321529.this.appNameId));
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);				
				
				retVal = true;
				
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				// Shuffle entries leave retVal false, so the superclass also sees them.
				setShuffleMode(Playlist.Order.SEQUENTIAL, null);
				
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.Order.SHUFFLE, null);
				
				break;
			}
			
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				retVal = true;
				
				break;
			}
		}
		
		// Unhandled ids, and handled cases that return false, go to the superclass.
		return retVal || super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Publishes a playlist built only from id, expand mode, shuffle, repeat and class name for the
	 * manager to fill. It then asks the manager to expand the resource arrays and save the result
	 * to the same json file. The spinner runs until PLAYLIST_EXPANDED or an expansion error
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Audio321529_PlaylistManager.class);
		
		// Place shuffle mode and repeat mode in the shared Playlist 
		// instance to be used in the final playlist.
					
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio321529/playlist_803053_702461_321529";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		
		Playlist newPlaylist = builder.build();
		Audio321529_PlaylistManager.setPlaylist(newPlaylist);
					
		expandIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321529_track_files);
		expandIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321529_track_titles);
		expandIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321529_track_descriptions);
		expandIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321529_track_types);
		expandIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", "Audio321529_playlist.json");
		expandIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		startRefreshSpinner();
	}
	
	private void startPlaylistLoad(long maxAgeMillis)
	{
		// Asynchronously load the playlist.
						
		Intent loadIntent = new Intent("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.action.LOAD", 
			null, this, Audio321529_PlaylistManager.class);

		loadIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", "Audio321529_playlist.json");
		// onCreate passes 0 when track info must be restored and a day otherwise; onRestart always
		// passes a day.
		loadIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Reads the player type, binds the audio service once, registers the three receivers and
	 * refreshes the seek bar. onStop undoes the binding and the registrations.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Read from Preferences and set
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Attach to the audio service
		if(!serviceBound)
		{
			if(!serviceBindRequested)
			{
				serviceBindRequested = true;
				Intent playIntent = new Intent("com.tordenor.fifthharmonysong.audio.action.START", null, this, AudioService.class);
				playIntent.putExtra("com.tordenor.fifthharmonysong.extra.PLAYER_TYPE", 0);
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		if(serviceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.tordenor.fifthharmonysong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.tordenor.fifthharmonysong.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.tordenor.fifthharmonysong.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.tordenor.fifthharmonysong.broadcast.ERROR");
			
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null)
				registerReceiver(serviceReceiver, serviceFilter);
		}
		
		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.tordenor.fifthharmonysong.SetRingtoneService.ERROR");
		
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);	
		}
		
		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.ERROR");

			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// On a first start audioService is still null, so this call disables the bar until
		// onServiceConnected refreshes it. After a restart the earlier service reference is used.
		updateSeekBar();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if it is not being saved right now

		if(playlistExpandable)
		{
			// An expandable list is saved on every stop unless a save is already running.
			if(!Audio321529_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Detach from the audio service, also while a bind is pending or after a disconnect
		if(serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if(serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
			
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}
	
	@Override 
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			// Resume ads
			
			AdHelper.refreshAds();
			
			// An EXPANDED status starts a new expansion, and a SAVED status reloads the file if it
			// is at most a day old. Any other status does nothing.
			PlaylistStatus status = Audio321529_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAge = 1000 * 60 * 60 * 24;	// refresh at most every day
				startPlaylistLoad(maxAge);	
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancels any metadata fetch and forgets the pending item.
		if(trackInfoTaskRef != null)
		{
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		
		pendingTrackInfoItem = null;
		
		audioService = null;
	}
	
	/**
	 * Play hands this list to the service and plays from its cursor, while pause and stop go to
	 * the service. Prev and next move the service when it holds this list and otherwise only this
	 * list's cursor. The indicators toggle or cycle the modes.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					
					// Now start playing, which causes the media player to be set up 
					// for this new playlist.
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					// 0 is sent when there is no playlist. A list without a cursor sends its own
					// getCurrentIndex result, which may be -1.
					int startIndex = 0;
					
					if(playlist != null)
						startIndex = playlist.getCurrentIndex();
					
					playIntent.putExtra("com.tordenor.fifthharmonysong.extra.TRACK_INDEX", startIndex);
					playIntent.putExtra("com.tordenor.fifthharmonysong.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.prev)
			{
				if(isCurrentPlaylistPlaying())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);				
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isCurrentPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);				
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(Playlist.ChangeSource.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				if(getShuffleMode() == Playlist.Order.SEQUENTIAL)
					setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each step.
				Playlist.Repeat repeat = getRepeatMode();
			
				switch(repeat)
				{
					case OFF:
					{
						repeat = Playlist.Repeat.ONE_TRACK;
						setRepeatMode(repeat, getString(R.string.repeating_current_song));
						break;
					}
					
					case ONE_TRACK:
					{
						repeat = Playlist.Repeat.ALL_TRACKS;
						setRepeatMode(repeat, getString(R.string.repeating_all_songs));
						break;
					}
					
					case ALL_TRACKS:
					{
						repeat = Playlist.Repeat.OFF;
						setRepeatMode(repeat, getString(R.string.repeat_is_off));
						break;
					}
					
					default:
						
						break;
				}
			}
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * parentResolver is static, so every instance shares it.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio321529_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Creates the details dialog around a freshly inflated view, or the indeterminate progress
	 * dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id)
		{
			case TRACK_INFO_DIALOG:		// Dialog showing track details
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its fields.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel mark the details as closed, so a recreation does
							// not reopen them.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				
				break;
			}
			
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancel acts only while a task is running. Otherwise the dialog closes
						// without clearing the pending item.
						if(trackInfoTaskRef != null)
						{
							trackInfoTaskRef.cancel(true);
							trackInfoTaskRef = null;
							
							// Clear the pending item
							
							pendingTrackInfoItem = null;
							
							Audio321529.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Returns true for a non-null URL that differs from the last failed one. A null URL returns
	 * false, so its stream goes straight to empty metadata.
	 */
	private boolean hasNewBadHtml(String originalUrl)
	{
		// Make sure we didn't already try loading this url.
		
		if(originalUrl != null)
		{
			if(!originalUrl.equals(lastBadHtml))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Runs on the main thread, since task callbacks may arrive elsewhere. It clears the pending
	 * fetch, closes the progress dialog, and fills the info fields with title, Shoutcast stats, the
	 * item's tags and description.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Cleared before posting so a later cancel finds no task.
		trackInfoTaskRef = null;
		pendingTrackInfoItem = null;
		
		if(mainHandler != null)
			mainHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);

						// Stream stats are added only when a real info object arrives. The title
						// then gets the current song title after a blank line when one exists.
						if(info != null && info != ShoutcastInfo.empty())
						{
							String newline = System.getProperty("line.separator");
							
							if(info.getSongTitle().length() > 0)
								trackInfoTitle = item.title + newline + newline + info.getSongTitle();
							else
								trackInfoTitle = item.title;
							
							// An onlineStatus of 0 reads as offline and anything else as online.
							// Listener counts, peak, maximum and bitrate follow on separate lines.
							trackInfoShoutcast = (info.onlineStatus != 0 ? 
								getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline 
									+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
									+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
									+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
									+ getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						
						// The tag fields are blanked here, so a stream's dialog shows only the
						// title, stats and description.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						// The scroll position starts at the top for a new item.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						
						// Showing the dialog runs onPrepareDialog, which fills the view from the
						// fields just set.
						showDialog(TRACK_INFO_DIALOG);
					}
				});
	}
}
