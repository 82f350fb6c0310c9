/*
 * Stores string settings in setting.properties in the app's files directory. Each get or put
 * reloads the whole file, and put writes it all back. On first use the file is created and seeded
 * with timerSetting=0.
 */
package com.renvoro.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesUtil {

    private static File getSettingFile(Context context) {
        String fileDir = context.getApplicationContext().getFilesDir().getAbsolutePath();
        File file = new File(fileDir + "/setting" + ".properties");
        if (!file.exists()) {
            try {
                // The file must exist before the nested put, because put calls this method again
                // and would otherwise try to create and seed it a second time.
                file.createNewFile();
                put(context, "timerSetting", "0");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static String get(Context context, String key) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(getSettingFile(context))) {
            props.load(in);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // If loading failed, props stays empty and any key returns null.
        return props.getProperty(key);
    }

    public static void put(Context context, String key, String value) {
        Properties props = new Properties();
        String fileDir = context.getApplicationContext()
                .getFilesDir().getAbsolutePath();
        // A failed load is only logged, so the store below then rewrites the file holding just
        // this key.
        try (InputStream in = new FileInputStream(getSettingFile(context))) {
            props.load(in);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        props.setProperty(key, value);
        try (OutputStream fos = new FileOutputStream(
                    fileDir + "/setting" + ".properties")) {
            props.store(fos, null);
        } catch (Exception e) {
            // Write failures are rethrown unchecked, while read failures above are swallowed.
            throw new RuntimeException(e);
        }

    }
}
