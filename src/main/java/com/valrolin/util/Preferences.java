/*
 * Wraps the app's default SharedPreferences as a process-wide singleton that holds one shared
 * editor. Setters create that editor lazily through edit and pile their changes on it; commit or
 * apply writes them and drops the editor, so the next change starts a new one. Getters read a
 * fresh getAll snapshot each time, which lets them convert values stored under another type. save
 * and load copy chosen groups of keys to and from a JSON file, with load going through put and
 * commit.
 */
package com.valrolin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's default SharedPreferences with one pending editor: put, remove and the other setters
 * chain, and commit or apply writes them. Getters accept a value stored under another type (a
 * number stored as text, as the JSON config gives it).
 */
public class Preferences {
    /**
     * Replaced whenever a caller brings a different application context.
     */
    private static Preferences instance;
    /**
     * Recomputed each time a new instance is made.
     */
    private static boolean newlyCreated;

    private final Context context;
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private Preferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The store of this application; a new application context opens its own. */
    public static synchronized Preferences getInstance(Context context) {
        // Compared by identity with the application context, so activity and service contexts of
        // the same app reuse the instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Preferences(context.getApplicationContext());
            // Checked right after opening and before any put, so it reflects what was already
            // stored.
            newlyCreated = instance.prefs.getAll().isEmpty();
        }
        return instance;
    }

    /**
     * Null until getInstance(Context) has run in this process; callers such as
     * DownloadService.download depend on that order.
     */
    public static Preferences getInstance() {
        return instance;
    }

    /** True when the store held nothing when this process first opened it. */
    public static boolean isNewlyCreated() {
        return newlyCreated;
    }

    /**
     * Synchronized so that concurrent setters share one editor instead of each making its own.
     */
    public synchronized SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    public Map<String, ?> all() {
        return prefs.getAll();
    }

    public String getString(String key, String defValue) {
        Object v = prefs.getAll().get(key);
        // Any stored type comes back as text, e.g. an int 5 as "5".
        return v == null ? defValue : v.toString();
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object v = prefs.getAll().get(key);
        // Other stored types, e.g. an int, give defValue; parseBoolean gives false for any text
        // except "true" in any letter case.
        return v instanceof Boolean ? (Boolean) v : v instanceof String ? Boolean.parseBoolean((String) v) : defValue;
    }

    public int getInt(String key, int defValue) {
        Object v = prefs.getAll().get(key);
        try {
            // Float values are truncated, e.g. 2.7f gives 2; text that does not parse, like "12a",
            // reaches the catch and gives defValue.
            return v instanceof Number ? ((Number) v).intValue() : v instanceof String ? Integer.parseInt((String) v) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        Object v = prefs.getAll().get(key);
        try {
            // Long.parseLong rejects text with a decimal point, e.g. "1.5", so such text gives
            // defValue.
            return v instanceof Number ? ((Number) v).longValue() : v instanceof String ? Long.parseLong((String) v) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /** Stores the value under the type it has; null removes the key. */
    public Preferences put(String key, Object value) {
        SharedPreferences.Editor e = edit();
        // The removal is queued on the shared editor and reaches the store only at commit or
        // apply.
        if (value == null) e.remove(key);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Float || value instanceof Double) e.putFloat(key, ((Number) value).floatValue());
        else e.putString(key, value.toString());
        return this;
    }

    public Preferences putBoolean(String key, boolean value) {
        return put(key, value);
    }

    public Preferences putString(String key, String value) {
        return put(key, value);
    }

    public Preferences remove(String key) {
        edit().remove(key);
        return this;
    }

    /** Puts every member of json, each key preceded by prefix when one is given. */
    public Preferences putAll(JSONObject json, String prefix) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The prefix is simply prepended, e.g. prefix "cfg_" and member "rate" give the key
            // "cfg_rate".
            put(prefix == null ? key : prefix + key, json.opt(key));
        }
        return this;
    }

    public synchronized boolean commit() {
        // Nothing pending counts as success.
        if (editor == null) return true;
        SharedPreferences.Editor e = editor;
        // Cleared first so that the next setter starts a fresh editor; the return value says
        // whether the write to storage succeeded.
        editor = null;
        return e.commit();
    }

    public synchronized void apply() {
        if (editor != null) {
            // apply writes in the background and reports no result.
            editor.apply();
            editor = null;
        }
    }

    /** Writes the keys that start with one of the given names to a JSON file. */
    public boolean save(String path, List<String> names) {
        try {
            JSONObject json = new JSONObject();
            // Only keys starting with one of names are copied, e.g. names ["pref_"] takes
            // "pref_folder" but not "last_id".
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                if (matches(e.getKey(), names)) json.put(e.getKey(), e.getValue());
            }
            // fileFor makes the parent folders, and write replaces any earlier file.
            FileUtils.write(FileUtils.fileFor(path).getPath(), json.toString());
            return true;
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }

    /** Reads the keys that start with one of the given names back from a JSON file. */
    public boolean load(String path, List<String> names) {
        // A missing or unreadable file gives false without touching the store.
        String text = new File(path).exists() ? FileUtils.read(path) : null;
        if (text == null) return false;
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep their JSON type through put, e.g. a number parsed as Integer is
                // stored with putInt.
                if (matches(key, names)) put(key, json.get(key));
            }
            // Commits the shared editor, so changes other callers had pending are written too.
            return commit();
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }

    private static boolean matches(String key, List<String> names) {
        for (String name : names) {
            if (key.startsWith(name)) return true;
        }
        return false;
    }
}
