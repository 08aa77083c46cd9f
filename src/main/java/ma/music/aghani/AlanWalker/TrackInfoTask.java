/*
 * Base AsyncTask with static ID3 parsers. readId3v2 reads a tag at the start of a stream and
 * readId3v1 reads one from a file's last 128 bytes; both return a TrackInfo or null. The v2 reader
 * loads the tag, up to 1 MiB, into memory and undoes unsynchronisation where it is flagged. It
 * then walks the frames, reading sizes with syncsafe or bigEndian and decoding values with text.
 */
package ma.music.aghani.AlanWalker;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base of the track-info tasks the screens hold (and cancel) in one field. Holds the ID3 reading
 * shared by AssetInfoTask and HtmlInfoTask.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Frames past this many bytes of a tag (after large pictures) are not read. */
    private static final int MAX_TAG_BYTES = 1 << 20;

    static final int TIMEOUT_MS = 15000;

    /**
     * Reads an ID3v2.3/2.4 tag at the start of the stream (TIT2, TPE1, TALB, TYER or TDRC).
     * Returns null when the stream has no such tag or the tag has none of these frames.
     */
    static TrackInfo readId3v2(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        // A stream shorter than the 10-byte header ends in an EOFException, not in null.
        in.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return null;
        }
        // The tag size is syncsafe: bytes 00 00 02 01 give 2*128+1 = 257 bytes. Anything past 1
        // MiB is never read.
        byte[] tag = new byte[Math.min(syncsafe(header, 6), MAX_TAG_BYTES)];
        in.readFully(tag);
        // In v2.3 the header flag 0x80 marks the whole tag as unsynchronised. v2.4 marks it per
        // frame, which is handled further down.
        if (version == 3 && (header[5] & 0x80) != 0) {
            tag = resync(tag, 0, tag.length);
        }
        int pos = 0;
        if ((header[5] & 0x40) != 0) {
            // extended header: v2.3 size excludes its own 4 bytes, v2.4 size includes them
            pos = version == 3 ? 4 + bigEndian(tag, 0) : syncsafe(tag, 0);
        }
        TrackInfo info = new TrackInfo();
        boolean found = false;
        // A zero byte where a frame ID would start is padding, so the loop ends there, or when
        // fewer than 10 bytes remain for a frame header.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, "ISO-8859-1");
            int size = version == 3 ? bigEndian(tag, pos + 4) : syncsafe(tag, pos + 4);
            int flags = tag[pos + 9];
            int start = pos + 10;
            // pos moves past the frame before the checks, so each continue lands on the next frame
            // header.
            pos = start + size;
            // A v2.3 size with its top bit set comes out negative from bigEndian.
            if (size < 0 || pos > tag.length) {
                break; // cut off by MAX_TAG_BYTES, or broken
            }
            if (!id.startsWith("T") || (flags & (version == 3 ? 0xc0 : 0x0c)) != 0) {
                continue; // not a text frame, or compressed or encrypted
            }
            byte[] data = tag;
            int from = start, to = pos;
            if (version == 4 && (flags & 0x02) != 0) {
                data = resync(tag, start, pos);
                from = 0;
                to = data.length;
            }
            // group id byte (v2.3 0x20, v2.4 0x40), then v2.4's 4-byte data length indicator
            from += ((flags & (version == 3 ? 0x20 : 0x40)) != 0 ? 1 : 0) + (version == 4 && (flags & 0x01) != 0 ? 4 : 0);
            // The from < to check means text always has at least the encoding byte to read.
            String text = from < to ? text(data, from, to) : "";
            if (id.equals("TIT2")) {
                info.title = text;
            } else if (id.equals("TPE1")) {
                info.artist = text;
            } else if (id.equals("TALB")) {
                info.album = text;
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                // A v2.4 TDRC timestamp longer than four characters is cut to its leading year.
                info.year = text.length() > 4 ? text.substring(0, 4) : text;
            } else {
                // Other text frames never set found, so a tag that holds only them returns null.
                continue;
            }
            found = true;
        }
        return found ? blanksFilled(info) : null;
    }

    /** Reads an ID3v1 tag from a file's last 128 bytes; null when they hold none. */
    static TrackInfo readId3v1(byte[] last) throws IOException {
        if (last.length != 128 || last[0] != 'T' || last[1] != 'A' || last[2] != 'G') {
            return null;
        }
        TrackInfo info = new TrackInfo();
        // The layout is fixed: 30 bytes each of title, artist and album at offsets 3, 33 and 63,
        // then 4 bytes of year at 93. The comment and genre bytes are not read.
        info.title = latin1(last, 3, 33);
        info.artist = latin1(last, 33, 63);
        info.album = latin1(last, 63, 93);
        info.year = latin1(last, 93, 97);
        // When all four fields are empty the TAG block counts as blank and gives null.
        return info.title.length() + info.artist.length() + info.album.length() + info.year.length() > 0 ? info : null;
    }

    private static TrackInfo blanksFilled(TrackInfo info) {
        // Replacing nulls with "" means callers never get a null field from readId3v2.
        info.title = info.title != null ? info.title : "";
        info.artist = info.artist != null ? info.artist : "";
        info.album = info.album != null ? info.album : "";
        info.year = info.year != null ? info.year : "";
        return info;
    }

    /** A text frame's first value: encoding byte, then ISO-8859-1, UTF-16 (BOM), UTF-16BE or UTF-8. */
    private static String text(byte[] b, int from, int to) throws UnsupportedEncodingException {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = b[from] & 0xff;
        // Encodings above 3 fall back to ISO-8859-1. Only the text before the first NUL is kept,
        // so any further values of a multi-value frame are dropped.
        String s = new String(b, from + 1, to - from - 1, charsets[encoding < 4 ? encoding : 0]);
        int end = s.indexOf('\0');
        return (end >= 0 ? s.substring(0, end) : s).trim();
    }

    private static String latin1(byte[] b, int from, int to) throws UnsupportedEncodingException {
        String s = new String(b, from, to - from, "ISO-8859-1");
        int end = s.indexOf('\0');
        return (end >= 0 ? s.substring(0, end) : s).trim();
    }

    /** Undoes unsynchronisation: every 0xFF 0x00 becomes 0xFF. */
    private static byte[] resync(byte[] b, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(to - from);
        // Bytes FF 00 E0 become FF E0; a trailing FF is copied unchanged.
        for (int i = from; i < to; i++) {
            out.write(b[i]);
            if (b[i] == (byte) 0xff && i + 1 < to && b[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    private static int syncsafe(byte[] b, int at) {
        // Each byte adds seven bits, so 00 00 01 7F gives 128+127 = 255.
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }
}
