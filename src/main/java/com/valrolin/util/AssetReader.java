/*
 * Loads a JSON object from a file in the app's assets: the whole stream is read, decoded as UTF-8
 * and parsed, and the stream is closed even on failure.
 */
package com.valrolin.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetReader {

    public static JSONObject readJson(Context context, String name) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open(name)) {
            return new JSONObject(new String(FileUtils.readAll(in), "UTF-8"));
        }
    }
}
