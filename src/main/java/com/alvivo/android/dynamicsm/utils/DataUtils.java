package com.alvivo.android.dynamicsm.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Guarda y lee los datos del usuario como archivos JSON en el directorio de archivos de la app.
 */
public class DataUtils {

    /**
     * Returns null when the file does not exist or does not hold a JSON object.
     */
    public static JSONObject getLocalData(Context context, String file) {
        File local = new File(context.getFilesDir(), file);
        // Checked first so that a missing file returns null quietly. Otherwise openFileInput would
        // throw and print a stack trace.
        if (!local.exists()) {
            return null;
        }
        try (InputStream in = context.openFileInput(file)) {
            return new JSONObject(read(in));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Blocking GET, so it must run off the UI thread. The file is fetched only when it is missing
     * or older than maxAgeSeconds; the new data is saved and returned. A fresh file, a failed
     * request or an answer holding ERROR returns null and leaves the file as it was.
     */
    public static JSONObject refreshDataIfNeeded(Context context, String url, String file, int maxAgeSeconds) {
        File local = new File(context.getFilesDir(), file);
        // The 1000L makes the product a long, so a large maxAgeSeconds cannot overflow int. For
        // example, 3600 keeps a file that is younger than 3,600,000 ms.
        if (local.exists() && System.currentTimeMillis() - local.lastModified() < maxAgeSeconds * 1000L) {
            return null;
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 returns null before the body is read, and the file is left
            // untouched.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String text;
            try (InputStream in = con.getInputStream()) {
                text = read(in);
            }
            JSONObject data = new JSONObject(text);
            // The body is parsed and checked before anything is written. A malformed body or an
            // ERROR answer therefore never replaces the saved file.
            if (data.has("ERROR")) {
                return null;
            }
            try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // con stays null when URL or openConnection throws, so only a connection that was
            // opened gets disconnected.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static void deleteData(Context context, String file) {
        context.deleteFile(file);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        // All bytes are gathered and then decoded once. A UTF-8 character split across two
        // 8192-byte chunks is therefore not broken.
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
