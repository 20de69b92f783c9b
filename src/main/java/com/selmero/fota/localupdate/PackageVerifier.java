/*
 * Verifies an update zip's payload before it is applied. It parses the package with PayloadParser
 * into a VerifyResult, takes FILE_HASH and FILE_SIZE from the property lines, and hashes with
 * SHA-256 exactly the payload's byte range within the file. verified stays false unless the size
 * matches and the Base64 of the digest equals FILE_HASH.
 */
package com.selmero.fota.localupdate;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks an A/B package before it is applied: payload.bin must have the size and SHA-256 that
 * payload_properties.txt gives (FILE_SIZE, FILE_HASH), as update_engine will check them.
 */
public class PackageVerifier {

    /**
     * The parsed payload, ready for applyPayload, and whether it passed.
     */
    public static class VerifyResult extends PayloadParser.PayloadInfo {
        /**
         * False by default, so every early return in verify reports the check as failed.
         */
        boolean verified;

        public boolean isVerified() {
            return verified;
        }

        @Override
        public String toString() {
            return "verified=" + verified + ", " + super.toString();
        }
    }

    public static VerifyResult verify(File file) throws IOException {
        VerifyResult result = PayloadParser.parse(file, new VerifyResult());
        String fileHash = null;
        String fileSize = null;
        for (String prop : result.props) {
            if (prop.startsWith("FILE_HASH=")) {
                fileHash = prop.substring("FILE_HASH=".length());
            } else if (prop.startsWith("FILE_SIZE=")) {
                fileSize = prop.substring("FILE_SIZE=".length());
            }
        }
        // FILE_SIZE is compared as text with the decimal form of size, e.g. 1048576 passes only
        // against "1048576". A missing key fails this check.
        if (fileHash == null || !String.valueOf(result.size).equals(fileSize)) {
            return result;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(result.offset);
            byte[] buf = new byte[64 * 1024];
            // Reads only size bytes from offset, at most 64 KiB per read; e.g. a size of 100000
            // takes reads of 65536 and 34464 bytes.
            long left = result.size;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                // A file that ends before offset plus size returns here, leaving verified false.
                if (n < 0) {
                    return result;
                }
                digest.update(buf, 0, n);
                left -= n;
            }
        }
        // NO_WRAP keeps the Base64 text on one line, so it can equal the single-line property
        // value.
        result.verified = fileHash.equals(Base64.encodeToString(digest.digest(), Base64.NO_WRAP));
        return result;
    }
}
