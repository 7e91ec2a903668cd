/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so the static helpers can
 * read the last status from any context. A successful load or expand replaces the static current
 * playlist and notifies AudioService. Expand and save read that cached playlist, so a load or a
 * setCurrentPlaylist call must come first. A cancel intent is acted on in onStartCommand on the
 * main thread, which flags the running persister or expander while the worker is still busy.
 */
package com.dranelix.LaguRhomaIramaOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio500395_PlaylistManager extends IntentService {
	/**
	 * These are written on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy; volatile makes the latest reference visible there.
	 */
	private volatile Playlist.Persister persister;
	private volatile Playlist.Expander expander;
	/**
	 * Once set by a cancel intent, the load and expand paths of this instance treat their work as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, so it must be updated before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Static cache of the current playlist
	private static Playlist currentPlaylist;
	
    public Audio500395_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio500395_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
		// Must be set before any broadcast helper runs, since they all use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if ("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(persister != null) {
					persister.state = Playlist.Persister.State.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy once the worker is done.
				stopSelf();
			}
		}
		// The cancel intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
    public void onDestroy() {
    	// A persister is left alone while status is SAVING, so a save in progress is not cut
    	// short; only pending or running jobs are flagged.
    	if(status != PlaylistStatus.SAVING && persister != null && (persister.state == Playlist.Persister.State.PENDING || persister.state == Playlist.Persister.State.RUNNING)) {
    		persister.state = Playlist.Persister.State.CANCELLED;
    	}
    	if(expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist of any age, because it treats a
     * max age of 0 or less as always fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.action.LOAD", null, context, Audio500395_PlaylistManager.class);
    	intent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
        	if ("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME");
            	// The default applies only when the extra is absent: a playlist saved 25 hours
            	// (90,000,000 ms) earlier exceeds 86,400,000 ms and loads as STALE.
            	final long maxAgeMillisecs = intent.getLongExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
            	// A missing or empty filename fails here, before any persister is created.
            	if(filename == null || "".equals(filename)) { // Prazdny nebo neplatny filename
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// A cancel can arrive from the main thread while the load runs, so all three
            	// cancel signals are checked before the result is published.
            	if(!cancelled && (persister == null || !persister.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if(playlist != null) {
						Audio500395_PlaylistManager.currentPlaylist = playlist;
						final Intent broadcastedIntent = new Intent();
						broadcastedIntent.setAction("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastedIntent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME", filename);
						broadcastedIntent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcastedIntent);
						return;
					} else {
						final Intent broadcastedIntent = new Intent();
						broadcastedIntent.setAction("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastedIntent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.STATUS", status.name());
						broadcastedIntent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastedIntent);
					}
            	} else {
            		// A cancelled load publishes nothing, even if a playlist was read.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	}
            } else if ("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = Audio500395_PlaylistManager.currentPlaylist;
            	String originalId = null;
            	if(playlist != null) {
            		originalId = playlist.id;
            		// Callers must supply all four resource ids: a missing extra reads as 0, which
            		// getStringArray cannot resolve.
            		final int filesResId = intent.getIntExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILES_RES_ID", 0);
            		final int titlesResId = intent.getIntExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            		final int descriptionsResId = intent.getIntExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		final int trackTypesResId = intent.getIntExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		final String filename = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME");
            		// A null filename passes the empty-string test, so with the flag set
            		// savePlaylist later reports ERROR_SAVING for it.
            		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		
            		Playlist expandedPlaylist = null;
            		if(cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
            		} else if(playlist != null) {
		            	final Resources resources = getResources();
		            	if(resources != null) {
				            	// The expander copies mode, position, index and settings from the
				            	// cached playlist, so the expanded playlist keeps the playback
				            	// state. addTracks takes the four arrays side by side.
				            	expander = new Playlist.Expander(playlist.id, playlist.title);
				            	if(expander != null) {
						            	final String[] files = resources.getStringArray(filesResId);
						            	final String[] titles = resources.getStringArray(titlesResId);
						            	final String[] descriptions = resources.getStringArray(descriptionsResId);
						            	final String[] trackTypes = resources.getStringArray(trackTypesResId);
						            	expander.mode = playlist.mode;
						            	expander.currentPosition = playlist.currentPosition;
						            	expander.currentIndex = playlist.currentIndex;
						            	expander.settings = playlist.settings;
						            	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				            	}
		            	}
            		}
            		// Cancel may land while addTracks runs, so it is checked before anything is
            		// published.
            		if(expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, originalId);
                		return;
                	}
            		if(expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService is told before the cache is replaced and before
	            		// PLAYLIST_EXPANDED is sent.
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, originalId);
	            		return;
	            	}
            		if(expandedPlaylist != null) {
	            		Audio500395_PlaylistManager.currentPlaylist = expandedPlaylist;
		        		final Intent broadcastedIntent = new Intent();
		        		broadcastedIntent.setAction("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        		broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		broadcastedIntent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		        		localBroadcastManager.sendBroadcast(broadcastedIntent);
	            	}
            		// The save starts only after the PLAYLIST_EXPANDED broadcast, so receivers see
            		// the expansion before the save result.
            		if(saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, originalId);
            	}
			} else if ("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// With no cached playlist, savePlaylist reports ERROR_SAVING.
            	final Playlist playlist = Audio500395_PlaylistManager.currentPlaylist;
            	final String filename = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, filename);
			} else if ("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.action.CANCEL".equals(action)) {
				// Vse se udela ve volani onStartCommand() vyse nebo v onDestroy()
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the status last stored by putStatus as an enum name, or UNKNOWN if none was ever
	 * written.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}

	/**
	 * Matches the preferences file name and the start of the action strings, followed by a dot.
	 */
	public static String getPrefix() {
		return "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.";
	}

	/**
	 * These checks read the persisted status, which stays as written until the next setStatus,
	 * even after the service has stopped.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

    private void setStatus(PlaylistStatus value) {
    	status = value;
    	// commit writes synchronously, so the static readers see the new value as soon as
    	// setStatus returns.
    	putStatus("STATUS", status);
    }
    
    private void putStatus(String preferencesEntry, PlaylistStatus entryValue) {
    	final SharedPreferences prefs = getSharedPreferences("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(preferencesEntry, entryValue.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Sends the current status field, so callers set the error status first. Filename and playlist
     * id are added only when not null.
     */
    private void broadcastError(String filename, String originalId) {
		final Intent broadcastedIntent = new Intent();
		broadcastedIntent.setAction("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.ERROR");
		broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastedIntent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastedIntent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME", filename);
		}
		if(originalId != null) {
			broadcastedIntent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.PLAYLIST_ID", originalId);
		}
		localBroadcastManager.sendBroadcast(broadcastedIntent);
    }
    
    /**
     * Returns null for a stale, failed, cancelled or missing playlist; loadPlaylist itself sets
     * every status except cancellation, which onHandleIntent handles.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
		
		persister = new Playlist.Persister();
		if(persister != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				persister.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then sets CANCELLED_LOADING.
				if(!persister.isCancelled()) {
					if(persister.state != Playlist.Persister.State.FAILED) {
						long ageMillisecs = now - persister.timestamp;
						// With a max age of 86,400,000, a timestamp of 1,000 and a now of 50,000,
						// the age is 49,000 and the playlist is fresh. A timestamp later than now
						// gives a negative age, which counts as stale unless the max age is 0 or
						// less.
						if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) { // Not-expired (fresh) playlist
							playlist = new Playlist(persister, this);
        					setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else { // Expired (stale) playlist
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename fails before any persister is created.
    	if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the field with a new persister while status is SAVING lets onDestroy leave
		// this save running.
		persister = new Playlist.Persister(playlist);
		if(persister == null) {
			return;
		}
		
		try {
			persister.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// PLAYLIST_SAVED is sent only after save returns without an IOException.
			broadcastPlaylistSaved(filename);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    /**
     * Carries only the filename; receivers get the playlist itself through getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastedIntent = new Intent();
		broadcastedIntent.setAction("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastedIntent.putExtra("com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastedIntent);

	}
}
