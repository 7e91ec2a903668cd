/*
 * Reads and writes small RIFF/WAVE byte arrays. parse walks the chunks after the 12-byte header,
 * taking the byte rate from fmt, the byte count from data and four-letter tags from a LIST/INFO
 * chunk, then turns bytes into milliseconds. tone builds an 8-bit mono file with fmt, LIST and
 * data chunks in the layout parse reads back.
 */
package com.dranelix.LaguRhomaIramaOffline.host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What the host's stand-in media decoder knows of a RIFF/WAVE file: its length, from the fmt and
 * data chunks, and its LIST/INFO tags (INAM title, IART artist, IPRD album, ICRD year).
 */
final class Wav {
    final int durationMillis;
    final Map<String, String> tags = new HashMap<>();

    private Wav(int durationMillis) {
        this.durationMillis = durationMillis;
    }

    /**
     * Null when the bytes are not a WAVE file.
     */
    static Wav parse(byte[] bytes) {
        if (bytes == null || bytes.length < 12 || !"RIFF".equals(text(bytes, 0, 4)) || !"WAVE".equals(text(bytes, 8, 4))) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        long dataSize = 0;
        Map<String, String> tags = new HashMap<>();
        // Each chunk is an id and a size followed by its body; the loop stops once fewer than 8
        // bytes remain for a chunk header.
        for (int chunk = 12; chunk + 8 <= bytes.length; ) {
            String id = text(bytes, chunk, 4);
            int size = buffer.getInt(chunk + 4);
            int body = chunk + 8;
            if ("fmt ".equals(id)) {
                // The byte rate sits 8 bytes into the fmt body, after format tag, channel count
                // and sample rate.
                byteRate = buffer.getInt(body + 8);
            } else if ("data".equals(id)) {
                dataSize = size;
            } else if ("LIST".equals(id) && "INFO".equals(text(bytes, body, 4))) {
                for (int tag = body + 4; tag + 8 <= body + size; ) {
                    int tagSize = buffer.getInt(tag + 4);
                    tags.put(text(bytes, tag, 4), text(bytes, tag + 8, tagSize).replace("\0", ""));
                    tag += 8 + tagSize + (tagSize & 1);
                }
            }
            // Odd-sized chunks carry a pad byte, so a size of 5 moves the next chunk to body + 6.
            chunk = body + size + (size & 1);
        }
        // For tone(3, ...) the data holds 24000 bytes at 8000 bytes per second, giving 3000 ms;
        // with no fmt chunk the byte rate stays 0 and the length is 0.
        Wav wav = new Wav(byteRate > 0 ? (int) (dataSize * 1000 / byteRate) : 0);
        wav.tags.putAll(tags);
        return wav;
    }

    /**
     * A mono 8 kHz tone of the given length with LIST/INFO tags, for the run's web files.
     */
    static byte[] tone(int seconds, int hertz, String title, String artist, String album, String year) {
        ByteBuffer info = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).put("INFO".getBytes(StandardCharsets.ISO_8859_1));
        String[][] tags = {{"INAM", title}, {"IART", artist}, {"IPRD", album}, {"ICRD", year}};
        for (String[] tag : tags) {
            // Each value ends in a NUL, plus a second one for even-length text, so every tag body
            // has even length: "Song" gives 6 bytes, "Hey" gives 4.
            byte[] value = (tag[1] + "\0" + (tag[1].length() % 2 == 0 ? "\0" : "")).getBytes(StandardCharsets.ISO_8859_1);
            info.put(tag[0].getBytes(StandardCharsets.ISO_8859_1)).putInt(value.length).put(value);
        }
        int infoSize = info.position();
        int samples = 8000 * seconds;
        // 44 covers the 12-byte RIFF header, the 24-byte fmt chunk and the data header; 8 more is
        // the LIST header.
        ByteBuffer wave = ByteBuffer.allocate(44 + 8 + infoSize + samples).order(ByteOrder.LITTLE_ENDIAN);
        wave.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(wave.capacity() - 8).put("WAVE".getBytes(StandardCharsets.ISO_8859_1));
        wave.put("fmt ".getBytes(StandardCharsets.ISO_8859_1)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        wave.put("LIST".getBytes(StandardCharsets.ISO_8859_1)).putInt(infoSize).put(info.array(), 0, infoSize);
        wave.put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(samples);
        for (int sample = 0; sample < samples; sample++) {
            // Unsigned 8-bit samples are centred on 128, here with an amplitude of 60.
            wave.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hertz * sample / 8000.0)));
        }
        return wave.array();
    }

    private static String text(byte[] bytes, int offset, int length) {
        // The length is clipped to the array end so reads near a truncated end return shorter text
        // instead of throwing.
        return new String(bytes, offset, Math.min(length, bytes.length - offset), StandardCharsets.ISO_8859_1);
    }
}
