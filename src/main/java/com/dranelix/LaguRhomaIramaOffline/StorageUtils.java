/*
 * Two helpers: a check that external storage is mounted read-write, and a reader that drains a
 * stream into one UTF-8 string.
 */
package com.dranelix.LaguRhomaIramaOffline;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Collects every byte before decoding once, so a multi-byte character split across reads stays
     * whole; the caller closes the stream.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
