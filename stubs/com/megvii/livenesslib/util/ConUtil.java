// Stand-in for the liveness SDK's helpers: the app's device id and saving captured images.
package com.megvii.livenesslib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ConUtil {
    /** A random id made once and kept in the app's preferences. */
    public static String getUUIDString(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("liveness", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** Writes the bytes to name.jpg in the app's files; returns its path, or null if writing fails. */
    public static String saveJPGFile(Context context, byte[] data, String name) {
        File file = new File(context.getFilesDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e("ConUtil", "cannot write " + file, e);
            return null;
        }
        return file.getAbsolutePath();
    }
}
