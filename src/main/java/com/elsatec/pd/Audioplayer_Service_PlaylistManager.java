/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action; loadPlaylist and savePlaylist wrap a playlist loader, and expansion builds a new
 * playlist from four string-array resources. Each status change is kept both in the status field
 * and in shared preferences, so static helpers such as isLoadingOrExpanding can query it without a
 * service instance. The last loaded or expanded playlist lives in a static field, and a save
 * request writes out that playlist. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the running loader, the expander and the service so the worker can stop
 * early.
 */
package com.elsatec.pd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader and expander of the current job; volatile because onStartCommand and onDestroy reach
	 * them from the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives this service instance and later intents or other components
	 * can read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a cancel request and never reset here, so every later intent handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Prefix of every action and broadcast name, and the name of the shared preferences file that
	 * holds the status.
	 */
	private static final String PACKAGE_NAME = "com.elsatec.pd.Audioplayer_1587964482_d4afb60075.PlaylistManager";
	
	private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.elsatec.pd.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.elsatec.pd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.elsatec.pd.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elsatec.pd.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elsatec.pd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elsatec.pd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.elsatec.pd.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elsatec.pd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.elsatec.pd.PlaylistManager.extra.STATUS";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	
	public Audioplayer_Service_PlaylistManager() {
		super("Audioplayer_1587964482_d4afb60075_PlaylistManager");
	}

	/**
	 * A max age of 0 accepts a playlist of any age; without this extra, onHandleIntent falls back
	 * to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
    	return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable or the load was cancelled, with the
	 * status set to match. If the loader reports cancellation without failure, the status is left
	 * as it was. Example: with maxage 3600000 and a playlist timestamp two hours old, age is
	 * 7200000, which exceeds maxage, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			// Taken before opening, so the time spent opening does not add to the age.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// A negative age means the timestamp is in the future; that case fails the range
				// test and counts as stale unless maxage is 0 or less.
				long age = now-playlistLoader.timestamp;
				// a max age of zero or less accepts a playlist of any age
				if (maxage <= 0 || (age >= 0 && age <= maxage)) {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		try {
			// Replacing playlistLoader lets a cancel request reach the writer, although onDestroy
			// leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * A missing key gives UNKNOWN; valueOf throws IllegalArgumentException if the stored name is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    /**
     * These helpers read the preference, not the field, so they work from any context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
    
    /**
     * Keeps the field and the preference in step; broadcastError reads the field, so the status
     * must be set before broadcasting.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(key, status.name());
	            // commit writes synchronously, so a readStatus on another context right after sees
	            // the new value.
	            editor.commit();
	        }
        }
    }
	
	/**
	 * Receivers can use this prefix to match the action names built from PACKAGE_NAME.
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled only while reading or writing, and not during a save, so a save
		// in progress is not cut off.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day (86400000 ms) when the extra is absent.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24*60*60*1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxage);
				
				// Checked after loading, so a cancelled load reports CANCELLED_LOADING and an
				// error broadcast even if a playlist was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                    return;
				}
				else if (playlist != null) {
					// broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getLoadedPlaylist see the
					// new playlist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, such as NOT_FOUND, STALE
					// or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local shadows the static field of the same name.
				Playlist loadedPlaylist = getLoadedPlaylist();
				Playlist playlist = null;
				
				String playlistId = null;

                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                }
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
                }

				// Callers must supply all four ids; 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the id, title and metadata of the loaded playlist, so
						// the expanded playlist keeps them.
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.description = loadedPlaylist.description;
						playlistExpander.author = loadedPlaylist.author;
						playlistExpander.image = loadedPlaylist.image;
						playlistExpander.source = loadedPlaylist.source;
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}

                // Expander cancellation is only visible after expand returns, so it is checked
                // here.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, so that skip has its tracks.
					AudioService.onPlaylistExpanded(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist makes a later save request write the expanded
                    // version.
                    Audioplayer_Service_PlaylistManager.loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

					// The save runs after the expanded broadcast, so listeners get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
                    }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is loaded or the
				// filename is empty.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	

	/**
	 * Carries the status current at send time; the filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

}
