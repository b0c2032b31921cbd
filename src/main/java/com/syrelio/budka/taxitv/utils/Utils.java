/*
 * Gathers stateless helpers: stack traces as text, typed reads from Gson objects, selective
 * percent-encoding of URLs, MD5 and hex, and commands run in a root shell. Every JSON getter goes
 * through getOptionalElement, which lets only primitive values through, so an object or array
 * under a key counts as absent. execSU hands one command to su on its standard input, reads the
 * output to the end and only then waits for the exit code, and sendBackKeyEvent builds on it.
 * waitProcess polls a process instead of blocking on it, for callers that need a timeout.
 */
package com.syrelio.budka.taxitv.utils;

import android.content.Context;
import android.media.AudioManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Static helpers shared by every part of the app. None of the JSON getters throws: a null object,
 * a missing key, JsonNull or a value that does not convert gives the default.
 */
public class Utils {

    /**
     * Exit code and output of a root shell command.
     */
    public static class ExecResult {
        public final int exitCode;
        public final String output;

        ExecResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * exitCode means something only when exited is true; after a timeout it keeps its default of
     * 0.
     */
    public static class WaitProcessResult {
        public boolean exited;
        public int exitCode;
    }

    // Characters that may stand in a URL as they are; '%' is kept so encoded text is not encoded twice.
    private static final String URLSafeChars = "-._~:/?#[]@!$&()*+,;=%";

    /**
     * Captures the same text that printStackTrace would write to standard error, chained causes
     * included.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String getStackTrace(String prefix, Throwable throwable) {
        return prefix + "\n" + getStackTrace(throwable);
    }

    /**
     * JsonNull, objects and arrays all give null here, so each caller falls back to its default
     * instead of failing on a conversion.
     */
    private static JsonElement getOptionalElement(JsonObject object, String key) {
        if (object == null || key == null) {
            return null;
        }
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element : null;
    }

    public static int getOptionalInt(JsonObject object, String key) {
        return getOptionalInt(object, key, 0);
    }

    /**
     * A string primitive is parsed, so "42" gives 42, while "abc" throws inside the try and gives
     * defaultValue.
     */
    public static int getOptionalInt(JsonObject object, String key, int defaultValue) {
        try {
            JsonElement element = getOptionalElement(object, key);
            return element != null ? element.getAsInt() : defaultValue;
        } catch (Throwable ignore) {
            return defaultValue;
        }
    }

    public static long getOptionalLong(JsonObject object, String key, long defaultValue) {
        try {
            JsonElement element = getOptionalElement(object, key);
            return element != null ? element.getAsLong() : defaultValue;
        } catch (Throwable ignore) {
            return defaultValue;
        }
    }

    public static float getOptionalFloat(JsonObject object, String key, float defaultValue) {
        try {
            JsonElement element = getOptionalElement(object, key);
            return element != null ? element.getAsFloat() : defaultValue;
        } catch (Throwable ignore) {
            return defaultValue;
        }
    }

    public static boolean getOptionalBoolean(JsonObject object, String key) {
        return getOptionalBoolean(object, key, false);
    }

    /**
     * Only a real JSON boolean counts: the string "true" or the number 1 gives defaultValue,
     * unlike the numeric getters, which accept numeric strings.
     */
    public static boolean getOptionalBoolean(JsonObject object, String key, boolean defaultValue) {
        JsonElement element = getOptionalElement(object, key);
        return element != null && element.getAsJsonPrimitive().isBoolean() ? element.getAsBoolean() : defaultValue;
    }

    public static String getOptionalString(JsonObject object, String key) {
        return getOptionalString(object, key, "");
    }

    /**
     * Any primitive converts, so the number 5 comes back as "5" and a boolean as "true" or
     * "false".
     */
    public static String getOptionalString(JsonObject object, String key, String defaultValue) {
        JsonElement element = getOptionalElement(object, key);
        return element != null ? element.getAsString() : defaultValue;
    }

    /**
     * density is pixels per dp, so 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, rounded
     * to 5.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Null entries in values never match, because equalsIgnoreCase(null) is false.
     */
    public static boolean containsCaseInsensitive(String[] values, String value) {
        if (values == null || value == null) {
            return false;
        }
        for (String item : values) {
            if (value.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Percent-encodes, as UTF-8, only what may not stand in a URL (spaces, quotes, non-ASCII...).
     */
    public static String getEncodedURL(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Works byte by byte on the UTF-8 form, so a character of two bytes becomes two escapes,
        // e.g. é gives %C3%A9.
        for (byte b : url.getBytes(Charset.forName("UTF-8"))) {
            // Masking maps the signed byte to 0..255, so every byte above 127 fails the ASCII
            // tests below and is escaped.
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || URLSafeChars.indexOf(c) >= 0) {
                builder.append(c);
            } else {
                // %% writes a literal percent sign and %02X two uppercase hex digits, so a space
                // (0x20) becomes %20.
                builder.append(String.format("%%%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }

    /**
     * Two nulls count as equal; there is no normalising, so an encoded and an unencoded form of
     * one URL differ.
     */
    public static boolean equalURLs(String url1, String url2) {
        return url1 == null ? url2 == null : url1.equals(url2);
    }

    public static void updateAudioMuteState(AudioManager audioManager, boolean mute) {
        // Flags of 0 change the music stream without showing any volume UI.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    /**
     * Reads at most maxChars characters, looping over short reads, and trims the result; a longer
     * file is cut at maxChars, 0 gives "" and a negative maxChars throws when the buffer is
     * allocated.
     */
    public static String readFileContent(String path, int maxChars) throws IOException {
        char[] buffer = new char[maxChars];
        int length = 0;
        try (Reader reader = new FileReader(path)) {
            int count;
            while (length < maxChars && (count = reader.read(buffer, length, maxChars - length)) > 0) {
                length += count;
            }
        }
        return new String(buffer, 0, length).trim();
    }

    /**
     * Runs the command in a root shell and waits for it to end.
     */
    public static ExecResult execSU(String command) throws IOException, InterruptedException {
        // The command and an exit line go to su's standard input, which is then closed, so the
        // shell ends after this one command.
        Process process = Runtime.getRuntime().exec("su");
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        os.writeBytes(command + "\n");
        os.writeBytes("exit\n");
        os.flush();
        os.close();
        // Standard output is read to its end before waitFor, and standard error is not collected.
        String output = readStream(process.getInputStream());
        int exitCode = process.waitFor();
        return new ExecResult(exitCode, output);
    }

    private static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // Collects raw bytes and decodes them once at the end, so a multi-byte UTF-8 character
        // split across two reads still decodes whole.
        while ((count = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * exitValue throws IllegalThreadStateException while the process runs, so it is polled every
     * 100 ms. With a 250 ms timeout the checks fall at about 0, 100, 200 and 300 ms, and the
     * method then returns with exited false, leaving the process running. A timeout of 0 or less
     * checks once.
     */
    public static WaitProcessResult waitProcess(Process process, long timeoutMillis) throws InterruptedException {
        WaitProcessResult result = new WaitProcessResult();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                result.exitCode = process.exitValue();
                result.exited = true;
                return result;
            } catch (IllegalThreadStateException running) {
                if (System.currentTimeMillis() >= deadline) {
                    return result;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * A system-wide BACK key press, sent through the root shell.
     */
    public static void sendBackKeyEvent() throws IOException, InterruptedException {
        // 4 is KeyEvent.KEYCODE_BACK; the exit code and output of execSU are dropped.
        execSU("input keyevent 4");
    }

    /**
     * Both checked failures become IllegalStateException, and a null text raises
     * NullPointerException inside the try, so it is wrapped the same way.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two zero-padded lowercase digits per byte, so 0x0A gives "0a" and the byte -1 gives "ff"
     * after masking.
     */
    static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * A random UUID of 36 characters with hyphens, new on each call and not stored here.
     */
    public static String generateUDID() {
        return UUID.randomUUID().toString();
    }
}
