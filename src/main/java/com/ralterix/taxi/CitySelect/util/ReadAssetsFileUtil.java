/*
 * Reads a text asset into a String in two ways. readAssetsTxt appends ".txt", sizes one byte
 * buffer from available() and decodes it as UTF-8. getJson reads the named asset line by line with
 * the reader's default charset. Both print any IOException instead of throwing it.
 */
package com.ralterix.taxi.CitySelect.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReadAssetsFileUtil {
    public static String readAssetsTxt(Context context, String fileName) {
        try {
            //Return an AssetManager instance for your application's package
            InputStream is = context.getAssets().open(fileName + ".txt");
            int size = is.available();
            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Convert the buffer into a string.
            return new String(buffer, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is reached only after an IOException, so callers cannot tell a failed read from an
        // empty file.
        return "";
    }
    public static String getJson(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        // The try-with-resources closes the reader even when readLine throws.
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                // readLine strips line endings, so lines are joined with no separator: "{\"a\":"
                // then "1}" gives "{\"a\":1}".
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If reading fails partway, this returns only the lines read before the failure.
        return stringBuilder.toString();
    }

}
