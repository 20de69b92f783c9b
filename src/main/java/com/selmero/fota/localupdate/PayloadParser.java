package com.selmero.fota.localupdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an A/B update.zip: where payload.bin's bytes start in the file, how many there are, and the
 * lines of payload_properties.txt, as update_engine's applyPayload takes them.
 */
public class PayloadParser {

    private static final String PAYLOAD_BIN = "payload.bin";
    private static final String PAYLOAD_PROPERTIES = "payload_properties.txt";

    /**
     * What applyPayload needs: the package url, payload.bin's offset and size inside it and the
     * header key=value pairs.
     */
    public static class PayloadInfo {
        public String url;
        /**
         * Byte position in the package where payload.bin's data starts, past its local header.
         */
        public long offset;
        public long size;
        public String[] props;

        @Override
        public String toString() {
            return "url=" + url + ", offset=" + offset + ", size=" + size + ", props=" + Arrays.toString(props);
        }
    }

    /**
     * Fills info from the package; throws IOException when it is no zip or lacks a stored
     * payload.bin or payload_properties.txt.
     */
    public static <T extends PayloadInfo> T parse(File file, T info) throws IOException {
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry payload = zipFile.getEntry(PAYLOAD_BIN);
            ZipEntry properties = zipFile.getEntry(PAYLOAD_PROPERTIES);
            if (payload == null || properties == null) {
                throw new IOException("no " + PAYLOAD_BIN + " or " + PAYLOAD_PROPERTIES + " in " + file);
            }
            // update_engine reads payload.bin straight from the zip, so it must be stored.
            if (payload.getMethod() != ZipEntry.STORED) {
                throw new IOException(PAYLOAD_BIN + " is compressed in " + file);
            }
            List<String> lines = new ArrayList<>();
            try (InputStream in = zipFile.getInputStream(properties)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // Splitting on \n and then trimming also strips a trailing \r, so CRLF files work.
                // Blank lines are dropped.
                for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
            }
            info.url = "file://" + file.getAbsolutePath();
            // Found by scanning the raw directory, because ZipEntry gives no position for an
            // entry's data.
            info.offset = dataOffset(file, PAYLOAD_BIN);
            // For a stored entry the uncompressed size equals the bytes on disk, so offset plus
            // size spans the data.
            info.size = payload.getSize();
            info.props = lines.toArray(new String[0]);
            return info;
        }
    }

    /**
     * Finds the entry in the central directory, then skips its local header to where its data
     * starts.
     */
    private static long dataOffset(File file, String name) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The end-of-central-directory record is the last 22 bytes plus a comment of at most
            // 65535 bytes.
            long length = raf.length();
            long eocd = -1;
            // Scans backward so the record nearest the end wins. With a file under 22 bytes the
            // loop never runs and an IOException follows.
            for (long pos = length - 22; pos >= Math.max(0, length - 22 - 65535); pos--) {
                raf.seek(pos);
                if (readInt(raf) == 0x06054b50) {
                    eocd = pos;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("no zip directory in " + file);
            }
            // Offset 10 is the total entry count. The int skipped next is the directory size, and
            // offset 16 then gives where the directory starts.
            raf.seek(eocd + 10);
            int entries = readShort(raf);
            readInt(raf);
            // Masked to read the field as unsigned 32 bits.
            long directory = readInt(raf) & 0xffffffffL;
            raf.seek(directory);
            for (int i = 0; i < entries; i++) {
                // 0x02014b50 marks a central directory header. Any other value ends the scan.
                if (readInt(raf) != 0x02014b50) {
                    break;
                }
                // Moves from offset 4 to offset 28, where the name length sits. The extra and
                // comment lengths follow at 30 and 32.
                raf.skipBytes(24);
                int nameLength = readShort(raf);
                int extraLength = readShort(raf);
                int commentLength = readShort(raf);
                // Skips the disk number and attributes to reach the local header offset at 42. The
                // name starts at 46.
                raf.skipBytes(8);
                long localHeader = readInt(raf) & 0xffffffffL;
                byte[] entryName = new byte[nameLength];
                raf.readFully(entryName);
                raf.skipBytes(extraLength + commentLength);
                if (name.equals(new String(entryName, StandardCharsets.UTF_8))) {
                    // The local extra field can differ in length from the central one, so both
                    // lengths are read here: name length at 26, extra length at 28.
                    raf.seek(localHeader + 26);
                    int localNameLength = readShort(raf);
                    int localExtraLength = readShort(raf);
                    // For example, a header at 0 with the 11-byte name "payload.bin" and no extra
                    // gives data at 30 + 11 + 0 = 41.
                    return localHeader + 30 + localNameLength + localExtraLength;
                }
            }
            throw new IOException("no " + name + " in the directory of " + file);
        }
    }

    private static int readShort(RandomAccessFile raf) throws IOException {
        // Little-endian, so bytes 0x50 0x4b read as 0x4b50.
        return raf.read() | (raf.read() << 8);
    }

    private static int readInt(RandomAccessFile raf) throws IOException {
        // Bytes 50 4b 05 06 read as 0x06054b50, the value matched above.
        return readShort(raf) | (readShort(raf) << 16);
    }
}
