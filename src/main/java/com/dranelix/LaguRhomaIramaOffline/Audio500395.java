/*
 * Lists audio tracks defined in string-array resources and plays them by binding to AudioService
 * for playback and to AudioCacheService for downloads, steering both with startService intents
 * that carry action strings and extras. The Playlist is either built straight from the resources
 * in onCreate or, when Playlist.isExpandable is true, obtained from Audio500395_PlaylistManager,
 * whose load and expand results arrive at PlaylistManagerReceiver as local broadcasts. The
 * playlist field is the shared state: the service connection, the receivers, the context menu
 * handlers and CacheSyncTask all read it and hand it to the service. onStart binds both services
 * and registers three receivers, and onStop unbinds and unregisters them, so broadcast updates
 * reach the screen only between those two calls. Shuffle and repeat modes are kept in shared
 * preferences and reapplied to every playlist that arrives.
 */
package com.dranelix.LaguRhomaIramaOffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * The activity is handed to TrackListAdapter as its context and as both the tap and long-press
 * listeners. It also serves as the click listener for every transport and mode button.
 */
public class Audio500395
        extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Static, so one checker serves every instance; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when it gets a colour other than -1, and used there as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and comparing it with the
     * no_track string tells refreshPlaybackState and the state receiver whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * Bound service instance taken from the binder in onServiceConnected and cleared in onDestroy.
     * Uses in this class are guarded by a null check or by isPlayingCurrentPlaylist, which is
     * false while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true in the cache connection callback; cacheBinding turns true when onStart
     * asks to bind. Either one makes onStart skip a second bind and makes onStop unbind.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Null until the cache service connects. Download, cancel, delete and progress actions check
     * it, and several of them fall back to sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on every cache connection and cancelled in onStop, when the binding it reads through
     * is released.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, and both check that it is non-null first.
     */
    private View trackInfoView;
    /**
     * These fields hold the track-info dialog's content outside the dialog itself, so
     * onSaveInstanceState can store them and onCreate can restore them before onPrepareDialog
     * shows them again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 shows. It is saved in the
     * bundle, and a non-null value on restore makes onCreate load the playlist with a max age of
     * 0; it is cleared when a result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for dialog 3, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose status lookup gave nothing; canQueryStatus refuses to query
     * that URI again. It is written in the status listener and saved in the bundle, and volatile
     * makes each write visible to later reads on any thread.
     */
    volatile String lastBadStatusUri;

    /**
     * True when the playlist comes from Audio500395_PlaylistManager rather than straight from the
     * resources. It decides whether onStop saves the list and whether onRestart reloads or expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are ready starts track 0,
     * unless autoPlayTrack names a specific track; both places that act on it clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu, or null before the menu is built and whenever
     * needRefresh made onCreateOptionsMenu remove the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run. startMenuRefresh leaves it true when the menu
     * item does not exist yet, and onCreateOptionsMenu then starts the spinner once the item
     * exists.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be on screen. onPrepareDialog fills dialog 2 only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusHelper cacheStatusHelper;

    /**
     * These views are looked up lazily by the setters that use them; onStop nulls seekBar and
     * titleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate, or -1 when
     * absent. The share actions pass it to ActivityTitles.get for their fallback text.
     */
    int activityIndex = -1;
    /**
     * Kind and track of a set-as-sound request that is waiting on a dialog, a permission prompt or
     * the write-settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, created on its first use.
     */
    private Toast toast = null;
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context and options menu entries; each entry is added only when its switch
     * is on, and the handlers in onContextItemSelected check the switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility that the next blink step applies to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so its posts run on the main thread; dialog changes coming
     * from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
     * refreshAdapter or onServiceConnected, whichever first finds both the playlist and the
     * service ready.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder) {
            // The service instance comes from the reference the binder carries in serviceRef.
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            if ( ( audioService != null)
                    && isPlayingCurrentPlaylist()
                    && ( audioService.getState() == AudioService.State.Paused))
            {
                // Reconnecting while this playlist is paused resumes the blinking time display
                // that marks the paused state.
                startTimeBlink();
            }

            // With both playlists present: if the service holds a non-empty list that
            // isSamePlaylist matches, the activity adopts the service's instance so its current
            // index and state agree with what is playing; an empty or missing service list is
            // replaced by this activity's list.
            if ( ( playlist != null)
                    && ( audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( ( servicePlaylist != null)
                        && ( servicePlaylist.size() != 0))
                {
                    if ( playlist.isSamePlaylist( servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // errorCount is reset and continue-playing turned off every time a
                        // playlist is handed over or adopted here.
                        audioService.errorCount = 0;
                        audioService.setContinuePlaying( false);

                        // The adapter is switched to the adopted instance as well, so the list and
                        // the activity read the same playlist object.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if ( adapter != null)
                        {
                            adapter.setPlaylist( servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlaying( false);
                }

                // A track requested by the launching intent takes precedence over autoPlayPending;
                // both are cleared after use so a later reconnect does not start playback again.
                if ( autoPlayTrack >= 0)
                {
                    playTrack( autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending)
                {
                    playTrack( 0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn last, after an adopted playlist may have changed the fallback
            // shuffle and repeat values.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name) {
            // Only the flag is cleared; audioService keeps its old instance until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder) {
            ServiceBinder audioCacheServiceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) audioCacheServiceBinder.serviceRef.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one it had open
            AudioCacheService service = audioCacheService;
            String cacheFileName = "audio_cache.dat";
            if ( cacheFileName.length() > 0)
            {
                // When the service has a cache loaded under another file name, that cache is saved
                // and unloaded before the shared one is loaded, so its entries are written out
                // first. A loaded cache with no file name is replaced by calling selectCache with
                // true as its second argument, unlike the other two paths.
                if ( service.cacheMap != null)
                {
                    if ( ! cacheFileName.equals( service.currentFileName))
                    {
                        if ( ( service.currentFileName == null)
                                || ( service.currentFileName.length() <= 0))
                        {
                            service.selectCache( cacheFileName, true);
                        }
                        else
                        {
                            service.saveCache( service.currentFileName);
                            service.unloadCache( service.currentFileName);
                            service.selectCache( cacheFileName, false);
                        }
                    }
                }
                else
                {
                    service.selectCache( cacheFileName, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String mergeFileName = "Audio500395_cache.dat";
            // The merge runs only when AudioCacheService.isNotFound is false for this activity's
            // file and that file is not the one the service already has selected.
            if ( ( mergeFileName.length() > 0)
                    && ( ! AudioCacheService.isNotFound( service, mergeFileName))
                    && ( ! mergeFileName.equals( service.currentFileName)))
            {
                // AudioCacheLoader is started as a service with the file name and MERGE_AND_DELETE
                // set to true.
                Intent loaderIntent = new Intent( service, AudioCacheLoader.class);
                loaderIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.FILENAME", mergeFileName);
                loaderIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.MERGE_AND_DELETE", true);
                service.startService( loaderIntent);
            }

            // Reconcile the list's cache records with the files on disk
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.activity = Audio500395.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name) {
            // Only the bound flag and cacheStatusHelper are dropped here; audioCacheService keeps
            // its instance.
            cacheBound = false;
            cacheStatusHelper = null;
        }
    };

    // Blinks the current time text while playback is paused
    private PeriodicTask timeBlinker = new PeriodicTask( new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time text's visibility. blinkVisible starts false, so the first
            // run hides the text and the second shows it again; stopTimeBlink forces it visible
            // when blinking ends.
            if ( currentTimeView != null)
            {
                if ( blinkVisible)
                {
                    currentTimeView.setVisibility( View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service for the position once a second while it plays.
            // refreshPlaybackState posts it first, and it reposts itself only while isPlaying is
            // true, so a pause or stop ends the loop.
            if ( audioService != null)
            {
                if ( seekBar != null)
                {
                    // Update the seek position
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means the service has none, and the time text then reads
                    // 0:00.
                    if ( seekPosition != -1)
                    {
                        seekBar.setProgress( seekPosition);
                        setCurrentTimeText( TimeFormat.format( seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress( seekPosition);
                        setCurrentTimeText( "0:00");
                    }

                    // Repost the seek update runnable
                    if ( audioService.isPlaying())
                    {
                        seekBar.postDelayed( seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item, wrapped in the listening_to string. With title Song, artist
     * A, no album and year 1990 the middle reads Song (A, 1990); with only album B it reads Song
     * (B); with no artist, album or year it is just Song. A web URL item adds a space and its URI.
     * An untitled item falls back to its URI, and a null item gives an empty middle.
     */
    private String describeTrack( AudioItem audioItem) {
        String trackInfo = "";
        if ( audioItem != null)
        {
            String title = audioItem.title;
            if ( ( title != null)
                    && ( title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ( artist != null) && ( artist.length() > 0);
                boolean hasAlbum = ( album != null) && ( album.length() > 0);
                boolean hasYear = ( year != null) && ( year.length() > 0);

                // The bracketed part lists whichever of artist, album and year are present, in
                // that order, separated by commas.
                if ( hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if ( hasArtist)
                    {
                        details = details + artist;
                        if ( hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if ( hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if ( ! hasAlbum)
                    {
                        if ( hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if ( hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // The URI is appended only for items that isWebUrl accepts; other items share just
                // the text.
                trackInfo = audioItem.isWebUrl()
                        ? ( ( title.length() > 0) ? title + " " : title) + audioItem.uri
                        : title;
            }
            else
            {
                String uri = audioItem.uri;
                if ( ( uri != null)
                        && ( uri.length() > 0))
                {
                    trackInfo = audioItem.uri;
                }
            }
        }

        return getString( R.string.listening_to, trackInfo);
    }

    /**
     * requestCode picks the sound kind (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code, so onRequestPermissionsResult resumes with the same mapping.
     * trackIndex is the track's list position, which setAsSound is handed when the sound is set.
     * Both are kept in the pending fields because the dialog and permission callbacks arrive
     * later.
     */
    private void setAsSoundWithPermission( int requestCode, int trackIndex) {
        // Stored first because the rationale dialog and the permission result both read them
        // later.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Without storage permission the method only starts a prompt and returns; the sound is
        // then set by onRequestPermissionsResult, which receives requestCode back.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says an explanation should be shown, a confirm dialog comes first.
            // OK requests the permission with the stored code; Cancel, any other button or
            // dismissing the dialog clears both pending values, so nothing runs later.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString( R.string.file_save_permission_request);
                showConfirmDialog( message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialog, int which) {
                                switch ( which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions( Audio500395.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio500395.this.pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: // fall through
                                    default:
                                    {
                                        Audio500395.this.pendingRequestCode = -1;
                                        Audio500395.this.pendingTrackIndex = -1;

                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog) {
                                Audio500395.this.pendingRequestCode = -1;
                                Audio500395.this.pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale the request goes out at once, and code 1, 2 or 3 comes back
                // to onRequestPermissionsResult unchanged.
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode); // callback: onRequestPermissionsResult
            }
            // The pending values stay set on this path; the dialog handlers or
            // onRequestPermissionsResult clear them.
            return;
        }

        // Permission already held: the code maps straight to a RingtoneManager type and the sound
        // is set now. Any other code does nothing, and the pending values are cleared in every
        // case.
        switch ( requestCode)
        {
            case 1:
            {
                setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setAsSound( trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio500395_PlaylistManager to load the saved playlist file, passing the age limit in
     * milliseconds; nothing comes back here, and the receiver registered in onStart listens for
     * the load result actions. Callers pass 86,400,000 (24*60*60*1000) normally and 0 when track
     * info is being restored.
     */
    private void loadPlaylistWithMaxAge( long age) {
        Intent serviceIntent = new Intent( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.action.LOAD", null,
                this, Audio500395_PlaylistManager.class);
        serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME", "Audio500395_playlist.json");
        serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService( serviceIntent);
    }

    /**
     * Fills the dialog fields for a live stream. info is compared by reference with the result of
     * empty(), so only a real result adds status lines. With a stream title the dialog title
     * becomes the item title, two line separators and the stream title, for example Radio, a blank
     * line, then Now Playing. Artist, album and year are blanked, so onPrepareDialog hides those
     * sections; the description comes from the item.
     */
    private void fillTrackInfo( AudioItem audioItem, ShoutcastInfo info) {
        String shoutcastText;
        if ( ( info != null)
                && ( info != ShoutcastInfo.empty()))
        {
            String newline = System.getProperty( "line.separator");
            trackInfoTitle = ( info.getStreamTitle().length() > 0)
                    ? audioItem.title + newline + newline + info.getStreamTitle()
                    : audioItem.title;
            // The status text has five lines: online or offline from a non-zero serverStatus,
            // current and unique listeners, peak, maximum, and bitrate, each through its own
            // string resource.
            shoutcastText = new StringBuilder()
                    .append( getString( ( info.serverStatus != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append( newline)
                    .append( getString( R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append( newline)
                    .append( getString( R.string.metadata_peak_listeners,
                            info.peakListeners)).append( newline)
                    .append( getString( R.string.metadata_max_listeners,
                            info.maxListeners)).append( newline)
                    .append( getString( R.string.metadata_bitrate,
                            info.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Final step of a stream-info fetch. The task and pending item are cleared at once, so a save
     * in between does not restore a finished fetch; the dialog swap is posted to the handler so it
     * runs on the main thread whichever thread the callback came from.
     */
    private void showShoutcastInfo( final AudioItem audioItem, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if ( handler != null)
        {
            handler.post( new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // info request builds a fresh one through onCreateDialog.
                    removeDialog( 3);
                    fillTrackInfo( audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2);
                }
            });
        }
    }

    /**
     * Recolours the shuffle button: accent colour while shuffling, tint colour otherwise. Only the
     * sequential and default cases set the drawable.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById( R.id.indicator_shuffle);
        if ( shuffleButton != null)
        {
            int color;
            switch ( shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = accentColor;
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter( color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, redraws
     * the icon, saves the mode and shows savedMessage when it is non-empty. The local list is
     * shuffled first so its new order can be reused for the service's list.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String savedMessage) {
        if ( playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ( audioService != null) ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse this playlist's shuffle order when it fits the service's playlist
                if ( ( playlist == null)
                        || ( playlist.shuffleOrder == null)
                        || ( ( servicePlaylist.items != null)
                        && ( servicePlaylist.items.size() != 0)
                        && ( playlist.shuffleOrder.size() != servicePlaylist.items.size())))
                {
                    servicePlaylist.shuffle();
                }
                else
                {
                    servicePlaylist.shuffleOrder = new ArrayList<>( playlist.shuffleOrder);
                }
            }
        }

        updateShuffleIcon( shuffleMode);

        // The mode is saved by name under the PLAYLIST_MODE key with commit, which writes it
        // before returning.
        SharedPreferences prefs = getPrefs();
        if ( prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null)
            {
                prefsEditor.putString( SHUFFLE_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ( ( savedMessage != null)
                && ( savedMessage.length() > 0))
        {
            showToast( savedMessage);
        }
    }

    /**
     * Sets the repeat icon: the repeat-one drawable in the accent colour for ONE_TRACK, the plain
     * repeat drawable in the accent colour for ALL_TRACKS, and the plain drawable in the tint
     * colour for OFF.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById( R.id.indicator_repeat);
        if ( repeatView != null)
        {
            int color;
            switch ( repeatMode)
            {
                case OFF:
                {
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter( ThemeUtils.getAttributeColor( this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default:
                {
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter( color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to this playlist, then redraws the icon and
     * saves the mode under REPEAT_MODE. The toast shows only for a non-empty message, so menu
     * callers pass null to stay silent.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String savedMessage) {
        if ( audioService != null)
        {
            audioService.setRepeatMode( repeatMode);
        }

        if ( playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon( repeatMode);

        SharedPreferences prefs = getPrefs();
        if ( prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null)
            {
                prefsEditor.putString( REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ( ( savedMessage != null)
                && ( savedMessage.length() > 0))
        {
            showToast( savedMessage);
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one click listener, which tells them apart
     * by its which argument; dismissing the dialog by back or an outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder( this);
        builder.setMessage( message);
        builder.setPositiveButton( android.R.string.ok, clickListener);
        builder.setNegativeButton( android.R.string.cancel, clickListener);
        builder.setOnCancelListener( cancelListener);
        builder.create().show();
    }

    /**
     * Shows the pause button only when startPlay is true and the service is on this playlist; in
     * every other case the play button shows. Both buttons are looked up on first use and kept.
     */
    private void updatePlayPauseButtons( boolean startPlay)
    {
        boolean isPlaying = ( startPlay)
                && ( isPlayingCurrentPlaylist());

        if ( playButton == null)
        {
            playButton = findViewById( R.id.play);
        }
        if ( playButton != null)
        {
            if ( isPlaying)
            {
                playButton.setVisibility( View.GONE);
            }
            else
            {
                playButton.setVisibility( View.VISIBLE);
            }
        }

        if ( pauseButton == null)
        {
            pauseButton = findViewById( R.id.pause);
        }
        if ( pauseButton != null)
        {
            if ( isPlaying)
            {
                pauseButton.setVisibility( View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility( View.GONE);
            }
        }
    }

    /**
     * lastBadStatusUri holds the URI of the last stream whose info lookup returned nothing, so
     * false means that stream is not queried again. A null URI is not queried either.
     */
    private boolean canQueryStatus( String uri) {
        return ( uri != null)
                && ( ! uri.equals( lastBadStatusUri));
    }

    /**
     * Used when Settings.System.canWrite is false. The pending values survive the trip to the
     * system settings screen. onActivityResult with request code 50 then retries
     * setAsSoundWithPermission with them, or clears them if the permission is still missing.
     * Arguments follow setAsSoundWithPermission: requestCode is the 1/2/3 kind and trackIndex is
     * the track position.
     */
    private void requestWriteSettingsThenSet( final int requestCode, final int trackIndex)
    {
        // Stored before the dialog because the answer returns through onActivityResult after the
        // settings screen closes.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString( R.string.write_settings_permission_request);
        showConfirmDialog( message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int which) {
                        switch ( which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The write-settings screen for this package is started for a
                                // result with code 50, which onActivityResult recognises.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData( Uri.parse( "package:com.dranelix.LaguRhomaIramaOffline"));
                                startActivityForResult( intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: // fall through
                            default:
                            {
                                Audio500395.this.pendingRequestCode = -1;
                                Audio500395.this.pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog) {
                        Audio500395.this.pendingRequestCode = -1;
                        Audio500395.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist( Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes; a service that has no playlist of
        // its own simply receives the new one.
        if ( ( audioService != null)
                && ( newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null)
            {
                Playlist.checkInitialized();

                // samePlaylist is true when this activity's list is the service's own object, or a
                // different object whose ten compared fields all match; a null local list never
                // matches.
                Playlist current = playlist;
                boolean samePlaylist = true;
                if ( current != servicePlaylist)
                {
                    if ( current != null)
                    {
                        if ( ! ObjectUtils.equal( servicePlaylist.name, current.name)
                                || ! ObjectUtils.equal( servicePlaylist.id, current.id)
                                || ! ObjectUtils.equal( servicePlaylist.ownerClassName, current.ownerClassName)
                                || ! ObjectUtils.equal( servicePlaylist.folder, current.folder)
                                || ! ObjectUtils.equal( servicePlaylist.shuffleMode, current.shuffleMode)
                                || ! ObjectUtils.equal( servicePlaylist.updateMode, current.updateMode)
                                || ! ObjectUtils.equal( servicePlaylist.repeatMode, current.repeatMode)
                                || ! ObjectUtils.equal( servicePlaylist.source, current.source)
                                || ! ObjectUtils.equal( servicePlaylist.items, current.items)
                                || ! ObjectUtils.equal( servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            samePlaylist = false;
                        }
                    }
                    else
                    {
                        samePlaylist = false;
                    }
                }

                // When the lists differ, the new playlist is handed over only if isSamePlaylist
                // says it is the same playlist as the service's; otherwise the method returns and
                // the service keeps its list.
                if ( ! samePlaylist)
                {
                    if ( ! servicePlaylist.isSamePlaylist( newPlaylist))
                    {
                        return;
                    }

                    // Finds the new list's index for the track the service is on. The service's
                    // own index is kept when its item there matches getCurrentItem; otherwise the
                    // new items are searched first with equals, then by URI ignoring case, so a
                    // current URI Song.MP3 matches an entry song.mp3 at index 4 and gives 4. The
                    // index is set only when isValidIndex accepts it.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ( ( trackIndex == -1)
                            || ! AudioItem.isSame( servicePlaylist.getItem( trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if ( currentItem != null)
                        {
                            if ( newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for ( int index = 0; index < size; index++)
                                {
                                    if ( currentItem.equals( newPlaylist.items.get( index)))
                                    {
                                        trackIndex = index;
                                        break;
                                    }
                                }
                            }

                            if ( trackIndex == -1)
                            {
                                String uri = currentItem.uri;
                                if ( ( newPlaylist.items != null)
                                        && ( uri != null))
                                {
                                    int size = newPlaylist.items.size();
                                    for ( int index = 0; index < size; index++)
                                    {
                                        if ( uri.equalsIgnoreCase( newPlaylist.items.get( index).uri))
                                        {
                                            trackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if ( newPlaylist.isValidIndex( trackIndex))
                    {
                        newPlaylist.setCurrentIndex( trackIndex);
                    }
                }

                // The new list takes the service's current player state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }

            // errorCount is reset with every hand-over.
            audioService.setPlaylist( newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Shows a short toast and ignores null or empty messages; one Toast object is reused and given
     * the new text each time.
     */
    private void showToast( String message) {
        if ( ( message != null)
                && ( message.length() > 0))
        {
            if ( toast == null)
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null)
            {
                toast.setText( message);
                toast.show();
            }
        }
    }

    /**
     * Works out the accent and tint colours and paints the controls. A toolbarColor of -1 means
     * derive the accent from the toolbar theme's primary colour; if that theme attribute is 0,
     * accentColor keeps its current value. The tint starts as the accent and, when a toolbar theme
     * exists, becomes its secondary foreground colour. Play, pause, previous, next, title and both
     * times take the accent; shuffle and repeat take the tint.
     */
    private void applyThemeColors( int toolbarColor) {
        if ( toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0)
            {
                toolbarColor = ThemeUtils.getForegroundColor( ThemeUtils.getPrimaryColor( this, toolbarTheme));
                accentColor = toolbarColor;
            }
        }
        else
        {
            accentColor = toolbarColor;
        }

        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getSecondaryForegroundColor( ThemeUtils.getPrimaryColor( this, toolbarTheme), accentColor);
        }

        ImageView playIcon = findViewById( R.id.play);
        if ( playIcon != null)
        {
            playIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById( R.id.pause);
        if ( pauseIcon != null)
        {
            pauseIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Title and time
        TextView titleTextView = findViewById( R.id.track_title);
        if ( titleTextView != null)
        {
            titleTextView.setTextColor( accentColor);
        }

        TextView timeCurrentTextView = findViewById( R.id.time_current);
        if ( timeCurrentTextView != null)
        {
            timeCurrentTextView.setTextColor( accentColor);
        }

        // Previous and next
        ImageView prevButtonView = findViewById( R.id.prev);
        if ( prevButtonView != null)
        {
            prevButtonView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonView = findViewById( R.id.next);
        if ( nextButtonView != null)
        {
            nextButtonView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat buttons
        ImageView shuffleButtonView = findViewById( R.id.indicator_shuffle);
        if ( shuffleButtonView != null)
        {
            shuffleButtonView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButtonView = findViewById( R.id.indicator_repeat);
        if ( repeatButtonView != null)
        {
            repeatButtonView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = findViewById( R.id.time_total);
        if ( timeTotalTextView != null)
        {
            timeTotalTextView.setTextColor( accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone radio. Each failure shows a long toast, and only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound( int trackIndex, int which) {
        if ( isExternalStorageMounted())
        {
            if ( playlist != null)
            {
                AudioItem audioItem = ( playlist.isValidIndex( trackIndex))
                        ? playlist.getItem( trackIndex)
                        : null;
                if ( audioItem != null)
                {
                    if ( audioItem.type.isLiveStream())
                    {
                        // getSoundTypeName fills the sound kind into the message, so which must be
                        // one of the three RingtoneManager types it knows.
                        String toastMessage = getString( R.string.unable_to_set_live_stream, getSoundTypeName( which));
                        Toast.makeText( this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    else if ( ( ! hasTelephony()) && ( which == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.RINGTONE_TYPE", which);
                        startService( setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String toastMessage = getString( R.string.unable_to_set_no_external_storage,
                    getSoundTypeName( which));
            Toast.makeText( this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText( String timeText)
    {
        if ( totalTimeView == null)
        {
            totalTimeView = findViewById( R.id.time_total);
        }
        if ( totalTimeView != null)
        {
            totalTimeView.setText( timeText);
        }
    }

    /**
     * Makes position current on the local playlist, hands the playlist to the service and sends a
     * play intent for that index. If the adapter has no item at position or the service is not
     * connected, only the local index changes.
     */
    private void playTrack( int position) {
        if ( playlist != null)
        {
            playlist.setCurrentIndex( position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem whichAudio = ( adapter != null)
                ? adapter.getItem( position)
                : null;

        if ( ( whichAudio != null)
                && ( audioService != null))
        {
            audioService.setPlaylist( playlist);
            audioService.errorCount = 0;
            audioService.setContinuePlaying( false);

            Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.TRACK_INDEX", position);

            // startService keeps the service running independently of any binding; the same intent
            // is then used to bind when no binding exists.
            startService( serviceIntent);

            // Clearing titleView makes the next refreshPlaybackState treat the title as unknown
            // and fetch the now-playing text.
            titleView = null;

            // When not yet bound, the bind is started and refreshing waits for onServiceConnected,
            // which calls refreshPlaybackState itself.
            if ( ! serviceBound)
            {
                serviceBinding = true;
                bindService( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackState();
        }
    }

    private void setCurrentTimeText( String timeText)
    {
        if ( currentTimeView == null)
        {
            currentTimeView = findViewById( R.id.time_current);
        }
        if ( currentTimeView != null)
        {
            currentTimeView.setText( timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
     */
    private String getSoundTypeName( int which) {
        String name;
        switch ( which)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString( R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString( R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString( R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException( "Invalid type: " + which);
            }
        }

        return name;
    }

    private void setTrackTitle( String playerStatus)
    {
        // statusText is recorded even when the view is missing, so saving and the no_track checks
        // still see the latest title.
        statusText = playerStatus;

        if ( titleView == null)
        {
            titleView = findViewById( R.id.track_title);
        }
        if ( titleView != null)
        {
            titleView.setText( playerStatus);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resources. A playlist
     * holding only the id, modes and owner is published first through setCurrentPlaylist; the
     * intent then carries the files, titles, descriptions and types array ids, the file name and
     * SAVE_AFTER_EXPANDING. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio500395_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder( this);
        builder.id = "Audio500395/playlist_0";

        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio500395_PlaylistManager.setCurrentPlaylist( builder.build());

        serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500395_track_files);
        serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500395_track_titles);
        serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500395_track_descriptions);
        serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500395_track_types);
        serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME", "Audio500395_playlist.json");
        serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService( serviceIntent);

        startMenuRefresh();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, then scrolls to
     * the saved list position.
     */
    private void refreshAdapter() {
        if ( recyclerView == null)
        {
            return;
        }

        if ( recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter( new TrackListAdapter( this, this, this, playlist));
        }
        else
        {
            TrackListAdapter recyclerViewAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if ( recyclerViewAdapter != null)
            {
                recyclerViewAdapter.setPlaylist( playlist);
            }
        }

        restoreListPosition();

        // With both the playlist and the service present, a pending auto-play starts only if the
        // service is stopped, or paused on a different playlist; a service that is playing, or
        // paused on this list, is left alone. Either way the request is consumed, so it does not
        // fire on a later refresh.
        if ( ( playlist != null)
                && ( audioService != null))
        {
            if ( autoPlayTrack >= 0)
            {
                boolean serviceOnThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
                if ( ( audioService.isStopped())
                        || ( ( audioService.isPaused())
                        && ( ! serviceOnThisPlaylist)))
                {
                    playTrack( autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if ( autoPlayPending)
            {
                boolean serviceOnThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
                if ( ( audioService.isStopped())
                        || ( ( audioService.isPaused())
                        && ( ! serviceOnThisPlaylist)))
                {
                    playTrack( 0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle mode is stored under the text PLAYLIST_MODE, not SHUFFLE_MODE; the stored key text
     * must stay unchanged for saved settings to be read back.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Shuffle and repeat modes live in this named preferences file, while list position and player
     * state go to getPreferences, which is private to this activity class.
     */
    private static final String PREFS = "com.dranelix.LaguRhomaIramaOffline.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences( PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode. readSavedRepeatMode gives null only when getPrefs returns
     * null, since an unset key reads as OFF; only then are the playlist, the service and finally
     * OFF tried, in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if ( repeatMode == null)
        {
            if ( playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved value, which reads as SEQUENTIAL when unset, and then
     * the playlist, the service and SEQUENTIAL, the last three used only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if ( shuffleMode == null)
        {
            if ( playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null)
        {
            String savedRepeatMode = prefs.getString( REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text names no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf( savedRepeatMode);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null)
        {
            String savedShuffle = prefs.getString( SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text names no ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf( savedShuffle);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the list index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences( MODE_PRIVATE);
        if ( preferences != null)
        {
            int listIndex = preferences.getInt( LIST_INDEX, 0);

            if ( layoutManager != null)
            {
                layoutManager.scrollToPosition( listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's player state and current index. onPause and the refresh action both call it.
     */
    private void saveListPosition() {
        if ( layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences( MODE_PRIVATE);
            if ( preferences != null)
            {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if ( prefsEditor != null)
                {
                    prefsEditor.putInt( LIST_INDEX, listIndex);

                    if ( playlist != null)
                    {
                        prefsEditor.putString( PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt( CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a local playlist exists and isSamePlaylist matches
     * it to the service's list; the transport buttons and the state receiver check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ( audioService != null)
                && ( playlist != null)
                && playlist.isSamePlaylist( audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no such check, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite( this);
        }

        return canWriteSettings;
    }

    /**
     * A device counts as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE);
        return ( telephonyManager == null)
                || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Posts the first blink after the task's interval and marks it running, so repeated calls
     * while paused do not queue extra runs.
     */
    private void startTimeBlink() {
        if ( timeBlinker != null)
        {
            PeriodicTask blinker = timeBlinker;
            if ( ! blinker.running)
            {
                blinker.handler.postDelayed( blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet
     * refreshSpinning stays true, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void startMenuRefresh()
    {
        refreshSpinning = true;

        if ( refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView( refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the refresh action view when it exists and clears the pending flag in either case.
     */
    private void stopMenuRefresh()
    {
        if ( refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView( refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service; the seek bar is
     * looked up again on each call because onStop clears it. When the service is on this playlist
     * the bar is enabled, and if the player is prepared the bar's maximum becomes the duration,
     * the times are filled and the once-a-second updater is posted while playing.
     */
    private void refreshPlaybackState() {
        seekBar = findViewById( R.id.seekbar);
        if ( seekBar != null)
        {
            if ( ( audioService != null)
                    && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled( true);
                if ( audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax( duration);

                    // The title is replaced by the service's now-playing text only when no title
                    // view is cached, nothing was shown yet, or the no_track text is showing, so
                    // an error message already in the title is kept.
                    if ( ( titleView == null)
                            || ( statusText == null)
                            || ( statusText.equals( getString( R.string.no_track))))
                    {
                        setTrackTitle( audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String seekPositionString;

                    if ( seekPosition != -1)
                    {
                        seekBar.setProgress( seekPosition);
                        seekPositionString = TimeFormat.format( seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress( 0);
                        seekPositionString = "0:00";
                    }
                    setCurrentTimeText( seekPositionString);

                    String durationString;
                    // A duration of -1 means unknown and shows 0:00.
                    if ( duration != -1)
                    {
                        durationString = TimeFormat.format( duration);
                    }
                    else
                    {
                        durationString = "0:00";
                    }
                    setTotalTimeText( durationString);

                    if ( audioService.isPlaying())
                    {
                        seekBar.postDelayed( seekUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress( 0);
                }

                // The listener is set on every refresh. Only user drags seek, and only while the
                // service is still on this playlist, while the time text follows the drag in every
                // case.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int seekValue, boolean fromUser) {
                        // fromUser is false for setProgress calls from the updater and the
                        // receivers, so those never seek the player.
                        if ( ( fromUser)
                                && ( audioService != null))
                        {
                            if ( isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo( seekValue);
                            }

                            String seekValueString = TimeFormat.format( seekValue);
                            setCurrentTimeText( seekValueString);
                        }
                    }
                });

                // The buttons follow the service's isPlaying, passed as startPlay.
                updatePlayPauseButtons( audioService.isPlaying());
            }
            else
            {
                // Idle state: every control is reset, blinking stops and the list is redrawn so no
                // row shows as playing.
                seekBar.setEnabled( false);
                seekBar.setProgress( 0);

                updatePlayPauseButtons( false);

                setCurrentTimeText( "0:00");
                setTotalTimeText( "0:00");

                setTrackTitle( getString( R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if ( recyclerViewAdapter != null)
                {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current one, then sends SAVE with the file name;
     * the static hand-off must come first because the intent carries no playlist.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.action.SAVE", null,
                this, Audio500395_PlaylistManager.class);
        serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.FILENAME", "Audio500395_playlist.json");

        Audio500395_PlaylistManager.setCurrentPlaylist( playlist);

        startService( serviceIntent);
    }

    /**
     * Redraws both mode icons from getShuffleMode and getRepeatMode, which prefer the saved
     * values.
     */
    private void updateModeIcons() {
        updateShuffleIcon( getShuffleMode());
        updateRepeatIcon( getRepeatMode());
    }

    /**
     * Stops the task and shows the time text, since a blink may have left it hidden. Nothing
     * happens before the time view has been looked up.
     */
    private void stopTimeBlink() {
        if ( ( timeBlinker != null) && ( currentTimeView != null))
        {
            timeBlinker.stop();
            currentTimeView.setVisibility( View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position is played at once.
     */
    @Override
    public final void onTrackClick( int position) {
        if ( position < 0)
        {
            return;
        }

        playTrack( position);
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id as the action code and
     * the row position as its item id, and onContextItemSelected reads both back. Groups 1, 2 and
     * 3 match the request codes setAsSoundWithPermission uses for ringtone, notification and
     * alarm.
     */
    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int position) {
        if ( ( playlist != null)
                && ( playlist.isValidIndex( position)))
        {
            AudioItem audioItem = playlist.getItem( position);

            if ( audioItem != null)
            {
                menu.setHeaderTitle( audioItem.title);

                menu.add( 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as setAsSound refuses ringtones without
            // one.
            if ( ( ringtoneEnabled)
                    && ( hasTelephony()))
            {
                menu.add( 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if ( notificationEnabled)
            {
                menu.add( 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if ( alarmEnabled)
            {
                menu.add( 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if ( shareEnabled)
            {
                menu.add( 4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Download and playback entries (groups 11 to 19), each only where its handler in
            // onContextItemSelected acts.
            if ( audioItem != null)
            {
                // currentTrack means the service is on this playlist and this row is its current
                // index. cached and the queued or downloading status come from the cache service
                // and count as false and NONE while audioCacheService is null.
                boolean currentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex( position);
                boolean cached = ( audioCacheService != null) && audioCacheService.isItemCached( audioItem.uri);
                CacheItem.Status cacheStatus = ( audioCacheService != null)
                        ? audioCacheService.getCacheItem( audioItem.uri).status
                        : CacheItem.Status.NONE;
                boolean downloading = ( cacheStatus == CacheItem.Status.QUEUED) || ( cacheStatus == CacheItem.Status.DOWNLOADING);
                // Download entries are offered only for downloadable, non-live items that are
                // neither cached nor on their way; cancel appears only while queued or
                // downloading.
                if ( audioItem.isDownloadable() && ( ! audioItem.type.isLiveStream()) && ( ! cached) && ( ! downloading))
                {
                    menu.add( 11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add( 12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if ( downloading)
                {
                    menu.add( 13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                // Exactly one of resume, play and pause appears: resume for the paused current
                // track, pause for the playing current track, and play for anything else. Stop and
                // play-from-start need the current track to be prepared.
                if ( currentTrack && audioService.isPaused())
                {
                    menu.add( 15, position, Menu.NONE, R.string.audio_context_menu_resume);
                }
                else if ( ! ( currentTrack && audioService.isPlaying()))
                {
                    menu.add( 14, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if ( currentTrack && audioService.isPlaying())
                {
                    menu.add( 16, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if ( currentTrack && audioService.isPrepared())
                {
                    menu.add( 17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add( 18, position, Menu.NONE, R.string.audio_context_menu_play_from_start);
                }
                // Delete is offered only for an item the cache service reports as cached.
                if ( cached)
                {
                    menu.add( 19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio500395_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the same activity_000_classes array that onCreate searches for
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable( this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the request is retried, which may still stop at the storage permission
     * prompt; if not, the pending request is dropped. Every result, code 50 included, is then
     * passed to the base class.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent dataIntent) {
        if ( requestCode == 50)
        {
            if ( canWriteSettings())
            {
                if ( ( pendingRequestCode != -1)
                        && ( pendingTrackIndex != -1))
                {
                    setAsSoundWithPermission( pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, dataIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop need a connected
     * service and only send intents; previous and next go through the service when it is on this
     * playlist and otherwise just move this playlist's index and redraw the list.
     */
    @Override
    public void onClick( View view) {
        if ( view == null)
        {
            return;
        }

        int id = view.getId();

        if ( id == R.id.play)
        {
            if ( audioService != null)
            {
                // Play hands over this playlist first, then plays its current index with
                // PLAYER_TYPE 0; with no playlist the index is 0.
                audioService.setPlaylist( playlist);
                audioService.errorCount = 0;

                Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = ( playlist != null)
                        ? playlist.getCurrentIndex()
                        : 0;
                serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.PLAYER_TYPE", 0);
                startService( serviceIntent);
            }
        }
        else if ( id == R.id.pause)
        {
            if ( audioService != null)
            {
                Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
                startService( serviceIntent);
            }
        }
        else if ( id == R.id.stop)
        {
            if ( audioService != null)
            {
                Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                startService( serviceIntent);
            }
        }
        else if ( id == R.id.prev)
        {
            if ( isPlayingCurrentPlaylist())
            {
                Intent serviceIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass());
                startService( serviceIntent);
            }
            else
            {
                if ( playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if ( recyclerViewAdapter != null)
                    {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( id == R.id.next)
        {
            if ( isPlayingCurrentPlaylist())
            {
                Intent serviceIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass());
                startService( serviceIntent);
            }
            else
            {
                if ( playlist != null)
                {
                    playlist.next( Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if ( recyclerViewAdapter != null)
                    {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( id == R.id.indicator_shuffle)
        {
            // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
            // toast naming the new state.
            Playlist.ShuffleMode newMode = ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? Playlist.ShuffleMode.SHUFFLE
                    : Playlist.ShuffleMode.SEQUENTIAL;

            if ( newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                setShuffleMode( newMode, getString( R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode( newMode, getString( R.string.audio_shuffle_is_off));
            }
        }
        else if ( id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode currentMode = getRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with a toast
            // for each.
            switch ( currentMode)
            {
                case OFF:
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item) {

        // The item id is the row position set in onCreateTrackContextMenu; -1 goes straight to the
        // base class.
        int index = item.getItemId();

        if ( index == -1)
        {
            return super.onContextItemSelected( item);
        }

        switch ( item.getGroupId())
        {
            // Info: the item is stored as pendingItem and dialog 3 is shown, and its
            // onPrepareDialog starts the fetch.
            case 6:
            {
                if ( playlist != null)
                {
                    AudioItem audioItem = playlist.getItem( index);
                    if ( audioItem != null)
                    {
                        pendingItem = audioItem;

                        showDialog( 3);
                    }
                }
                break;
            }

            case 1:
            {
                // Setting a sound needs write-settings access first; without it the settings
                // screen is requested, and the storage permission check follows on return.
                if ( ringtoneEnabled)
                {
                    if ( canWriteSettings())
                    {
                        setAsSoundWithPermission( 1, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet( 1, index);
                    }
                }
                break;
            }

            case 2:
            {
                if ( notificationEnabled)
                {
                    if ( canWriteSettings())
                    {
                        setAsSoundWithPermission( 2, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet( 2, index);
                    }
                }
                break;
            }

            case 3:
            {
                if ( alarmEnabled)
                {
                    if ( canWriteSettings())
                    {
                        setAsSoundWithPermission( 3, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet( 3, index);
                    }
                }
                break;
            }

            case 4:
            {
                if ( shareEnabled)
                {
                    Intent shareIntent = null;

                    if ( playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem( index);
                        if ( audioItem != null)
                        {
                            String trackInfo = describeTrack( audioItem);

                            if ( trackInfo.length() == 0)
                            {
                                trackInfo = getString( R.string.listening_to,
                                        ActivityTitles.get( this, activityIndex));
                            }

                            // A plain-text ACTION_SEND intent carries the text, and it is started
                            // only when an item was found.
                            shareIntent = new Intent( Intent.ACTION_SEND);
                            shareIntent.setType( "text/plain");
                            shareIntent.putExtra( Intent.EXTRA_TEXT, trackInfo);
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if ( shareIntent != null)
                    {
                        startActivity( shareIntent);
                    }
                }
                break;
            }

            // Download and play. Two PendingIntents are built, one to load the saved playlist and
            // one to play this index through AudioService. Each gets its own number from
            // RequestCodes.next, since PendingIntents for equal intents with the same request code
            // are shared and would keep the earlier extras.
            case 11:
            {
                if ( playlist != null)
                {
                    AudioItem audioItem = playlist.getItem( index);
                    if ( ( audioItem != null)
                            && ( audioItem.isDownloadable())
                            && ( ! audioItem.type.isLiveStream()))
                    {
                        int autoPlayRequestCode = RequestCodes.next();

                        // Intent to play track on completion of download
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent( "com.dranelix.LaguRhomaIramaOffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.PLAYER_TYPE", 0);
                        if ( currentPlaylist != null)
                        {
                            playIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent identifies the playlist by id and manager prefix, and
                        // embeds the load PendingIntent under PLAYLIST_LOAD_INTENT.
                        playIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.PLAYLIST_MANAGER_PREFIX", Audio500395_PlaylistManager.getPrefix());
                        if ( ( title != null)
                                && ( ! title.isEmpty()))
                        {
                            playIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.TITLE", title);
                        }
                        Intent playlistManagerLoadIntent = Audio500395_PlaylistManager.createLoadIntent( this, "Audio500395_playlist.json");
                        playIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.next(), playlistManagerLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService( this, autoPlayRequestCode, playIntent, 0);

                        // Download the file and request auto play when completed
                        if ( autoPlayIntent != null)
                        {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with the URI, AUTOPLAY true and the PendingIntent
                            // starts the service.
                            if ( audioCacheService != null)
                            {
                                audioCacheService.download( audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent( "com.dranelix.LaguRhomaIramaOffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY", true);
                                serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService( serviceIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                if ( playlist != null)
                {
                    AudioItem audioItem = playlist.getItem( index);
                    if ( ( audioItem != null)
                            && ( audioItem.isDownloadable())
                            && ( ! audioItem.type.isLiveStream()))
                    {
                        // Plain download: a DOWNLOAD intent with AUTOPLAY false when unbound, a
                        // direct call when bound.
                        if ( audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent( "com.dranelix.LaguRhomaIramaOffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY", false);
                            startService( serviceIntent);
                        }
                        else
                        {
                            audioCacheService.downloadAudio( audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancel needs the bound cache service because it reads the item's status from its
                // cacheMap. Only a queued or downloading item gets a CANCEL intent, sent to
                // FileDownloader with the URI, the current time and the cache file name.
                if ( ( playlist != null)
                        && ( audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem( index);
                    if ( audioItem != null)
                    {
                        String downloadUri = audioItem.uri;

                        AudioCacheService cacheService = this.audioCacheService;

                        if ( ( cacheService.cacheMap != null)
                                && ( downloadUri != null)
                                && ( downloadUri.length() > 0))
                        {
                            CacheItem.Status status = cacheService.cacheMap.getStatus( downloadUri);
                            if ( ( status == CacheItem.Status.QUEUED)
                                    || ( status == CacheItem.Status.DOWNLOADING))
                            {
                                Intent serviceIntent = new Intent( "com.dranelix.LaguRhomaIramaOffline.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI", downloadUri);
                                serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.TIMESTAMP", System.currentTimeMillis());
                                serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService( serviceIntent);
                            }
                        }
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                // Play and resume both call playTrack for the row.
                playTrack( index);

                break;
            }

            case 16:
            {
                // Pause and stop act only when the row is the current track of the service's
                // playlist, and they reset errorCount and continue-playing first.
                if ( ( audioService != null)
                        && ( playlist != null)
                        && ( playlist.isSamePlaylist( audioService.getPlaylist()))
                        && ( playlist.isCurrentIndex( index)))
                {
                    audioService.errorCount = 0;
                    audioService.setContinuePlaying( false);

                    Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
                    startService( serviceIntent);
                }
                break;
            }

            case 17:
            {
                if ( ( audioService != null)
                        && ( playlist != null)
                        && ( playlist.isSamePlaylist( audioService.getPlaylist()))
                        && ( playlist.isCurrentIndex( index)))
                {
                    audioService.errorCount = 0;
                    audioService.setContinuePlaying( false);

                    Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                    startService( serviceIntent);
                }
                break;
            }

            case 18:
            {
                // Play from start: for the current track the player seeks to 0 and the stored
                // progress is reset; for any other row only the stored progress is reset, which
                // needs the cache service. The list is redrawn only when something changed.
                if ( ( audioService != null)
                        && ( playlist != null))
                {
                    boolean changed = false;
                    if ( ( playlist.isSamePlaylist( audioService.getPlaylist()))
                            && ( playlist.isCurrentIndex( index)))
                    {
                        audioService.errorCount = 0;
                        audioService.setContinuePlaying( false);
                        audioService.seekTo( 0);
                        if ( audioCacheService != null)
                        {
                            audioCacheService.setItemProgress( playlist.getItemUri( index), 0);
                        }
                        changed = true;
                    }
                    else if ( audioCacheService != null)
                    {
                        audioCacheService.setItemProgress( playlist.getItemUri( index), 0);
                        changed = true;
                    }

                    if ( changed)
                    {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if ( recyclerViewAdapter != null)
                        {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
            {
                if ( playlist != null)
                {
                    AudioItem audioItem = playlist.getItem( index);
                    if ( audioItem != null)
                    {
                        // Delete goes straight to the bound cache service, or through a DELETE
                        // intent with the URI when unbound.
                        if ( audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent( "com.dranelix.LaguRhomaIramaOffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI", audioItem.uri);
                            startService( serviceIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCached( audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
            {
                // Unknown groups are left to the base class; every handled group returns true.
                return super.onContextItemSelected( item);
            }
        }

        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {

        // Builds the screen in a fixed order: controls and list first, then restored dialog state,
        // then the playlist, since refreshAdapter needs the list view and the load's max age
        // depends on the restored flags. Theme colours are applied last, once every control
        // exists.
        super.onCreate( savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance( this);

        setToolbarTitle( R.string.Audio500395_activity_title);

        // The music controls come from a ViewStub; if inflation yields no view the stub is hidden.
        ViewStub musicControlsStub = findViewById( R.id.music_controls);
        if ( musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource( R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            musicControlsStub.setInflatedId( View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if ( musicControlsView == null)
            {
                musicControlsStub.setVisibility( View.GONE);
            }
        }

        if ( playButton == null)
        {
            playButton = findViewById( R.id.play);
        }
        if ( playButton != null)
        {
            playButton.setOnClickListener( this);
        }

        if ( pauseButton == null)
        {
            pauseButton = findViewById( R.id.pause);
        }
        if ( pauseButton != null)
        {
            pauseButton.setOnClickListener( this);
        }

        ImageButton prevButton = findViewById( R.id.prev);
        if ( prevButton != null)
        {
            prevButton.setOnClickListener( this);
        }

        ImageButton nextButton = findViewById( R.id.next);
        if ( nextButton != null)
        {
            nextButton.setOnClickListener( this);
        }

        ImageButton shuffleButton = findViewById( R.id.indicator_shuffle);
        if ( shuffleButton != null)
        {
            shuffleButton.setOnClickListener( this);
        }

        ImageButton repeatButton = findViewById( R.id.indicator_repeat);
        if ( repeatButton != null)
        {
            repeatButton.setOnClickListener( this);
        }

        recyclerView = findViewById( R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it need not relayout itself for them.
        recyclerView.setHasFixedSize( true);

        layoutManager = new LinearLayoutManager( this);
        recyclerView.setLayoutManager( layoutManager);

        // Finds this class in activity_000_classes by prefixing each entry with the package name
        // and a dot. With package com.dranelix.LaguRhomaIramaOffline and entry Audio500395 the
        // candidate is com.dranelix.LaguRhomaIramaOffline.Audio500395, which equals
        // getClass().getName(); no match leaves -1.
        if ( activityIndex == -1)
        {
            String[] activityClassNames = getResources().getStringArray( R.array.activity_000_classes);
            String className = getClass().getName();

            String packagePrefix = getPackageName() + ".";
            int activityClassNamesLength = activityClassNames.length;
            int foundIndex = -1;
            for ( int i = 0; i < activityClassNamesLength; i++)
            {
                if ( className.equals( packagePrefix + activityClassNames[ i]))
                {
                    foundIndex = i;
                    break;
                }
            }
            activityIndex = foundIndex;
        }

        boolean restoringTrackInfo = false;
        // Restores dialog state. A track-info dialog that was showing, or an info request still
        // pending, sets restoringTrackInfo, which makes the playlist load with a max age of 0.
        if ( savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The last bad stream URI is restored so a stream that gave no status is not queried
            // again after recreation.
            lastBadStatusUri = savedInstanceState.getString( "LastBad7Html");
            pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo");
            if ( pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString( "StatusText");
            if ( statusText != null)
            {
                // A saved title is shown again at once, and statusText keeps it for the later
                // checks.
                setTrackTitle( statusText);
            }

            // The spinner and refresh-item flags come back from the bundle, so onCreateOptionsMenu
            // rebuilds the menu as it was.
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ( intent != null)
        {
            // autoPlayPending always starts false here; only autoPlayTrack carries a request from
            // the intent.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent and the
        // receiver waits for its result. The flags are computed only on a fresh start because a
        // restore already has them, and the spinner runs only while expanding.
        if ( Audio500395_PlaylistManager.isLoadingOrExpanding( this))
        {
            if ( savedInstanceState == null)
            {
                needRefresh = Playlist.isExpandable( this);
                playlistExpandable = needRefresh;
            }

            if ( Audio500395_PlaylistManager.isExpanding( this))
            {
                startMenuRefresh();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable( this);

            if ( playlistExpandable)
            {
                needRefresh = true;

                // The max age is 0 when track info was showing or being fetched, otherwise
                // 86,400,000 ms, that is 24 hours.
                long maxAge = ( ( showingTrackInfo) || ( restoringTrackInfo)) ?
                        0
                        : 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge( maxAge);
            }
            else
            {
                // A non-expandable list is built at once from four parallel resource arrays, with
                // the saved modes applied, and shown without waiting for any service.
                Playlist.Builder builder = new Playlist.Builder( this);
                builder.id = "Audio500395/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources resources = getResources();
                String[] fileNames = resources.getStringArray( R.array.Audio500395_track_files);
                String[] titles = resources.getStringArray( R.array.Audio500395_track_titles);
                String[] descriptions = resources.getStringArray( R.array.Audio500395_track_descriptions);
                String[] types = resources.getStringArray( R.array.Audio500395_track_types);
                builder.addTracks( fileNames, titles, descriptions, types);

                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd( this, findViewById( R.id.contentAdLayout));

        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // repaints later with the swatch colours.
        applyThemeColors( -1);
    }

    @Override
    protected Dialog onCreateDialog( int id) {
        // Builds the two managed dialogs: 2 shows track info in the audio_track_info layout, and 3
        // is the indeterminate progress shown while info is fetched. Their content is filled in
        // onPrepareDialog rather than here, because a managed dialog is created once and reused
        // until removeDialog drops it.
        Dialog dialog;
        switch ( id)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from( this).inflate( R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder( this);
                builder.setTitle( R.string.track_info_dialog_title);
                dialog = builder.setView( trackInfoView).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // record the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog( this);
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info));
                progressDialog.setIndeterminate( true);
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so a later info request starts with a new dialog and a new task; without
                        // a running task the listener does nothing.
                        if ( infoTask != null)
                        {
                            infoTask.cancel( true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog( 3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog( id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        // Inflates the list menu, shows share as an always-visible action when enabled and keeps
        // refresh only when needRefresh is set; a spinner requested before the menu existed starts
        // now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu);

        if ( shareActionEnabled)
        {
            MenuItem item = menu.findItem( R.id.share);
            if ( item != null)
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon( R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem( R.id.share);
        }

        if ( needRefresh)
        {
            refreshMenuItem = menu.findItem( R.id.refresh);

            if ( refreshSpinning)
            {
                startMenuRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem( R.id.refresh);
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd( this, findViewById( R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and forgets the service reference; the binding itself was already
        // released in onStop.
        if ( infoTask != null)
        {
            infoTask.cancel( true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {

        // Each case sets handled, and anything left false falls through to the base class.
        boolean handled = true;
        switch ( item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always shows the no_current_track toast, whatever is playing.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.refresh:
            {
                // Refresh saves the list position first, so the rebuilt list can scroll back to
                // it, then asks for a new expansion.
                saveListPosition();
                expandPlaylist();

                break;
            }

            case R.id.repeat_mode_all:
            {
                // The repeat entries act only when a playlist exists; otherwise the base class
                // gets the item.
                if ( playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if ( playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if ( playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.share:
            {
                // Share text prefers the service's now-playing text when the player is prepared,
                // skipping the no_track text, and adds the URI for web items: now-playing Song
                // with a web item gives the listening_to text for Song, a space and the URI.
                // Without a prepared service the playlist's current item is described, and an
                // empty result falls back to the activity title.
                String trackInfo = "";

                if ( ( audioService != null)
                        && ( audioService.isPrepared()))
                {
                    String songTitle = audioService.getNowPlayingText();
                    if ( ( songTitle != null)
                            && ( songTitle.length() > 0)
                            && ( ! songTitle.equals( getString( R.string.no_track))))
                    {
                        trackInfo = getString( R.string.listening_to, songTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if ( ( track != null) && track.isWebUrl())
                    {
                        if ( trackInfo.length() > 0)
                        {
                            trackInfo += " ";
                        }
                        trackInfo += track.uri;
                    }
                }
                else if ( ( playlist != null) && ( playlist.getCurrentIndex() != -1))
                {
                    trackInfo = describeTrack( playlist.getCurrentItem());
                }

                if ( trackInfo.length() == 0)
                {
                    trackInfo = getString( R.string.listening_to,
                            ActivityTitles.get( this, activityIndex));
                }

                Intent intent = new Intent( Intent.ACTION_SEND);
                intent.setType( "text/plain");
                intent.putExtra( Intent.EXTRA_TEXT, trackInfo);
                startActivity( intent);

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                // Stop needs a connected service and sends its stop action.
                if ( audioService != null)
                {
                    Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                    startService( serviceIntent);
                }
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return ( handled) || ( super.onOptionsItemSelected( item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, and retainingInstance is reset, as
        // onRetainCustomNonConfigurationInstance sets it only while a configuration change retains
        // the instance.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For dialog 2 it copies the stored fields into
        // the view; for dialog 3 it starts the fetch for pendingItem, so every info request passes
        // through here.
        super.onPrepareDialog( id, dialog);

        if ( id == 2)
        {
            // Filled only while showingTrackInfo is set and the view exists.
            if ( ( showingTrackInfo) && ( trackInfoView != null))
            {
                TextView titleText = trackInfoView.findViewById( R.id.title_text);
                if ( titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText( ( ( trackInfoTitle != null) && ( trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString( R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
                View artistLine = trackInfoView.findViewById( R.id.artist_line);
                TextView artistText = trackInfoView.findViewById( R.id.artist_text);
                // Each section's heading, divider and text become visible together only when its
                // value is non-empty and are hidden otherwise; artist, album, year, status and
                // description all follow this rule.
                if ( ( trackInfoArtist != null) && ( trackInfoArtist.length() > 0))
                {
                    if ( artistHeading != null)
                    {
                        artistHeading.setVisibility( View.VISIBLE);
                    }
                    if ( artistLine != null)
                    {
                        artistLine.setVisibility( View.VISIBLE);
                    }
                    if ( artistText != null)
                    {
                        artistText.setText( trackInfoArtist);
                        artistText.setVisibility( View.VISIBLE);
                    }
                }
                else
                {
                    if ( artistHeading != null)
                    {
                        artistHeading.setVisibility( View.GONE);
                    }
                    if ( artistLine != null)
                    {
                        artistLine.setVisibility( View.GONE);
                    }
                    if ( artistText != null)
                    {
                        artistText.setVisibility( View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading);
                View albumLine = trackInfoView.findViewById( R.id.album_line);
                TextView albumText = trackInfoView.findViewById( R.id.album_text);
                if ( ( trackInfoAlbum != null) && ( trackInfoAlbum.length() > 0))
                {
                    if ( albumHeading != null)
                    {
                        albumHeading.setVisibility( View.VISIBLE);
                    }
                    if ( albumLine != null)
                    {
                        albumLine.setVisibility( View.VISIBLE);
                    }
                    if ( albumText != null)
                    {
                        albumText.setText( trackInfoAlbum);
                        albumText.setVisibility( View.VISIBLE);
                    }
                }
                else
                {
                    if ( albumHeading != null)
                    {
                        albumHeading.setVisibility( View.GONE);
                    }
                    if ( albumLine != null)
                    {
                        albumLine.setVisibility( View.GONE);
                    }
                    if ( albumText != null)
                    {
                        albumText.setVisibility( View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading);
                View yearLine = trackInfoView.findViewById( R.id.year_line);
                TextView yearText = trackInfoView.findViewById( R.id.year_text);
                if ( ( trackInfoYear != null) && ( trackInfoYear.length() > 0))
                {
                    if ( yearHeading != null)
                    {
                        yearHeading.setVisibility( View.VISIBLE);
                    }
                    if ( yearLine != null)
                    {
                        yearLine.setVisibility( View.VISIBLE);
                    }
                    if ( yearText != null)
                    {
                        yearText.setText( trackInfoYear);
                        yearText.setVisibility( View.VISIBLE);
                    }
                }
                else
                {
                    if ( yearHeading != null)
                    {
                        yearHeading.setVisibility( View.GONE);
                    }
                    if ( yearLine != null)
                    {
                        yearLine.setVisibility( View.GONE);
                    }
                    if ( yearText != null)
                    {
                        yearText.setVisibility( View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById( R.id.shoutcast_text);
                if ( ( trackInfoShoutcast != null) && ( trackInfoShoutcast.length() > 0))
                {
                    if ( shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility( View.VISIBLE);
                    }
                    if ( shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility( View.VISIBLE);
                    }
                    if ( shoutcastText != null)
                    {
                        shoutcastText.setText( trackInfoShoutcast);
                        shoutcastText.setVisibility( View.VISIBLE);
                    }
                }
                else
                {
                    if ( shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility( View.GONE);
                    }
                    if ( shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility( View.GONE);
                    }
                    if ( shoutcastText != null)
                    {
                        shoutcastText.setVisibility( View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById( R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById( R.id.description_text);
                if ( ( trackInfoDescription != null) && ( trackInfoDescription.length() > 0))
                {
                    if ( descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility( View.VISIBLE);
                    }
                    if ( descriptionLine != null)
                    {
                        descriptionLine.setVisibility( View.VISIBLE);
                    }
                    if ( descriptionText != null)
                    {
                        descriptionText.setText( trackInfoDescription);
                        descriptionText.setVisibility( View.VISIBLE);

                        // Restore the saved scroll position once the dialog is laid out
                        final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview);
                        if ( scrollView != null)
                        {
                            // The scroll restore is posted so it runs after the dialog is laid
                            // out, and only when a description is shown.
                            scrollView.post( new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility( View.GONE);
                    }
                    if ( descriptionLine != null)
                    {
                        descriptionLine.setVisibility( View.GONE);
                    }
                    if ( descriptionText != null)
                    {
                        descriptionText.setVisibility( View.GONE);
                    }
                }
            }
        }
        else if ( id == 3)
        {
            // Dialog 3 picks a fetch by item type: live streams get a status query, assets are
            // read from the asset file, and anything else is fetched by URI. Each path stores its
            // task in infoTask and returns.
            final AudioItem audioItem = this.pendingItem;
            if ( audioItem != null)
            {
                if ( audioItem.type.isLiveStream())
                {
                    // A stream whose last info request returned nothing (its URI equals
                    // lastBadStatusUri) shows empty info at once instead of querying again.
                    if ( canQueryStatus( audioItem.uri))
                    {
                        this.pendingItem = audioItem;
                        // A null result marks this URI as bad so later requests skip the query,
                        // and the dialog then shows the item with empty status.
                        ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo( ShoutcastInfo info) {
                                if ( info == null)
                                {
                                    lastBadStatusUri = audioItem.uri;
                                    info = ShoutcastInfo.empty();
                                }
                                showShoutcastInfo( audioItem, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask( shoutcastListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute( audioItem.uri);
                        return;
                    }

                    // Known-bad stream: empty info is shown without any query.
                    showShoutcastInfo( audioItem, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = audioItem;
                // Shared by the asset and URL tasks. It clears the fetch state, removes the
                // progress dialog and shows dialog 2 with the tags found; a missing title falls
                // back to the item's own title.
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo( String title, String album, String artist, String year) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog( 3);
                        trackInfoTitle = ( ( title != null) && ( title.length() > 0)) ? title : audioItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( 2);
                    }
                };

                // Asset tracks are opened with the playlist folder as a prefix. Folder "music" and
                // file "a.mp3" give "music/a.mp3"; an empty folder uses the file name alone. A
                // request restored before the playlist arrives takes the folder from the playlist id.
                if ( audioItem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask( metadataListener);
                    infoTask = assetTask;
                    try
                    {
                        String fileName = audioItem.uri;
                        String folder = ( playlist != null) ? playlist.folder : Playlist.folderOf( "Audio500395/playlist_0");
                        String assetPath = ( ( folder != null) && ( ! "".equals( folder)))
                                ? folder + "/" + fileName
                                : fileName;
                        // The task receives the asset's file descriptor from openFd.
                        assetTask.execute( getAssets().openFd( assetPath));
                        return;
                    }
                    catch ( IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if ( handler != null)
                        {
                            handler.post( new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog( 3);
                                    fillTrackInfo( audioItem, ShoutcastInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog( 2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset is fetched by its URI.
                UrlMetadataTask urlTask = new UrlMetadataTask( metadataListener);
                infoTask = urlTask;
                urlTask.execute( audioItem.uri);
                return;
            }

            // No pending item means nothing to fetch, so the progress dialog removal is posted
            // through the handler instead of happening while the dialog is being prepared.
            if ( handler != null)
            {
                handler.post( new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog( 3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu) {
        // Ticks the submenu entries matching the current shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode);
        if ( shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem( ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if ( checkedItem != null)
                {
                    checkedItem.setChecked( true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode);
        if ( repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default tick for repeat, used for any mode other than ONE_TRACK and
                // ALL_TRACKS.
                int checkedId = R.id.repeat_mode_off;
                switch ( repeatMode)
                {
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem( checkedId);
                if ( checkedItem != null)
                {
                    checkedItem.setChecked( true);
                }
            }
        }

        return super.onPrepareOptionsMenu( menu);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from setAsSoundWithPermission, and pendingTrackIndex holds the
        // track position. The pending values are cleared after every result, granted or not.
        switch ( requestCode)
        {
            case 1:
            {
                // An empty grantResults array, which the platform gives when the request was
                // interrupted, counts as denied.
                if ( ( grantResults.length > 0) && ( grantResults[ 0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ( ( grantResults.length > 0) && ( grantResults[ 0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ( ( grantResults.length > 0) && ( grantResults[ 0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every code, including codes passed to the base class.
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs only for expandable playlists. The manager's saved status decides: EXPANDED starts
        // a new expansion, SAVED reloads the file with a 24-hour max age, and any other status
        // does nothing.
        if ( playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus state = Audio500395_PlaylistManager.readStatus( this);
            if ( state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if ( state == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge( 24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {

        // Writes the state that onCreate reads back under the same keys.
        super.onSaveInstanceState( outState);

        // The pending info item is stored only while a fetch is running, which is what makes
        // onCreate restore it.
        if ( pendingItem != null)
        {
            outState.putParcelable( "GettingTrackInfo", pendingItem);
        }
        outState.putString( "LastBad7Html", lastBadStatusUri);

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read from the live view only while the dialog is
        // showing; otherwise no scroll key is written and onCreate reads 0.
        if ( ( showingTrackInfo) && ( trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview);
            if ( scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle);
        outState.putString( "TrackInfoAlbum", trackInfoAlbum);
        outState.putString( "TrackInfoArtist", trackInfoArtist);
        outState.putString( "TrackInfoYear", trackInfoYear);
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString( "TrackInfoDescription", trackInfoDescription);

        outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean( "NeedRefreshAction", needRefresh);
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable);

        outState.putString( "StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is read again on every start, so a change made elsewhere applies when
        // the screen returns.
        playerType = PodcastPreferences.getPlaybackMode( this);

        // serviceBinding prevents a second bindService while one is still pending, as cacheBinding
        // does for the cache. The flags are cleared in onStop after unbinding.
        if ( ! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;

            // START with PLAYER_TYPE 0 is used only for binding; BIND_AUTO_CREATE creates the
            // service if needed, and onServiceConnected finishes the setup.
            Intent startServiceIntent = new Intent( "com.dranelix.LaguRhomaIramaOffline.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra( "com.dranelix.LaguRhomaIramaOffline.extra.PLAYER_TYPE", 0);
            bindService( startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if ( ( ! cacheBound) && ( ! cacheBinding))
        {
            cacheBinding = true;
            // The cache service is bound with a plain intent; cacheConnection selects its cache
            // file and starts the sync.
            bindService( new Intent( this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if none exists, and registered with
        // LocalBroadcastManager, so it hears only broadcasts sent within this app's process.
        if ( audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.dranelix.LaguRhomaIramaOffline.broadcast.STATE_CHANGED");
            filter.addAction( "com.dranelix.LaguRhomaIramaOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction( "com.dranelix.LaguRhomaIramaOffline.broadcast.POSITION_CHANGED");
            filter.addAction( "com.dranelix.LaguRhomaIramaOffline.broadcast.TRACK_CHANGED");
            filter.addAction( "com.dranelix.LaguRhomaIramaOffline.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver( audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction( "com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver( setRingtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver( playlistManagerReceiver, filter);
            }
        }

        // Refreshes from whatever service instance is already known; the connection callback
        // refreshes again once the binding completes.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
        // cancels the sync, unbinds both services, unregisters the three receivers and stops the
        // spinner.
        super.onStop();

        if ( ( playlistExpandable)
                && ( ! Audio500395_PlaylistManager.isSavingOrExpanding( this)))
        {
            savePlaylist();
        }

        if ( cacheSyncTask != null)
        {
            cacheSyncTask.cancel( true);
            cacheSyncTask = null;
        }

        // Unbinding also when only a bind is pending drops that request, and clearing both flags
        // lets the next onStart bind again.
        if ( ( serviceBound) || ( serviceBinding))
        {
            unbindService( serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ( ( cacheBound) || ( cacheBinding))
        {
            unbindService( cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if ( audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the restart.
        titleView = null;

        seekBar = null;

        stopMenuRefresh();
    }

    @Override
    protected void onToolbarSwatchReady( int colour, int colourPrimary) {
        // colour -1 means no swatch colour; otherwise it becomes the controls background.
        // colourPrimary is passed on, and -1 there makes applyThemeColors derive colours from the
        // theme.
        if ( colour != -1)
        {
            toolbarColor = colour;

            LinearLayout musicControls = findViewById( R.id.music_controls);
            if ( musicControls != null)
            {
                musicControls.setBackgroundColor( toolbarColor);
            }
        }

        applyThemeColors( colourPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView()
    {
        // audio_main must hold the recycler view, which onCreate uses without a null check.
        setContentView( R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's success and error actions; neither branch does any work.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.RINGTONE_SET".equals( action))
            {
            }
            else if ( "com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.ERROR".equals( action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both install the manager's
     * current playlist, NOT_LOADED starts an expansion, and ERROR stops the spinner when the
     * status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action))
            {
                // Computed before the playlist field is replaced: the service takes the new list
                // when it has none or its list matches the old local one.
                boolean serviceTakesList = ( audioService != null)
                        && ( ( audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist( playlist));

                // Modes are read before the swap as well, so the saved or previous values replace
                // whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio500395_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced with the new list, the list is shown and the icons
                    // redrawn, and only then is it saved back, since savePlaylist reads the
                    // playlist field.
                    syncServicePlaylist( playlist);

                    refreshAdapter();
                    updateModeIcons();

                    savePlaylist();

                    if ( serviceTakesList)
                    {
                        audioService.setPlaylist( playlist);
                        audioService.errorCount = 0;
                    }

                    // After a load the controls are refreshed, and a paused player on this list
                    // starts blinking again.
                    refreshPlaybackState();

                    if ( ( audioService != null)
                            && isPlayingCurrentPlaylist()
                            && ( audioService.getState() == AudioService.State.Paused))
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action))
            {
                // A failed load falls back to building the list from the resources.
                expandPlaylist();
            }
            else if ( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action))
            {
                boolean serviceTakesList = ( audioService != null)
                        && ( ( audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist( playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio500395_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist);

                    refreshAdapter();
                    updateModeIcons();

                    if ( serviceTakesList)
                    {
                        audioService.setPlaylist( playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops after an expansion whether or not a playlist was available.
                stopMenuRefresh();
            }
            else if ( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action))
            {
            }
            else if ( "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.ERROR".equals( action))
            {
                String statusString = intent.getStringExtra( "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.STATUS");
                if ( statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString);
                    switch ( status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopMenuRefresh();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is on another playlist, or while no service
            // or playlist is present.
            if ( ! isPlayingCurrentPlaylist())
            {
                return;
            }

            if ( "com.dranelix.LaguRhomaIramaOffline.broadcast.STATE_CHANGED".equals( action))
            {
                String stateString = intent.getStringExtra( "com.dranelix.LaguRhomaIramaOffline.extra.STATE");

                // Per state: Preparing shows the now-playing text and the pause button and zeroes
                // the time; Stopped zeroes the seek bar and time, shows play and blanks a real
                // title; Playing does a full refresh; Paused shows play and starts the blink.
                switch ( AudioService.State.valueOf( stateString))
                {
                    case Preparing:
                    {
                        if ( audioService != null)
                        {
                            setTrackTitle( audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons( true);

                        stopTimeBlink();

                        if ( seekBar != null)
                        {
                            seekBar.setProgress( 0);
                        }
                        setCurrentTimeText( "0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar is looked up again if onStop had dropped it.
                        if ( seekBar == null)
                        {
                            seekBar = findViewById( R.id.seekbar);
                        }
                        if ( seekBar != null)
                        {
                            seekBar.setProgress( 0);
                        }

                        setCurrentTimeText( "0:00");

                        updatePlayPauseButtons( false);

                        stopTimeBlink();

                        // The title is blanked only when it shows something other than no_track,
                        // so the no_track text stays.
                        if ( ( statusText != null)
                                && ( ! statusText.equals( getString( R.string.no_track))))
                        {
                            setTrackTitle( "");
                        }
                        break;
                    }

                    case Playing:
                    {
                        refreshPlaybackState();

                        updatePlayPauseButtons( true);

                        stopTimeBlink();

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons( false);

                        startTimeBlink();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // The list is redrawn after every state change so the row markers follow the
                // player.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if ( recyclerViewAdapter != null)
                {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
            else if ( "com.dranelix.LaguRhomaIramaOffline.broadcast.POSITION_CHANGED".equals( action))
            {
                if ( seekBar != null)
                {
                    // The position extra defaults to 0 and goes into the seek bar as is, with the
                    // time text formatted by TimeFormat.
                    int seekPosition = intent.getIntExtra( "com.dranelix.LaguRhomaIramaOffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress( seekPosition);

                    String seekPositionString = TimeFormat.format( seekPosition);
                    setCurrentTimeText( seekPositionString);
                }
            }
            else if ( "com.dranelix.LaguRhomaIramaOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action))
            {
                String newText = intent.getStringExtra( "com.dranelix.LaguRhomaIramaOffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text turns into an empty title when the
                // player is stopped and a real title is showing, matching the Stopped handling.
                if ( ( newText == null)
                        || ( newText.length() == 0))
                {
                    newText = getString( R.string.no_track);
                }
                else if ( ( audioService != null)
                        && ( audioService.getState() == AudioService.State.Stopped)
                        && ( statusText != null)
                        && ( ! statusText.equals( getString( R.string.no_track))))
                {
                    newText = "";
                }
                setTrackTitle( newText);
            }
            else if ( "com.dranelix.LaguRhomaIramaOffline.broadcast.TRACK_CHANGED".equals( action))
            {
            }
            else if ( "com.dranelix.LaguRhomaIramaOffline.broadcast.ERROR".equals( action))
            {
                // Error messages are shown in place of the title; a missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra( "com.dranelix.LaguRhomaIramaOffline.extra.ERROR_MESSAGE");
                if ( errorMessage != null)
                {
                    setTrackTitle( errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player. The
     * loop checks isCancelled on every item so onStop can end it early, and it returns whether any
     * record changed so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {

        Audio500395 activity;

        @Override
        protected final Boolean doInBackground( Void... params) {
            boolean cacheChanged = false;

            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if ( ( activity.playlist == null)
                    || ( activity.audioCacheService == null))
            {
                return cacheChanged;
            }

            String storageState = Environment.getExternalStorageState();
            // Read-only storage counts as available because only file existence is checked. When
            // storage is neither mounted nor read-only, every file counts as missing.
            boolean isExternalStorageAvailable = ( Environment.MEDIA_MOUNTED.equals( storageState))
                    || ( Environment.MEDIA_MOUNTED_READ_ONLY.equals( storageState));
            // online decides whether queued downloads are requested again.
            boolean online = NetworkUtils.isOnline();
            if ( activity.audioService != null)
            {
                Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist( audioServicePlaylist);
                // When the service is on another playlist, AudioItem.empty() is compared instead;
                // since the player marks below also need playingCurrentPlaylist, no row is marked
                // as playing then.
                AudioItem playingOrPausedItem = ( playingCurrentPlaylist)
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                int numTracks = activity.playlist.size();

                for ( int index = 0; ( index < numTracks) && ( ! isCancelled()); index++)
                {
                    AudioItem audioItem = activity.playlist.getItem( index);

                    if ( audioItem == null)
                    {
                        continue;
                    }
                    String cacheUri = audioItem.uri;

                    boolean matchesServiceItem;
                    // A row matches the service's item when their file names from
                    // AudioItem.getFileName are equal ignoring case; a missing URI on either side
                    // means no match.
                    if ( ( playingOrPausedItem == null)
                            || ( audioItem.uri == null)
                            || ( playingOrPausedItem.uri == null))
                    {
                        matchesServiceItem = false;
                    }
                    else
                    {
                        String targetPathName = AudioItem.getFileName( audioItem.uri);
                        String playingPathName = AudioItem.getFileName( playingOrPausedItem.uri);
                        matchesServiceItem = targetPathName.equalsIgnoreCase( playingPathName);
                    }

                    if ( activity.audioCacheService.hasItem( cacheUri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem( cacheUri);

                        // A record marked cached loses the mark when its file is gone.
                        if ( cacheItem.cached)
                        {
                            boolean onDisk = false;
                            if ( isExternalStorageAvailable)
                            {
                                if ( ( activity.audioCacheService != null)
                                        && ( cacheItem.fileName != null)
                                        && ( cacheItem.fileName.length() > 0))
                                {
                                    onDisk = new File( activity.audioCacheService.getItemPath( cacheItem.fileName)).exists();
                                }
                            }

                            if ( ! onDisk)
                            {
                                activity.audioCacheService.setItemFlag( cacheUri, false);
                                cacheChanged = true;
                            }
                        }
                        else if ( cacheItem.status == CacheItem.Status.DOWNLOADED)
                        {
                            boolean onDisk = false;
                            if ( isExternalStorageAvailable)
                            {
                                if ( ( activity.audioCacheService != null)
                                        && ( cacheItem.fileName != null)
                                        && ( cacheItem.fileName.length() > 0))
                                {
                                    onDisk = new File( activity.audioCacheService.getItemPath( cacheItem.fileName)).exists();
                                }
                            }

                            if ( onDisk)
                            {
                                activity.audioCacheService.setItemFlag( cacheUri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus( cacheUri, CacheItem.Status.NONE);
                            }
                            cacheChanged = true;
                        }

                        CacheItem.Status status = cacheItem.status;
                        // Queued items are requested again when online, if still downloadable and
                        // not live. PLAYING or STREAMING records for rows the service is not on
                        // become STOPPED, which clears old playing marks.
                        if ( ( online)
                                && ( status == CacheItem.Status.QUEUED))
                        {
                            if ( ( audioItem.isDownloadable())
                                    && ( ! audioItem.type.isLiveStream()))
                            {
                                activity.audioCacheService.downloadAudio( audioItem.uri);
                            }
                        }
                        else if ( ( ( status == CacheItem.Status.PLAYING)
                                || ( status == CacheItem.Status.STREAMING))
                                && ( ( ! playingCurrentPlaylist) || ( ! matchesServiceItem)))
                        {
                            activity.audioCacheService.setItemStatus( cacheUri, CacheItem.Status.STOPPED);
                            cacheChanged = true;
                        }
                    }

                    // The row the service is on is marked STREAMING or PLAYING while it plays, or
                    // PAUSED while paused; other player states leave the record as it is.
                    if ( ( playingCurrentPlaylist)
                            && ( matchesServiceItem))
                    {
                        if ( activity.audioService.isPlaying())
                        {
                            activity.audioCacheService.setItemStatus( cacheUri, activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                            cacheChanged = true;
                        }
                        else if ( activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setItemStatus( cacheUri, CacheItem.Status.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
            }
            else
            {
                // Without a service only the disk checks run, and player marks are left untouched.
                int numTracks = activity.playlist.size();

                for ( int index = 0; ( index < numTracks) && ( ! isCancelled()); index++)
                {
                    AudioItem audioItem = activity.playlist.getItem( index);

                    if ( audioItem == null)
                    {
                        continue;
                    }
                    String cacheUri = audioItem.uri;

                    if ( activity.audioCacheService.hasItem( cacheUri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem( cacheUri);

                        if ( cacheItem.cached)
                        {
                            boolean onDisk = false;
                            if ( isExternalStorageAvailable)
                            {
                                if ( ( activity.audioCacheService != null)
                                        && ( cacheItem.fileName != null)
                                        && ( cacheItem.fileName.length() > 0))
                                {
                                    onDisk = new File( activity.audioCacheService.getItemPath( cacheItem.fileName)).exists();
                                }
                            }

                            if ( ! onDisk)
                            {
                                activity.audioCacheService.setItemFlag( cacheUri, false);
                                cacheChanged = true;
                            }
                        }
                        else if ( cacheItem.status == CacheItem.Status.DOWNLOADED)
                        {
                            boolean onDisk = false;
                            if ( isExternalStorageAvailable)
                            {
                                if ( ( activity.audioCacheService != null)
                                        && ( cacheItem.fileName != null)
                                        && ( cacheItem.fileName.length() > 0))
                                {
                                    onDisk = new File( activity.audioCacheService.getItemPath( cacheItem.fileName)).exists();
                                }
                            }

                            if ( onDisk)
                            {
                                activity.audioCacheService.setItemFlag( cacheUri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus( cacheUri, CacheItem.Status.NONE);
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Boolean cacheChanged) {
            // Redraws the list only for an uncancelled run that changed something, and only while
            // the list view exists.
            if ( ( isCancelled())
                    || ( ! cacheChanged)
                    || ( activity.recyclerView == null))
            {
                return;
            }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if ( adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
