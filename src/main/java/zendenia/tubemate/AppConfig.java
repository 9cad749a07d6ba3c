/*
 * Holds process-wide configuration in static fields and fills them in stages. initialize reads
 * package data, wipes a fresh preference store, sets the locale and checks Play services.
 * initAsync then runs the storage scan and loadSettings once on a background thread.
 * initWithCallback migrates older preference files, merges bundled defaults and pulls remote
 * values from Firebase Remote Config or an HTTP JSON endpoint; each path that attempts a fetch
 * calls loadSettings before the callback. Other classes read fields such as mcPackages, mcVariant
 * and externalDirs directly, so those are only meaningful after loadSettings and detectStorageDirs
 * have run.
 */
package zendenia.tubemate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.valrolin.proxy.Downloader;
import com.valrolin.proxy.ProxySettings;
import com.valrolin.util.AssetReader;
import com.valrolin.util.DeviceIds;
import com.valrolin.util.Logger;
import com.valrolin.util.PackageChecker;
import com.valrolin.util.Preferences;
import com.valrolin.util.StorageHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class AppConfig {

    public static String versionName;
    public static int versionCode;
    public static String packageName;
    public static String marketName;
    /**
     * Set in initialize from PackageChecker.hasFeature((byte) 3). It gates excvEnabled and the
     * whole mc* block in loadSettings, so while it is false the mc arrays keep their null and zero
     * entries.
     */
    public static boolean featureEnabled;

    /**
     * setupLocale starts this from the device configuration and may replace it through setLocale.
     * defaultLocale keeps the device value as the fallback given to PackageChecker.toLocale.
     */
    public static Locale locale;
    public static Locale defaultLocale;

    /**
     * loadSettings appends "?xyt" when yt.disable is set; its endsWith check keeps repeated calls
     * from adding the suffix twice.
     */
    public static String indexUrl = "file:///android_asset/tubemate/index.html";

    public static String homeUrl = "m.tubemate.net";

    public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String appDataDir = storageRoot + "/.tubemate";
    public static final String imageDir = storageRoot + "/img";
    public static final String[] playerPackages = {"com.soludens.movieview", "com.bolero.soulmoviepro", "com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.pro"};
    /**
     * Parallel arrays indexed by mcVariant (0 legacy, 1 current). loadSettings fills them only
     * when featureEnabled is true.
     */
    public static final String[] mcPackages = new String[2];
    public static final String[] onestoreIds = new String[2];
    public static final int[] mcMinVersions = new int[2];
    public static final int[] mcVersionCodes = {47, 102};
    /**
     * Index 0 is always storageRoot, and later entries are the non-null secondary media
     * directories. It stays null until detectStorageDirs runs, and isPathAllowed then treats the
     * device as having no secondary storage.
     */
    public static String[] externalDirs;

    public static String[] hiddenPackages = {"me.uetbx"};

    /**
     * 0 or 1. Set in loadSettings from pref_mc_legacy and forced to 0 below Jelly Bean;
     * ConverterLauncher indexes the mc arrays with it.
     */
    public static int mcVariant;

    public static String charsetName = "UTF-8";

    public static int maxDownloads = 2;
    public static boolean playOnPage = true;
    public static boolean excvEnabled;

    /**
     * Only detectStorageDirs changes these, and only to true. hasSecondaryStorage is set when more
     * than one media directory is reported, secondaryWritable when a probe file could be created
     * above the secondary directory.
     */
    public static boolean secondaryWritable = false;
    public static boolean hasSecondaryStorage = false;

    public static NativeBridge nativeBridge = null;

    public static boolean ytDisableDecoder = false;
    public static boolean playServicesAvailable = true;
    public static boolean ytDisableAudio = false;
    public static boolean ytDisable = false;
    public static int[] ytPlayerOrder = {1, 2, 3, 4, 5, 6};
    public static String ytUserAgent = null;
    public static boolean ytSendErrors = false;

    public static int counter = 0;

    /**
     * Cleared inside the class-locked initAsync, so the background scan and settings load start at
     * most once per process.
     */
    public static boolean initPending = true;
    public static boolean pendingFlag;
    public static boolean optionFlag = false;


    public static void initialize(Context context) {

        try {
            PackageManager pm = context.getPackageManager();
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
            packageName = context.getPackageName();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            marketName = (String) appInfo.metaData.get("market");
        } catch (Exception e) {
            // Runs when any lookup throws, including a missing metaData bundle, and overwrites
            // versionName and packageName even if they were already read. versionCode keeps
            // whatever was assigned before the failure, 0 if the first lookup failed.
            versionName = "3.0.0";
            packageName = "zendenia.tubemate.home";
            marketName = "default";
        }

        featureEnabled = PackageChecker.hasFeature((byte) 3);

        Preferences zPref = Preferences.getInstance(context);
        // A newly created store without a "version" value is cleared. initWithCallback treats
        // version 0 as needing migration.
        if (Preferences.isNewlyCreated()) {
            if (zPref.getInt("version", 0) == 0) {
                zPref.edit().clear().commit();
            }
        }

        // Comes after the store is obtained with the context, because setupLocale reads
        // pref_ui_lang through the no-argument getInstance.
        setupLocale(context);
        playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

        if (playServicesAvailable) {
            AnalyticsTracker.getInstance(context);
        }
    }

    /**
     * Later calls return at once. The thread writes shared static fields without further locking,
     * so externalDirs and the loaded settings are not ready when this returns.
     */
    public static synchronized void initAsync(final Context context) {
        if (!initPending)
            return;

        initPending = false;

        new Thread() {
            @Override
            public void run() {
                detectStorageDirs(context);
                loadSettings();
            }
        }.start();
    }

    /**
     * Takes the first configured locale and keeps it as defaultLocale. It then applies
     * pref_ui_lang, or, when that is unset, maps a few language codes to alternatives. Example:
     * device language "nb" with no preference gives uiLang "no", which differs, so
     * setLocale(context, "no") runs. Any exception leaves the fields as far as they got.
     */
    private static void setupLocale(Context context) {
        try {
            Configuration config = context.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = config.getLocales().get(0);
            } else {
                locale = config.locale;
            }
            defaultLocale = locale;

            String uiLang = Preferences.getInstance().getString("pref_ui_lang", null);
            String lang = locale.getLanguage();
            if (uiLang == null) {
                if (lang.equals("nb") || lang.equals("nn")) {
                    uiLang = "no";
                } else if (lang.equals("he")) {
                    uiLang = "iw";
                } else if (lang.equals("id")) {
                    uiLang = "in";
                } else if (lang.equals("tl")) {
                    uiLang = "fil";
                }
            }
            if (uiLang != null && !lang.equals(uiLang)) {
                setLocale(context, uiLang);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Does nothing before KitKat, so externalDirs stays null and isPathAllowed accepts only paths
     * under storageRoot.
     */
    public static void detectStorageDirs(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] mediaDirs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaDirs = context.getExternalMediaDirs();
            } else {
                mediaDirs = StorageHelper.getExternalFilesDirs(context, null);
            }
            if (mediaDirs != null) {
                // Index 0 of the media directories is the primary volume, so storageRoot stands in
                // for it and only entries from index 1 on are added. Null entries, which the
                // platform reports for unavailable volumes, are skipped.
                hasSecondaryStorage = mediaDirs.length > 1;

                ArrayList<String> dirs = new ArrayList<String>();
                dirs.add(storageRoot);
                for (int i = 1; i < mediaDirs.length; i++) {
                    if (mediaDirs[i] != null) {
                        dirs.add(mediaDirs[i].getAbsolutePath());
                    }
                }
                externalDirs = new String[dirs.size()];
                dirs.toArray(externalDirs);

                try {
                    if (externalDirs.length > 1) {
                        // Goes three parent levels up from the first secondary directory and tries
                        // to create a timestamped probe file there. Success marks the secondary
                        // storage writable, and the probe is deleted. Any exception, such as a
                        // null entry, leaves the flag false.
                        String tempPath = mediaDirs[1].getParentFile().getParentFile().getParentFile().getAbsolutePath() + "/t_" + System.currentTimeMillis() / 1000;
                        File tempFile = new File(tempPath);
                        if (tempFile.createNewFile()) {
                            secondaryWritable = true;
                            tempFile.delete();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Any path starting with storageRoot passes. Without known secondary directories everything
     * else fails. If the secondary root is not writable, only paths under the app's secondary
     * directories pass by prefix; if it is writable, the path itself is probed by creating and
     * deleting a timestamped file, and the path passes only if the file could be created.
     */
    public static boolean isPathAllowed(String targetPath) {
        if (targetPath == null)
            return false;

        if (targetPath.startsWith(storageRoot))
            return true;

        if (externalDirs == null || externalDirs.length <= 1)
            return false;

        if (!secondaryWritable) {
            for (int i = 1; i < externalDirs.length; i++) {
                if (targetPath.startsWith(externalDirs[i])) {
                    return true;
                }
            }
        } else {
            try {
                File tempFile = new File(targetPath + "/t_" + System.currentTimeMillis() / 1000);
                if (tempFile.createNewFile()) {
                    tempFile.delete();
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Returns the cached l.cc value, computing and caching it with a one-day expiry (l.ccx) when
     * absent. After expiry the stale value is still returned while a background thread refreshes
     * both keys, so callers never wait. 24 * 3600 * 1000 = 86,400,000 ms fits in an int, so the
     * product does not overflow before it is added to the long time.
     */
    public static String getCountryCode(final Context context) {
        Preferences zPref = Preferences.getInstance();
        String cc = null;
        try {
            cc = zPref.getString("l.cc", null);
        } catch (Exception e) {
        }
        if (cc == null) {
            cc = DeviceIds.getCountryCode(context);
            try {
                zPref.put("l.cc", cc).put("l.ccx", System.currentTimeMillis() + 24 * 3600 * 1000).commit();
            } catch (Exception e) {
            }
        }
        if (zPref.getLong("l.ccx", 0L) < System.currentTimeMillis()) {
            new Thread() {
                public void run() {
                    Preferences.getInstance()
                            .put("l.cc", DeviceIds.getCountryCode(context))
                            .put("l.ccx", System.currentTimeMillis() + 24 * 3600 * 1000)
                            .commit();
                }
            }.start();
        }
        return cc;
    }

    public static String getMarketUrl(Context context, int which) {
        String url = null;
        switch (which) {
            case 0:
                if ("sk".equals(marketName) && Preferences.getInstance().getBoolean("tm.soulsk", true)) {
                    url = String.format("onestore://common/product/%s", "0000304279");
                } else {
                    url = String.format("market://details?id=%s", playerPackages[0]);
                }
                break;
            case 1:
                if ("sk".equals(marketName)) {
                    url = String.format("onestore://common/product/%s", onestoreIds[mcVariant]);
                } else if (Build.BRAND != null && "amazon".equals(Build.BRAND.toLowerCase())) {
                    url = "http://m.tubemate.net/down2.jsp?src=mp3conv";
                } else {
                    url = String.format("market://details?id=%s", mcPackages[mcVariant]);
                }
                break;
            case 2:
                if ("sk".equals(marketName)) {
                    url = String.format("onestore://common/product/%s", "0000164495");
                } else if (Build.BRAND != null && "amazon".equals(Build.BRAND.toLowerCase())) {
                    url = "http://m.tubemate.net/down2.jsp?src=mp3conv";
                } else {
                    url = String.format("market://details?id=%s", "com.AndroidA.MediaConverter");
                }
                break;
        }
        return url;
    }

    /**
     * Checks each permission through a reflective checkSelfPermission call and stops at the first
     * one not granted; an empty array returns true. If the reflective call throws, the exception
     * is logged and all permissions are reported as granted.
     */
    public static boolean hasPermissions(Activity activity, String[] permissions) {
        try {
            for (int i = 0; i < permissions.length; i++) {
                if ((Integer) StorageHelper.invoke(activity, "checkSelfPermission", permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } catch (Exception e) {
            Logger.log(e);
            return true;
        }
        return true;
    }

    /**
     * The grant result arrives later through the activity's permission callback, so true only
     * means the request was issued.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        try {
            StorageHelper.invoke(activity, "requestPermissions"
                    , new Class<?>[]{String[].class, int.class}
                    , new Object[]{permissions, requestCode});
            return true;
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }

    /**
     * If no activity handles the store link and which is 1, it falls back to the web download
     * page. Failures for 0 and 2 are dropped silently.
     */
    public static void openMarket(Context context, int which) {
        String url = getMarketUrl(context, which);
        if (url != null) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                if (which == 1) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.tubemate.net/down2.jsp?src=mp3conv")));
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    public static String getPrefJsonPath() {
        return storageRoot + "/.tubemate/pref.json";
    }

    /**
     * Copies pref_ keys from a key=value text file in appDataDir into the preference store. Two
     * folder keys are renamed, https and scrollbutton keys are skipped, and literal true/false
     * become booleans while any other value stays a string. Example: "pref_play_on_page=false"
     * stores boolean false.
     */
    public static void importPrefIni() {
        Logger.trace();
        Preferences zPref = Preferences.getInstance();
        try {
            BufferedReader br = new BufferedReader(new FileReader(storageRoot + "/.tubemate/pref.ini"));
            String line;
            while ((line = br.readLine()) != null) {
                try {
                    // A line without '=' gives idx -1, substring throws, and the inner catch skips
                    // only that line. The split is at the first '=', so "a=b=c" stores "b=c" under
                    // a.
                    int idx = line.indexOf('=');
                    String name = line.substring(0, idx);
                    String value = line.substring(idx + 1);
                    if (name.startsWith("pref_")) {
                        if (name.endsWith("folder_fixed")) {
                            name = "pref_folder";
                        } else if (name.endsWith("storage_mp3__fixed")) {
                            name = "pref_folder_audio";
                        } else if (name.endsWith("https")) {
                            continue;
                        } else if (name.endsWith("scrollbutton")) {
                            continue;
                        }
                        if ("true".equals(value) || "false".equals(value)) {
                            zPref.put(name, Boolean.parseBoolean(value));
                        } else {
                            zPref.put(name, value);
                        }
                    }
                } catch (Exception e) {
                }
            }
            br.close();

        } catch (Exception e) {
            Logger.log(e);
        }
        zPref.commit();
    }

    public static void loadPrefs() {
        Preferences.getInstance().load(getPrefJsonPath(), getPrefKeys());
    }

    public static void savePrefs() {
        Preferences.getInstance().save(getPrefJsonPath(), getPrefKeys());
    }

    private static ArrayList<String> getPrefKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("l");
        keys.add("ad_inmobi");
        keys.add("ad_mobfox");
        keys.add("ad_mm");
        keys.add("ad_smaato");
        keys.add("ad_tapit");
        keys.add("ad_admob");
        keys.add("ad_adlib");
        keys.add("ad_lsm");
        return keys;
    }

    /**
     * Copies preferences into the static fields, using the current field value as the default
     * where one is passed. It runs after every fetch attempt and from initAsync, so it must
     * tolerate repeated calls.
     */
    public static void loadSettings() {
        Preferences zPref = Preferences.getInstance();

        homeUrl = zPref.getString("host", homeUrl);

        String maxDown = zPref.getString("pref_max_down", null);
        if (maxDown != null) {
            // parseInt is not guarded here, so a non-numeric pref_max_down makes loadSettings
            // throw before the later settings are read.
            maxDownloads = Integer.parseInt(maxDown);
        }

        playOnPage = zPref.getBoolean("pref_play_on_page", playOnPage);

        ytDisableDecoder = zPref.getBoolean("yt.disable_dec", ytDisableDecoder);
        ytDisableAudio = zPref.getBoolean("yt.diable_aud", false);
        ytDisable = zPref.getBoolean("yt.disable", false);
        if (ytDisable && !indexUrl.endsWith("?xyt")) {
            indexUrl += "?xyt";
        }
        ytSendErrors = zPref.getBoolean("yt.senderr", false);

        // A missing yt_p.order makes split throw on null, and a non-numeric entry fails parseInt.
        // Both restore the default order and remove the stored key. Example: "3,1,2" gives {3, 1,
        // 2}.
        try {
            String[] list = zPref.getString("yt_p.order", null).split(",");
            ytPlayerOrder = new int[list.length];
            for (int i = 0; i < list.length; i++) {
                ytPlayerOrder[i] = Integer.parseInt(list[i]);
            }
        } catch (Exception e) {
            ytPlayerOrder = new int[]{1, 2, 3, 4, 5, 6};
            zPref.remove("yt_p.order").commit();
        }

        ytUserAgent = zPref.getString("yt_p.ua", null);

        // ConverterLauncher lowers l.ffmpf on each launch while it is below 1. Starting from 0,
        // three launches reach -3, which is below -2, so the next call stores pref_excv2 as false
        // and it stays off.
        excvEnabled = featureEnabled && zPref.getBoolean("pref_excv2", true);
        if (excvEnabled && zPref.getInt("l.ffmpf", 0) < -2) {
            zPref.put("pref_excv2", false).commit();
            excvEnabled = false;
        }

        if (featureEnabled) {
            // Before Jelly Bean the current variant is never used: the preference is forced to
            // legacy and stored.
            mcVariant = zPref.getBoolean("pref_mc_legacy", false) ? 0 : 1;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && mcVariant == 1) {
                zPref.put("pref_mc_legacy", true).commit();
                mcVariant = 0;
            }

            mcPackages[0] = zPref.getString("mc.pkg_legacy", null);
            mcPackages[1] = zPref.getString("mc.pkg", null);
            onestoreIds[0] = zPref.getString("mc.onestore_id_legacy", null);
            onestoreIds[1] = zPref.getString("mc.onestore_id", null);
            mcMinVersions[0] = zPref.getInt("mc.min_ver_legacy", 27);
            mcMinVersions[1] = zPref.getInt("mc.min_ver", 70);
        }
    }

    /**
     * Called on the main thread from the Firebase listener, on a worker thread after an HTTP
     * fetch, or synchronously before initWithCallback returns when the cached config is still
     * fresh.
     */
    public interface InitCallback {
        void onFinished();
    }

    /**
     * Version 0 means no migration yet: an existing pref.json is loaded, otherwise pref.ini is
     * imported. Any version below 1 then merges the bundled pref.json asset. Errors are logged,
     * and the remote step still runs.
     */
    public static void initWithCallback(final Context context, final InitCallback callback) {
        final Preferences zPref = Preferences.getInstance();
        try {
            int version = zPref.getInt("version", 0);

            if (version == 0) {
                if (new File(getPrefJsonPath()).exists()) {
                    loadPrefs();
                } else {
                    importPrefIni();
                }
            }

            if (version < 1) {
                JSONObject json = AssetReader.readJson(context, "pref.json");
                zPref.putAll(json, null).commit();
            }
        } catch (Exception e) {
            Logger.log(e);
        }

        // "firebase" selects Remote Config. Any other value, "" by default, is passed to
        // checkRemoteConfig as a path or full URL.
        String from = zPref.getString("from", "");
        if ("firebase".equals(from)) {
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // fetch(0L) asks for no cache expiration. A throttled failure still reloads settings
            // and finishes, skipping the HTTP path. Other failures fall back to the "from2" path.
            remoteConfig.fetch(0L).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        remoteConfig.activateFetched();
                        JSONObject json = new JSONObject();
                        for (String key : remoteConfig.getKeysByPrefix(null)) {
                            try {
                                Object value = remoteConfig.getString(key);
                                // Values shaped like a JSON object are parsed so putAll stores
                                // structured data, and a parse error drops only that key. Since
                                // '.' does not match line breaks, an object spanning lines stays a
                                // string.
                                if (((String) value).matches("^\\{.*\\}$")) {
                                    value = new JSONObject(remoteConfig.getString(key));
                                }
                                json.put(key, value);
                            } catch (Exception e) {
                            }
                        }

                        Preferences.getInstance().putAll(json, null).commit();

                        AppConfig.loadSettings();
                        callback.onFinished();
                    } else {
                        if (task.getException() instanceof FirebaseRemoteConfigFetchThrottledException) {
                            AppConfig.loadSettings();
                            callback.onFinished();
                        } else {
                            String from2 = Preferences.getInstance().getString("from2", "");
                            checkRemoteConfig(context, from2, callback);
                        }
                    }
                }
            });
        } else {
            checkRemoteConfig(context, from, callback);
        }
    }

    /**
     * Fetches at most once per 30 minutes, tracked by l.cfx. While that time is still ahead, only
     * the callback runs, without reloading settings. Otherwise a worker thread builds the URL,
     * merges the JSON reply and stamps the next allowed time; failures are logged, and
     * loadSettings and the callback run either way.
     */
    public static void checkRemoteConfig(final Context context, final String path, final InitCallback callback) {
        final Preferences prefs = Preferences.getInstance();
        if (prefs.getLong("l.cfx", 0L) < System.currentTimeMillis()) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Locale deviceLocale = context.getResources().getConfiguration().locale;
                        String cc = getCountryCode(context);

                        // Drops anything from the first '_' on, e.g. "1.2_x" is sent as ver=1.2.
                        String ver = versionName.contains("_")
                                ? versionName.substring(0, versionName.indexOf('_'))
                                : versionName;

                        String url = String.format("%s%s?t=json&ver=%s&pkg=%s&m=%s&vc=%d&sdk=%s&l=%s&c=%s&km=%s&dv=%s"
                                , path.startsWith("http") ? "" : String.format("http://%s/", homeUrl)
                                , path
                                , ver
                                , packageName
                                , URLEncoder.encode(Build.MODEL)
                                , versionCode
                                , Build.VERSION.SDK_INT
                                , deviceLocale != null && deviceLocale.getLanguage() != null ? deviceLocale.getLanguage() : "en"
                                , cc
                                , marketName
                                , prefs.getInt("yt_dec.s_ver", 0)
                        );
                        String res = Downloader.getInstance().fetch(url);
                        JSONObject json = new JSONObject(res);

                        prefs.putAll(json, null);
                        // 30 * 60 * 1000 = 1,800,000 ms. The stamp is written only after a
                        // successful parse, so a failed fetch is retried on the next call.
                        prefs.put("l.cfx", System.currentTimeMillis() + 30 * 60 * 1000);
                        prefs.commit();
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                    AppConfig.loadSettings();
                    callback.onFinished();
                }
            }).start();


        } else {
            callback.onFinished();
        }
    }

    /**
     * Initialises the downloader, then applies the speed limit (default "50") and any stored
     * proxy. A value that fails to parse or apply is removed, so the next start falls back to the
     * default.
     */
    public static void applyPrefs(Context context) {
        Preferences zPref = Preferences.getInstance();

        Downloader.init(context);
        try {
            Downloader.setSpeedLimit(Integer.parseInt(zPref.getString("pref_speed_limit", "50")));
        } catch (Exception e) {
            zPref.remove("pref_speed_limit").commit();
        }

        try {
            String proxy = zPref.getString("pref_conn_proxy", null);
            if (proxy != null) {
                setProxy(context, proxy);
            }
        } catch (Exception e) {
            zPref.remove("pref_conn_proxy").commit();
        }
    }

    public static void setProxy(Context context, String proxy) {
        Preferences zPref = Preferences.getInstance();

        // A rejected address causes the stored pref_conn_proxy to be overwritten with null.
        if (!ProxySettings.setProxyFromAddress(context.getApplicationContext(), proxy)) {
            zPref.put("pref_conn_proxy", null).commit();
        }
    }

    public static void setLocale(Context context, String lang) {
        locale = PackageChecker.toLocale(lang, defaultLocale);
    }
}
