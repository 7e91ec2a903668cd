/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from the extras, passes them to setSound, and turns the
 * returned media store URI or any failure into one local broadcast. setSound picks the folder from
 * the type, creates the media store entry, fills it from openTrack's stream and only then makes it
 * the default.
 */
package com.dranelix.LaguRhomaIramaOffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default sound of one RingtoneManager type: adds a copy of its file to the
 * media store, in the shared Ringtones, Notifications or Alarms folder, and sets the copy as the
 * default. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request sends no broadcast at all, so no listener hears of it.
        if (request == null) {
            return;
        }
        AudioItem item = request.getParcelableExtra("com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.AUDIO_ITEM");
        String folder = request.getStringExtra("com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means ringtone; setSound also files any unrecognised type under
        // Ringtones.
        int type = request.getIntExtra("com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri soundUri = setSound(item, folder, type);
            result = new Intent("com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.RINGTONE_SET");
            result.putExtra("com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.SOUND_URI", soundUri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent("com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.ERROR");
            result.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Both outcomes get CATEGORY_DEFAULT and the type, so a receiver filtering on that
        // category hears either one and knows which default was meant.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dranelix.LaguRhomaIramaOffline.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String fileName = AudioItem.getFileName(item.uri);
        // The extension is lower-cased before lookup, so "Song.MP3" is looked up as "mp3"; an
        // extension the map does not know gives null, and the entry then falls back to audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase(Locale.ROOT));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // Each flag is true only for its own type, and IS_MUSIC is false, so the entry is marked
        // as that kind of sound and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert becomes an IOException so it reaches the ERROR broadcast with the file
        // name.
        if (soundUri == null) {
            throw new IOException("The media store did not take " + fileName);
        }
        try (InputStream in = openTrack(item, folder); OutputStream out = getContentResolver().openOutputStream(soundUri)) {
            byte[] buffer = new byte[16384];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
        // Reached only after the whole copy succeeded; a failed read or write throws first and the
        // default is left unchanged.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return soundUri;
    }

    /**
     * An asset track from the app's assets; a web track from its downloaded file when the audio
     * cache has one, and from its URL otherwise.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.uri));
        }
        // No cached file gives null, and the bytes are then read from the network.
        String cachedPath = AudioService.getCachedPath(item.uri);
        return cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
    }
}
