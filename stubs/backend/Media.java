/*
 * Builds each served file in memory on every call. The audio is a 44-byte WAV header followed by
 * one unsigned byte per sample. The image is a PNG made of the signature, an IHDR chunk, a single
 * deflated IDAT chunk of unfiltered RGB rows and an IEND chunk, each chunk closed by its CRC32.
 * The page HTML-escapes every value it inserts.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the backend stand-in (see BackendServer): the files it serves, made in code. Audio is a
 * plain sine tone (8 kHz, 8-bit mono WAV), images are squares of one colour (PNG), share pages
 * are plain HTML.
 */
final class Media {
    private static final int RATE = 8000;
    private static final int[] COLOURS = {0x3F6E9A, 0x9A5B3F, 0x4F8A55, 0x8A4F7D, 0x7D7A3A, 0x3A7D7A, 0x6A6A6A, 0xA0463C};

    private Media() {
    }

    static byte[] tone(double seconds, double hertz) {
        int samples = (int) (seconds * RATE);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(ascii("RIFF")).putInt(36 + samples).put(ascii("WAVEfmt ")).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                .putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 48 * Math.sin(2 * Math.PI * hertz * i / RATE)));
        }
        return wav.array();
    }

    /** Each clip its own note, between 220 and 440 Hz. */
    static double pitch(String clipId) {
        return 220 * Math.pow(2, Math.floorMod(clipId.hashCode(), 12) / 12.0);
    }

    /** A square of the colour that the id picks. */
    static byte[] png(int size, String id) {
        int rgb = COLOURS[Math.floorMod(id.hashCode(), COLOURS.length)];
        int row = 1 + 3 * size;
        byte[] pixels = new byte[size * row];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % row;
            pixels[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
                deflater.write(pixels);
            }
            chunk(png, "IDAT", compressed.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(ascii(type));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(ascii(type));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static String page(String title, String text, String audioUrl) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title>"
                + "<meta property=\"og:title\" content=\"" + html(title) + "\"></head><body><h1>" + html(title)
                + "</h1><p>" + html(text) + "</p><audio controls src=\"" + html(audioUrl) + "\"></audio></body></html>";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
