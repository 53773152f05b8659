package com.tordenor.fifthharmonysong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a single worker thread. It reports each
 * outcome by broadcast and mirrors its status into the shared preferences.
 */
public class Audio322836_PlaylistManager extends IntentService {

	// Identifiers for intents that this service can handle.
	public static final String ACTION_LOAD          = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND        = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE          = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL        = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.action.CANCEL";

	// Broadcast action identifiers.
	// Broadcast sent when the Playlist had been loaded.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR      = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.broadcast.ERROR";

	// Identifiers for the values in the Intents sent to this service.
	public static final String EXTRA_FILENAME           = "com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS  = "com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS";

	/**
	 * This field is static, so the playlist is shared across service instances and stays available
	 * after the service is destroyed, as long as the process lives.
	 */
	private static Playlist loadedPlaylist = null;

	// Helper object to do the work of loading/saving playlists.
	volatile private Playlist.PlaylistLoader playlistFile = null;
	// Helper object to do the task to expand the Playlist.
	volatile private Playlist.PlaylistExpander expander = null;
	// Flag to indicate whether the task has been cancelled or has to be stopped.
	volatile private boolean cancelled = false;

	// Status of this Service at a given moment.
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio322836_PlaylistManager() {
		// Call the super IntentService constructor with the name for the worker thread.
		super( "Audio322836_PlaylistManager" );
	}

	// Comment    :: Provides access to the Playlist loaded in memory by the Service. 
	// Role       :: To allow other components of the application to access the Playlist object 
	//                in-memory without having to go through serialization and de-serialization 
	//                the data yet again. Once the playlist has been loaded or expanded, 
	//                this method provide the reference to the object in memory immediately.
	//                setLoadedPlaylist() can be used to set the value of the in-memory playlist.
	// Parameters :: <none>
	// Returns ...:: THe Playlist object loaded in memory.
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	static void setLoadedPlaylist( Playlist loadedPlaylist ) {
		Audio322836_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	// -----------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is not forced to abort while saving, so a save that is in progress can finish
		// writing the file after the service is destroyed.
		if ( status != PlaylistStatus.SAVING ) {
			if ( playlistFile != null && ( playlistFile.isLoading() 
					|| playlistFile.isSaving() ) ) {
				// Force the loader to abort, unless it is saving.
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null && ( expander.isPending() 
				|| expander.isRunning() ) ) {
			// Force the expansion task to abort.
			expander.cancelExpansion();
		}

		super.onDestroy();
	}

	/**
	 * IntentService method that gets invoked each time a new Intent object is delivered 
	 * to the Service (via startService()). 
	 * 
	 * Called in a worker thread.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {

			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {

				// Loading a previously saved Playlist from a file in storage.

				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The default value for the age of the Playlist is 1 day (in millisecs).
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L );

				if ( filename != null && ! "".equals(filename) ) {
					Intent broadcastIntent = null;

					// Perform the loading in the worker thread.
					Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
					// These checks run after loadPlaylist returns, so a cancel or an onDestroy
					// abort that arrives during the load is reported as CANCELLED_LOADING instead
					// of as a result.
					if ( cancelled || ( playlistFile != null && playlistFile.isCancellationRequested() )  
							|| ( expander != null && expander.isCancellationRequested() ) ) {
						// Cancelled in the meantime or Loading was aborted by onDestroy() method.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null );

					} else {
						if ( playlist != null ) {

							// Send confirmation that Playlist was loaded.
							broadcastIntent = new Intent();
							broadcastIntent.setAction( Audio322836_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

							// For the PlaylistManager instance that initiated this operation,
							// we provide the Playlist loaded immediately.
							setLoadedPlaylist( playlist );

							broadcastIntent.putExtra( Audio322836_PlaylistManager.EXTRA_FILENAME, filename );
							sendBroadcast( broadcastIntent );

						} else {

							// Send broadcast indicating failure to load a playlist from storage.
							broadcastIntent = new Intent();
							broadcastIntent.setAction( Audio322836_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The status here comes from loadPlaylist, for example STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra( Audio322836_PlaylistManager.EXTRA_STATUS, status.name() );
							broadcastIntent.putExtra( Audio322836_PlaylistManager.EXTRA_FILENAME, filename );
							sendBroadcast( broadcastIntent );
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null );
				}

			} else if ( ACTION_EXPAND.equals( action ) ) {

				// Complete the in-memory Playlist using the raw data for the constants
				// held in the app's resources.

				setStatus(PlaylistStatus.EXPANDING);

				// The static reference is read once, so a setLoadedPlaylist call during expansion
				// does not change the playlist this request works on.
				final Playlist oldPlaylist = loadedPlaylist;
				String playlistId = null;

				if ( oldPlaylist != null ) {
					playlistId = oldPlaylist.playlistId;

					Playlist newPlaylist = null;
					// A missing resource-id extra defaults to 0. getStringArray(0) throws
					// Resources.NotFoundException, and the expansion fails with ERROR_EXPANDING.
					final int filesArrayId = intent.getIntExtra( 
							EXTRA_FILES_RES_ID, 0 );
					final int titlesArrayId = intent.getIntExtra( 
							EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsArrayId = intent.getIntExtra( 
							EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int typesArrayId  = intent.getIntExtra( 
							EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename still passes this test. When the extra flag is set,
					// savePlaylist then receives null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ( ! "".equals( filename ) 
							&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, oldPlaylist.playlistId );
						return;

					} else {
						Resources resources = this.getResources();
						if ( resources != null ) {

							// Expand the Playlist in the worker thread.
							expander = new Playlist.PlaylistExpander( 
									oldPlaylist.playlistId, oldPlaylist.playlistTitle );
							if ( expander != null ) {
								try {

									String[] playlistFiles = resources.getStringArray( filesArrayId );
									String[] playlistTitles = resources.getStringArray( titlesArrayId );
									String[] playlistDescriptions = resources.getStringArray( 
											descriptionsArrayId );
									String[] playlistTrackTypes = resources.getStringArray( typesArrayId );

									// Carry over the remaining fields from the loaded Playlist.
									expander.description = oldPlaylist.description;
									expander.updatedAt = oldPlaylist.updatedAt;
									expander.createdAt = oldPlaylist.createdAt;
									expander.position = oldPlaylist.position;

									newPlaylist = expander.addTracks( 
											playlistFiles, 
											playlistTitles, 
											playlistDescriptions, 
											playlistTrackTypes ).build();
								} catch ( Resources.NotFoundException e ) {
									e.printStackTrace();
								}
							}
						}
					}

					// This check is made after build(), so a cancel that arrives during expansion
					// is reported as CANCELLED_EXPANDING even if a playlist was built.
					if ( expander != null && expander.isCancellationRequested() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId );
					} else {

						if ( newPlaylist != null ) {
							setStatus(PlaylistStatus.EXPANDED);

							// Send confirmation that Playlist was expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( Audio322836_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

							// Store the Playlist as the in-memory playlist, so that other components
							// of the code can use it without having to save and load
							// the finished playlist from storage.
							setLoadedPlaylist( newPlaylist );

							// Pass the Playlist Id of the loaded and expanded playlist.
							// The app should load the fully loaded Playlist from the PlaylistManager.
							broadcastIntent.putExtra( 
									Audio322836_PlaylistManager.EXTRA_PLAYLIST_ID, 
									newPlaylist.playlistId );
							sendBroadcast( broadcastIntent );

							// Also save the updated Playlist, if that was the requirement.
							if ( saveAfterExpanding ) {
								// Saving runs only after the EXPANDED broadcast has been sent, and
								// it reports its own outcome through a separate broadcast.
								savePlaylist( newPlaylist, filename );
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError( null, playlistId );
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, playlistId );
				}

			} else if ( ACTION_SAVE.equals( action ) ) {

				// Save the currently in-memory playlist to storage.

				setStatus( PlaylistStatus.SAVING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( loadedPlaylist, filename );

			} else if ( ACTION_CANCEL.equals( action ) ) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	// Comment    :: Handles an action that needs to be processed, based on the "command"
	//               provided as the intent.  
	// Role       :: Implements the contract between the application that requests an action
	//               to be performed in the background, and the Service that performs those
	//               actions.
	// Parameters :: intent - Details of the operation expected from this Service.
	// Returns ...:: Value indicating whether and how the system should manage this Service.
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. Handling cancel
			// here lets it reach a load or expansion that is already running on the worker thread.
			if ( ACTION_CANCEL.equals( action ) ) {
				// Cancel any work being done by the Service currently.

				cancelled = true;

				if ( playlistFile != null ) {
					// Force the loader to abort.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					// Force the expansion task to abort.
					expander.cancelExpansion();
				}

				// stopSelf() ends the service once the current intent is done. onDestroy then
				// aborts any loader or expander that is still active.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to super, which queues it. onHandleIntent then
		// receives it and does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}

	// Reads the last status stored in the shared preferences.
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences( 
				"com.tordenor.fifthharmonysong.Audio322836.PlaylistManager", 
				Context.MODE_PRIVATE );
		if ( preferences != null ) {
			if ( preferences.contains( "STATUS" ) ) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				status = PlaylistStatus.valueOf( 
						preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}

		return status;
	}

	// Keeps the status in memory and stores it in the shared preferences.
	private void setStatus( PlaylistStatus status ) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences( 
				"com.tordenor.fifthharmonysong.Audio322836.PlaylistManager", Context.MODE_PRIVATE ); 
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				// Store the name of the status.
				editor.putString( "STATUS", status.name() );
				// commit() writes synchronously, so a getStatus() call made right after this
				// returns sees the new value. Other components read status only through the shared
				// preferences.
				editor.commit();
			}
		}
	}

	// -----------------------------------------------------------------------------------

	static boolean isExpanding( ContextWrapper context ) {
		return ( Audio322836_PlaylistManager.getStatus( context )
				== PlaylistStatus.EXPANDING );
	}

	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus currentStatus = 
				Audio322836_PlaylistManager.getStatus( context ); 
		// Expanding also counts as loading here, and isSaving counts it as saving too, so callers
		// see an expansion as both kinds of busy.
		return ( currentStatus == PlaylistStatus.LOADING 
				|| currentStatus == PlaylistStatus.EXPANDING );
	}

	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus currentStatus = 
				Audio322836_PlaylistManager.getStatus( context ); 
		return ( currentStatus == PlaylistStatus.SAVING 
				|| currentStatus == PlaylistStatus.EXPANDING );
	}

	// -----------------------------------------------------------------------------------

	// Saves the Playlist to the given file and broadcasts the outcome.
	private void savePlaylist( Playlist playlist, String filename ) {

		if ( playlist == null 
				|| filename == null 
				|| "".equals( filename ) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null );

		} else {

			setStatus( PlaylistStatus.SAVING );
			// playlistFile is replaced for each operation, so onDestroy and cancel act on the
			// loader of the current operation.
			playlistFile = new Playlist.PlaylistLoader( playlist );

			if(playlistFile!=null){try{

				playlistFile.save(this, filename);

				// Once successfully saved the Playlist, send a broadcast indicating the same.
				setStatus( PlaylistStatus.SAVED );

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( Audio322836_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( Audio322836_PlaylistManager.EXTRA_FILENAME, filename );
				sendBroadcast( broadcastIntent );

			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}}
		}
	}

	// Loads the Playlist from the given file, returning null if it is missing, stale or
	// could not be read.
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {
		Playlist playlist = null;

		// A fresh loader is created for each load, so an abort state left by an earlier operation
		// does not carry over.
		playlistFile = new Playlist.PlaylistLoader();
		if ( playlistFile != null ) {
			try {
				final long now = System.currentTimeMillis();
				{
					playlistFile.load( this, filename );

					// Only use the loaded data if the Loader has not been aborted.
					if ( playlistFile != null && ! playlistFile.isCancellationRequested() ) {
						// An incomplete file yields null with no status change, so the NOT_LOADED
						// broadcast carries the LOADING status set earlier.
						if ( ! playlistFile.hasFailed() ) {
							// Check to see if the timestamp on the saved playlist is recent enough,
							// with in the acceptable age limit the app is allowed to use.
							final long playlistTime = playlistFile.savedTimeMillis;
							// outOfAgeRange is true when the saved timestamp lies in the future or
							// is older than maxAgeMilliSecs.
							boolean outOfAgeRange = ( now - playlistTime < 0L 
									|| now - playlistTime > maxAgeMilliSecs );

							// A non-positive maximum age turns the age check off, so any complete
							// playlist is accepted. Otherwise the playlist is used only when its
							// timestamp is not in the future and is within the limit.
							if ( maxAgeMilliSecs <= 0L || ! outOfAgeRange ) {
								playlist = playlistFile.toPlaylist(this);
								setStatus(PlaylistStatus.FRESH);

							} else {
								// Playlist data is not fresh anymore.
								setStatus(PlaylistStatus.STALE);
							}
						} else {
							playlist = null;
						}
					}

				}

			} catch ( FileNotFoundException e ) {
				// FileNotFoundException must be caught before IOException, because it is a
				// subclass of IOException. A missing file is reported as NOT_FOUND, not as a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Sends a broadcast with the current status and whichever of the file name
	// and Playlist id are known.
	private void broadcastError( String filename, String playlistId ) {

		// Send a broadcast indicating the failure.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( Audio322836_PlaylistManager.BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( 
				Audio322836_PlaylistManager.EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			broadcastIntent.putExtra( 
					Audio322836_PlaylistManager.EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( 
					Audio322836_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
		}
		sendBroadcast( broadcastIntent );
	}

}
