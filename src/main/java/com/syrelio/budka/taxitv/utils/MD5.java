/*
 * Streams a file through an MD5 digest in 8 KB chunks and returns the hash as lowercase hex
 * through Utils.toHex, so the 16-byte digest always comes back as 32 characters.
 */
package com.syrelio.budka.taxitv.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of downloaded files, as lowercase hex.
 */
public class MD5 {

    public static String calculateMD5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Only the first count bytes of the buffer are new on each pass, and the loop ends
            // once read returns -1 at end of file.
            while ((count = input.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
        }
        return Utils.toHex(digest.digest());
    }
}
