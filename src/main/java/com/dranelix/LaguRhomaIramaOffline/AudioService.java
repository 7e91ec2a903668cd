package com.dranelix.LaguRhomaIramaOffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: asset tracks from the app's assets, web
 * tracks from the audio cache when they are downloaded and from their URL otherwise. Clients bind
 * it for its state and start it with the play, pause, stop, previous and next actions; it reports
 * back with local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * The running service, so the playlist manager can hand it the playlists it loads. Set and
     * cleared on the main thread.
     */
    private static AudioService runningService;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean prepared;
    private boolean streaming;
    /**
     * Set while the service moves through the list by itself; an error then skips to the next
     * track instead of stopping.
     */
    private boolean continuePlaying;
    private int playerType;
    /**
     * Player errors since the last track that played.
     */
    public int errorCount;
    /**
     * A PLAY request for a playlist this service does not hold waits here until the playlist
     * manager has loaded it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /**
     * Called by the playlist manager's worker; the running service takes the playlist on the main
     * thread.
     */
    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.adoptPlaylist(loadedPlaylist);
                }
            }
        });
    }

    static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        onPlaylistLoaded(expandedPlaylist);
    }

    /**
     * Plays the waiting track once its playlist arrives. Otherwise a non-empty playlist that is the
     * same list as the one held replaces it, keeping the current track.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null || newPlaylist.size() == 0) {
            return;
        }
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(newPlaylist);
            play(index);
        } else if (playlist != null && playlist != newPlaylist && playlist.isSamePlaylist(newPlaylist)) {
            int index = newPlaylist.items.indexOf(currentItem);
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
            setPlaylist(newPlaylist);
        }
    }

    public String getPlayAction() {
        return "com.dranelix.LaguRhomaIramaOffline.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.dranelix.LaguRhomaIramaOffline.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.dranelix.LaguRhomaIramaOffline.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.dranelix.LaguRhomaIramaOffline.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.dranelix.LaguRhomaIramaOffline.audio.action.NEXT";
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a track is loaded and can report its position: playing or paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current track plays from its URL rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The playback position in milliseconds, or -1 when no track is loaded.
     */
    public int getPosition() {
        return (prepared && player != null) ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 when it is not known.
     */
    public int getDuration() {
        int duration = (prepared && player != null) ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int millis) {
        if (prepared && player != null) {
            player.seekTo(millis);
            Intent intent = new Intent("com.dranelix.LaguRhomaIramaOffline.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setContinuePlaying(boolean continuePlaying) {
        this.continuePlaying = continuePlaying;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        playerType = intent.getIntExtra("com.dranelix.LaguRhomaIramaOffline.extra.PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1) {
                    play(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX picks the track; an invalid one means the current track, or the first in play
     * order. PLAY on the paused current track resumes it. A request that names a playlist this
     * service does not hold sends its PLAYLIST_LOAD_INTENT and waits for onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra("com.dranelix.LaguRhomaIramaOffline.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra("com.dranelix.LaguRhomaIramaOffline.extra.PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex())
                    ? playlist.getCurrentIndex()
                    : playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        if (state == State.Paused && playlist.isCurrentIndex(index) && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        play(index);
    }

    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : AudioItem.getFileName(item.uri));
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                streaming = false;
                try (AssetFileDescriptor descriptor = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri))) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                String cachedPath = getCachedPath(item.uri);
                streaming = (cachedPath == null);
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            setState(State.Preparing);
            broadcast(new Intent("com.dranelix.LaguRhomaIramaOffline.broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The downloaded file of a web track in the shared audio cache, or null when it has none.
     */
    static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        errorCount = 0;
        player.start();
        setState(State.Playing);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, and stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED) : -1;
        if (index == -1) {
            stop();
        } else {
            continuePlaying = true;
            play(index);
        }
    }

    /**
     * Counts and reports the error. While playing through the list the next track is tried, until
     * every track has failed in a row; otherwise playback stops.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        errorCount++;
        int index = -1;
        if (continuePlaying && playlist != null && errorCount < playlist.size()) {
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        // stopped first, so the error is what the screen shows last
        if (index == -1) {
            stop();
        }
        Intent intent = new Intent("com.dranelix.LaguRhomaIramaOffline.broadcast.ERROR");
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText));
        broadcast(intent);
        if (index != -1) {
            play(index);
        }
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.dranelix.LaguRhomaIramaOffline.broadcast.STATE_CHANGED");
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.STATE", newState.name());
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.dranelix.LaguRhomaIramaOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    /**
     * Sends a local broadcast in the default category, which the screen listens to.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
