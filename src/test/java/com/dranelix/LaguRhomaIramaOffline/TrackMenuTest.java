/*
 * Tests the track context menu of the Audio500395 screen under Robolectric: the track info dialog,
 * setting a track as ringtone, notification or alarm sound, and sharing. Each test drives the
 * screen through AppHost, which launches the activity, picks menu entries, answers dialogs and
 * permission prompts and serves files over HTTP. Tracks added through open come after the three
 * rows 0 to 2 the screen already lists, so they are reached as row 3. Track info is read from
 * asset tags, from a served web file or from a stream server's /7.html status line, and the result
 * is read back from the views of the latest dialog.
 */
package com.dranelix.LaguRhomaIramaOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.dranelix.LaguRhomaIramaOffline.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * The track context menu: track info, setting sounds, and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = AppHost.start();

    /**
     * Each extra track is given as location, title, description and type name; without extra
     * tracks the screen opens on only what the host already provides.
     */
    private Activity open(String[]... extraTracks) throws Exception {
        if (extraTracks.length > 0) {
            host.writeSavedPlaylist(extraTracks);
        }
        return host.launch().get();
    }

    /**
     * Returns null when the view is hidden, so assertNull checks that the dialog leaves that field
     * out.
     */
    private static String info(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Grants both the write-settings app op and storage permission in advance, so the sound
     * actions reach their own checks without any prompts.
     */
    private void allowSettingSounds() {
        shadowOf(host.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void trackInfoOfAnAssetTrackReadsItsTags() throws Exception {
        Activity screen = open();
        host.chooseFromContextMenu(host.row(screen, 0), "Track info");

        assertEquals("Opening Tone", info(R.id.title_text));
        assertEquals("Studio Ensemble", info(R.id.artist_text));
        assertEquals("Offline Collection", info(R.id.album_text));
        assertEquals("1975", info(R.id.year_text));
        assertEquals("A short A4 tone to open the collection.", info(R.id.description_text));
        // A track that is not a live stream gets no server status section.
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoAskedForBeforeARotationShowsOnTheNewScreen() throws Exception {
        ActivityController<? extends Activity> screen = host.launch();
        // Background tasks are held, so the request is still pending when the screen rotates.
        List<Runnable> heldTasks = new ArrayList<>();
        // Background tasks are collected instead of run, so the info request finishes only after
        // the activity has been recreated.
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
        host.chooseFromContextMenu(host.row(screen.get(), 0), "Track info");

        screen.recreate();
        // Running the held tasks after recreate checks that the result reaches the dialog of the
        // new screen, not the destroyed one.
        heldTasks.forEach(Runnable::run);
        host.settle();

        assertEquals("Opening Tone", info(R.id.title_text));
        assertEquals("Studio Ensemble", info(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAWebTrackReadsItsUrl() throws Exception {
        String url = host.serveTone("/tracks/night_song.wav", 5, "Night Song", false);
        Activity screen = open(new String[] {url, "Night Song (web)", "", "web"});
        host.chooseFromContextMenu(host.row(screen, 3), "Track info");

        // The title comes from the served file's tags, not from the title given in the playlist.
        assertEquals("Night Song", info(R.id.title_text));
        assertEquals("Night Ensemble", info(R.id.artist_text));
        assertEquals("1982", info(R.id.year_text));
        assertNull(info(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        // The port comes from the shoutcast.port system property, or 18000 when it is unset.
        int port = Integer.parseInt(System.getProperty("shoutcast.port", "18000"));
        // Before anyone listens, the server's status line reads 0,1,0,100,0,128,Evening News;
        // fetching /7.html does not count as a listener, so the listener counts stay at 0.
        try (ShoutcastServer radio = new ShoutcastServer(port, 100, 128, "Evening News")) {
            Activity screen = open(new String[] {radio.streamUrl(), "Loopback Radio", "Live", "live_stream"});
            host.chooseFromContextMenu(host.row(screen, 3), "Track info");

            String newline = System.getProperty("line.separator");
            // The title line is the playlist title and the server's current title with a blank
            // line between them.
            assertEquals("Loopback Radio" + newline + newline + "Evening News", info(R.id.title_text));
            assertTrue(info(R.id.shoutcast_text).startsWith("Server is online" + newline + "Listeners: 0 (0 unique)"));
            assertTrue(info(R.id.shoutcast_text).endsWith("Max listeners: 100" + newline + "Bitrate: 128 kbps"));
            assertNull(info(R.id.artist_text));
            assertEquals("Live", info(R.id.description_text));
        }
    }

    @Test
    public void aStreamServerThatDoesNotAnswerIsNotAskedAgain() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket at once leaves that port with
        // nothing listening, so the status request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String stream = "http://localhost:" + closedPort + "/stream";
        Audio500395 screen = (Audio500395) open(new String[] {stream, "Silent Radio", "", "live_stream"});
        host.chooseFromContextMenu(host.row(screen, 3), "Track info");

        assertEquals("Silent Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // The screen records the stream whose status request failed in lastBadStatusUri.
        assertEquals(stream, screen.lastBadStatusUri);
    }

    @Test
    public void aMalformedStatusLineGivesNoServerInfo() throws Exception {
        // The third field of this status line is not a number, so parsing fails and the dialog
        // shows no server section.
        host.webServer().put("/7.html", 200, "text/html", "<body>12,1,not a number,100,3,128,Song</body>".getBytes(), false);
        Activity screen = open(new String[] {host.webServer().url("/stream"), "Odd Radio", "", "live_stream"});
        host.chooseFromContextMenu(host.row(screen, 3), "Track info");

        assertEquals("Odd Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // A line with too few fields parses to null, and the title takes everything after the
        // sixth comma, commas included.
        assertNull(ShoutcastInfoTask.parse("<body>12,1,5</body>"));
        assertEquals("Song, live", ShoutcastInfoTask.parse("<body>12,1,5,100,3,128,Song, live</body>").getStreamTitle());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterAskingForPermission() throws Exception {
        // Write settings start out denied, so the first choice goes through the confirm dialog,
        // the write-settings screen and then the storage permission prompt, in that order.
        host.denyWriteSettings();
        Activity screen = open();
        host.chooseFromContextMenu(host.row(screen, 0), "Set as ringtone");
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerWriteSettings(screen, true);
        host.answerPermissionRequest(screen, true);
        String ringtone = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        // The chosen track is copied into the external audio media store and its content URI
        // becomes the default ringtone.
        assertTrue(ringtone.startsWith("content://media/external/audio/media/"));

        // Once both permissions are held, the next two choices need no dialogs or prompts.
        host.chooseFromContextMenu(host.row(screen, 1), "Set as notification sound");
        host.chooseFromContextMenu(host.row(screen, 2), "Set as alarm sound");
        android.net.Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        assertFalse(alarm.toString().equals(ringtone));
        assertFalse(alarm.equals(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)));
        try (java.io.InputStream copy = screen.getContentResolver().openInputStream(alarm)) {
            // The stored alarm sound has the same size as the closing_chime.wav asset it was
            // copied from.
            assertEquals(host.app().getAssets().open("Audio500395/closing_chime.wav").available(), copy.available());
        }
    }

    @Test
    public void nothingIsSetWhenAPermissionIsDenied() throws Exception {
        host.denyWriteSettings();
        Activity screen = open();
        host.chooseFromContextMenu(host.row(screen, 0), "Set as alarm sound");
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Refusing write settings ends the flow before storage permission is ever asked for.
        host.answerWriteSettings(screen, false);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        host.chooseFromContextMenu(host.row(screen, 0), "Set as alarm sound");
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerWriteSettings(screen, true);
        host.answerPermissionRequest(screen, false);
        // A refused storage permission leaves no alarm set and starts no SetRingtoneService.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertNull(host.service(SetRingtoneService.class));
    }

    @Test
    public void soundsAreRefusedWhereTheyCannotBeSet() throws Exception {
        allowSettingSounds();
        // This screen is built apart from the host and has no playlist loaded yet, so any track
        // choice is refused.
        Activity loading = org.robolectric.Robolectric.buildActivity(Audio500395.class).setup().get();
        RoboMenuItem beforeTheList = new RoboMenuItem(0);
        beforeTheList.setGroupId(2);
        loading.onContextItemSelected(beforeTheList);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());

        Audio500395 screen = (Audio500395) open(new String[] {"http://localhost:1/radio", "Radio", "", "live_stream"});
        host.chooseFromContextMenu(host.row(screen, 3), "Set as notification sound");
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());

        // A menu item made by hand with an id past the four rows has no track to act on.
        RoboMenuItem missingTrack = new RoboMenuItem(9);
        missingTrack.setGroupId(3);
        screen.onContextItemSelected(missingTrack);
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());

        // Without a phone the menu leaves out the ringtone entry, and the entry is refused even
        // when it is picked directly.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(host.openContextMenu(host.row(screen, 0)).contains("Set as ringtone"));
        // Closes the context menu opened above before the ringtone item is picked directly.
        ShadowDialog.getLatestDialog().dismiss();
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

        // With external storage removed there is nowhere to save the sound, so the alarm stays
        // unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseFromContextMenu(host.row(screen, 0), "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTracksDescription() throws Exception {
        Activity screen = open();
        host.chooseFromContextMenu(host.row(screen, 1), "Share");
        // Sharing starts an ACTION_SEND whose text is built from the title of row 1.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Melody", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
