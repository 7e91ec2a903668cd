package com.dranelix.LaguRhomaIramaOffline.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part of running the app, which Robolectric leaves out. The host
 * - creates each service the app starts or binds, hands it every start intent (an IntentService's
 *   worker then runs onHandleIntent) and connects bindService to the service's own onBind binder;
 * - destroys a service that stops itself, or that was only bound once its last client unbinds;
 * - runs AsyncTasks on background threads, and runs the main looper until the app is idle;
 * - stands in for the media decoder: ShadowMediaPlayer and ShadowMediaMetadataRetriever learn each
 *   source's length and tags from the file itself (assets, downloaded files and the run's web
 *   files, all WAVE);
 * - is the device: external storage is mounted, and the system dialogs are answered through
 *   its methods, as a user would answer them.
 * Nothing here supplies what the app should hold.
 */
public final class AppHost {

    private static AppHost current;

    private static final class Running {
        final ComponentName component;
        final ServiceController<? extends Service> controller;
        final Set<ServiceConnection> connections = new HashSet<>();
        boolean started;
        int lastStartId;

        Running(ComponentName component, ServiceController<? extends Service> controller) {
            this.component = component;
            this.controller = controller;
        }
    }

    final Application app;
    private final Map<ComponentName, Running> running = new ConcurrentHashMap<>();
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    /**
     * Start offset of each asset in the app's resource package, to the asset's path.
     */
    private final Map<Long, String> assetOffsets = new HashMap<>();
    private WebServer webServer;
    private long workerPatienceMillis = 30_000;

    private AppHost(Application app) {
        this.app = app;
    }

    static AppHost current() {
        return current;
    }

    /**
     * Takes over the services and the device for the current Robolectric application.
     */
    public static AppHost start() {
        current = new AppHost(RuntimeEnvironment.getApplication());
        resetProcessState();
        current.install();
        return current;
    }

    private void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            pendingTasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    command.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // Asset descriptors all point into the resource package, so an asset is known by its offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "apk@" + offset);
        indexAssets("");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Wav wav = Wav.parse(bytesOf(keyOf(source)));
            // A source with no length, such as a live stream, plays on until stopped. The shadow
            // player completes a source of length -1 at once, so it is given the longest instead.
            return new ShadowMediaPlayer.MediaInfo(wav != null ? wav.durationMillis : Integer.MAX_VALUE, 0);
        });
    }

    private void indexAssets(String folder) {
        try {
            for (String name : app.getAssets().list(folder)) {
                String path = folder.isEmpty() ? name : folder + "/" + name;
                if (name.endsWith(".wav")) {
                    try (AssetFileDescriptor descriptor = app.getAssets().openFd(path)) {
                        assetOffsets.put(descriptor.getStartOffset(), path);
                        addTags("apk@" + descriptor.getStartOffset());
                    }
                } else if (folder.isEmpty()) {
                    indexAssets(path);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("unreadable assets", e);
        }
    }

    private void addTags(String key) {
        Wav wav = Wav.parse(bytesOf(key));
        if (wav == null) {
            return;
        }
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = {"INAM", "IART", "IPRD", "ICRD"};
        for (int index = 0; index < keys.length; index++) {
            String value = wav.tags.get(tags[index]);
            if (value != null) {
                ShadowMediaMetadataRetriever.addMetadata(key, keys[index], value);
            }
        }
    }

    private static String keyOf(DataSource source) {
        return ReflectionHelpers.getField(source, "dataSource");
    }

    /**
     * The bytes behind a media source: an asset, a file, or a file of the run's web server.
     */
    private byte[] bytesOf(String key) {
        try {
            if (key.startsWith("apk@")) {
                String path = assetOffsets.get(Long.parseLong(key.substring(4)));
                return path == null ? null : readAll(app.getAssets().open(path));
            }
            if (key.startsWith("/")) {
                File file = new File(key);
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            }
            return webServer != null ? webServer.bytesAt(key) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    /**
     * The run's web server; its WAVE files get tags for the metadata retriever as they are put.
     */
    public WebServer webServer() throws IOException {
        if (webServer == null) {
            webServer = new WebServer();
        }
        return webServer;
    }

    public String serve(String path, byte[] wave, boolean slow) throws IOException {
        String url = webServer().put(path, 200, "audio/wav", wave, slow);
        addTags(url);
        return url;
    }

    /**
     * Makes the stand-in decoder fail while playing an asset, at the given time into it.
     */
    public void failAsset(String path, int atMillis) throws IOException {
        try (AssetFileDescriptor descriptor = app.getAssets().openFd(path)) {
            String key = "apk@" + descriptor.getStartOffset();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Wav.parse(bytesOf(key)).durationMillis, 0);
            info.scheduleErrorAtOffset(atMillis, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), info);
        }
    }

    /**
     * Serves a generated tone with these tags under path.
     */
    public String serveTone(String path, int seconds, String title, boolean slow) throws IOException {
        return serve(path, Wav.tone(seconds, 392, title, "Night Ensemble", "Web Sessions", "1982"), slow);
    }

    /**
     * Writes the saved playlist file the app loads at launch: the shipped asset tracks followed
     * by the given extra tracks, each {uri, title, description, type}.
     */
    public void writeSavedPlaylist(String[]... extraTracks) throws Exception {
        org.json.JSONArray items = new org.json.JSONArray();
        String[] files = app.getResources().getStringArray(com.dranelix.LaguRhomaIramaOffline.R.array.Audio500395_track_files);
        String[] titles = app.getResources().getStringArray(com.dranelix.LaguRhomaIramaOffline.R.array.Audio500395_track_titles);
        for (int index = 0; index < files.length; index++) {
            items.put(new org.json.JSONObject().put("uri", files[index]).put("title", titles[index]).put("type", "asset"));
        }
        for (String[] track : extraTracks) {
            items.put(new org.json.JSONObject().put("uri", track[0]).put("title", track[1]).put("description", track[2]).put("type", track[3]));
        }
        org.json.JSONObject playlist = new org.json.JSONObject()
                .put("timestamp", System.currentTimeMillis())
                .put("id", "Audio500395/playlist_0")
                .put("ownerClassName", "com.dranelix.LaguRhomaIramaOffline.Audio500395")
                .put("items", items);
        Files.write(new File(app.getFilesDir(), "Audio500395_playlist.json").toPath(), playlist.toString().getBytes("UTF-8"));
    }

    // ---- services -------------------------------------------------------------------------

    private Running obtain(Intent intent) {
        ComponentName component = intent.getComponent();
        Running service = running.get(component);
        if (service == null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
                service = new Running(component, Robolectric.buildService(serviceClass, intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no service " + component, e);
            }
            running.put(component, service);
        }
        return service;
    }

    private void startCommand(Intent intent) {
        Running service = obtain(intent);
        service.started = true;
        service.lastStartId++;
        // a stopSelf for an earlier start no longer applies
        ShadowService shadow = shadowOf(service.controller.get());
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
        service.controller.withIntent(intent).startCommand(0, service.lastStartId);
    }

    /**
     * Android stops a service on stopSelf(), and on stopSelf(startId) for its latest start.
     */
    private static boolean stoppedItself(Running service) {
        ShadowService shadow = shadowOf(service.controller.get());
        int startId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
        return shadow.isStoppedBySelf() && (startId == 0 || startId == service.lastStartId);
    }

    boolean bind(Intent intent, ServiceConnection connection) {
        Running service = obtain(intent);
        service.connections.add(connection);
        IBinder binder = service.controller.get().onBind(intent);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (service.connections.contains(connection)) {
                connection.onServiceConnected(service.component, binder);
            }
        });
        return true;
    }

    void unbind(ServiceConnection connection) {
        for (Running service : running.values()) {
            if (service.connections.remove(connection)) {
                if (service.connections.isEmpty()) {
                    service.controller.get().onUnbind(service.controller.getIntent());
                    if (!service.started) {
                        destroy(service);
                    }
                }
                return;
            }
        }
    }

    private void destroy(Running service) {
        running.remove(service.component);
        service.controller.destroy();
    }

    /**
     * The running instance of a service class, or null.
     */
    public <T extends Service> T service(Class<T> serviceClass) {
        Running service = running.get(new ComponentName(app, serviceClass));
        return service != null ? serviceClass.cast(service.controller.get()) : null;
    }

    private boolean workersIdle() {
        for (Running service : running.values()) {
            if (service.controller.get() instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service.controller.get(), "mServiceLooper");
                CountDownLatch done = new CountDownLatch(1);
                if (new Handler(looper).post(done::countDown)) {
                    try {
                        if (!done.await(20, TimeUnit.MILLISECONDS)) {
                            return false;
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * How long settle() waits for busy workers and background tasks. Past it, settle() returns
     * and leaves them running, as a user who does not wait for a slow download would; at the
     * default of 30 s it fails instead.
     */
    public void setWorkerPatience(long millis) {
        workerPatienceMillis = millis;
    }

    /**
     * Runs the app until nothing is left to do now: started services handed their intents,
     * workers and background tasks finished, the main looper idle. Delayed main-thread work
     * waits for advance().
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 30_000;
        long patience = System.currentTimeMillis() + workerPatienceMillis;
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        while (true) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not settle within 30 s");
            }
            mainLooper.idle();
            boolean acted = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                startCommand(intent);
                acted = true;
            }
            for (Running service : new ArrayList<>(running.values())) {
                if (service.connections.isEmpty() && stoppedItself(service)) {
                    destroy(service);
                    acted = true;
                }
            }
            if (acted) {
                continue;
            }
            if (pendingTasks.get() > 0 || !workersIdle()) {
                if (System.currentTimeMillis() > patience && workerPatienceMillis < 30_000) {
                    return;
                }
                sleep(5);
                continue;
            }
            mainLooper.idle();
            if (shadowOf(app).peekNextStartedService() == null && mainLooper.isIdle() && pendingTasks.get() == 0) {
                return;
            }
        }
    }

    /**
     * Lets time pass on the main thread (playback, timers), then settles.
     */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Settles until the condition holds, for work that runs on its own time (downloads).
     */
    public void settleUntil(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the condition did not hold within 30 s");
            }
            sleep(20);
            settle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the app's process as Android would: its services are destroyed and its in-memory
     * state is gone; its files and preferences stay.
     */
    public void killProcess() {
        settle();
        for (Running service : new ArrayList<>(running.values())) {
            destroy(service);
        }
        settle();
        resetProcessState();
    }

    /**
     * A new process starts without the last one's in-memory state: the app's process-wide
     * registries and the local broadcast manager, whose receivers belonged to the old process.
     */
    private static void resetProcessState() {
        String appPackage = "com.dranelix.LaguRhomaIramaOffline.";
        try {
            ReflectionHelpers.setStaticField(Class.forName(appPackage + "AudioCacheService"), "audioCacheMaps", null);
            ReflectionHelpers.setStaticField(Class.forName(appPackage + "Audio500395_PlaylistManager"), "currentPlaylist", null);
            ReflectionHelpers.setStaticField(Class.forName(appPackage + "AudioService"), "runningService", null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    // ---- the user and the system UI -------------------------------------------------------

    /**
     * Opens the app from its launcher entry, as tapping its icon does.
     */
    public ActivityController<? extends Activity> launch() {
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> activityClass = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launchIntent).setup().visible();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no launcher activity", e);
        }
    }

    public void tap(View view) {
        view.performClick();
        settle();
    }

    /**
     * The list's row views, in list order.
     */
    public List<View> rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(com.dranelix.LaguRhomaIramaOffline.R.id.recycler);
        List<View> rows = new ArrayList<>();
        for (int position = 0; position < recycler.getAdapter().getItemCount(); position++) {
            rows.add(row(activity, position));
        }
        return rows;
    }

    /**
     * The row view that shows the track at position, scrolled into view.
     */
    public View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(com.dranelix.LaguRhomaIramaOffline.R.id.recycler);
        View row = recycler.getLayoutManager().findViewByPosition(position);
        if (row == null) {
            recycler.scrollToPosition(position);
            settle();
            row = recycler.getLayoutManager().findViewByPosition(position);
        }
        return row;
    }

    /**
     * Long-presses a row and returns the titles its context menu offers; the menu stays open.
     */
    public List<String> openContextMenu(View row) {
        row.performLongClick();
        settle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < list.getAdapter().getCount(); index++) {
            titles.add(String.valueOf(list.getAdapter().getItem(index)));
        }
        return titles;
    }

    /**
     * Long-presses a row and picks the context menu entry with that title.
     */
    public void chooseFromContextMenu(View row, String title) {
        int index = openContextMenu(row).indexOf(title);
        if (index < 0) {
            throw new AssertionError("no context menu entry \"" + title + "\"");
        }
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(index);
        settle();
    }

    /**
     * Picks an options menu entry, from the toolbar or its overflow.
     */
    public void chooseOption(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(com.dranelix.LaguRhomaIramaOffline.R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /**
     * Presses a button of the latest dialog (DialogInterface.BUTTON_POSITIVE and so on).
     */
    public void answerDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        settle();
    }

    /**
     * The system's "modify system settings" screen: the user allows it or not and comes back.
     */
    public void answerWriteSettings(Activity activity, boolean allow) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        settle();
    }

    /**
     * The system's permission dialog for the app's last request: the user grants it or not.
     */
    public void answerPermissionRequest(Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int index = 0; index < results.length; index++) {
            results[index] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /**
     * A write-settings state for a new install: not yet allowed.
     */
    public void denyWriteSettings() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /**
     * Collects the local broadcasts with these actions, in the order they are sent.
     */
    public List<Intent> recordBroadcasts(String... actions) {
        List<Intent> seen = new ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /**
     * The last part of each broadcast's action, such as PLAYLIST_LOADED.
     */
    public static List<String> names(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    // ---- what the screen shows ----------------------------------------------------------

    public static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /**
     * The screen as text: toolbar title, one line per row, and the player's title and times.
     */
    public String describe(Activity activity) {
        StringBuilder screen = new StringBuilder();
        Toolbar toolbar = activity.findViewById(com.dranelix.LaguRhomaIramaOffline.R.id.toolbar);
        screen.append("[").append(toolbar.getTitle()).append("]\n");
        for (View row : rows(activity)) {
            screen.append(row.isActivated() ? " > " : "   ").append(texts(row)).append('\n');
        }
        screen.append("Now playing: ").append(text(activity, com.dranelix.LaguRhomaIramaOffline.R.id.track_title))
                .append("  ").append(text(activity, com.dranelix.LaguRhomaIramaOffline.R.id.time_current))
                .append(" / ").append(text(activity, com.dranelix.LaguRhomaIramaOffline.R.id.time_total))
                .append("  [").append(visible(activity, com.dranelix.LaguRhomaIramaOffline.R.id.play) ? "play" : "pause").append("]\n");
        return screen.toString();
    }

    private static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View child = ((ViewGroup) view).getChildAt(index);
                if (child.getVisibility() == View.VISIBLE) {
                    parts.add(texts(child));
                }
            }
        }
        return String.join(" - ", parts);
    }

    /**
     * Draws the window into a PNG file (needs Robolectric's native graphics mode).
     */
    public void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The app's private files folder, where its saved playlist and cache files live.
     */
    public File filesDir() {
        return app.getFilesDir();
    }

    public Application app() {
        return app;
    }
}
