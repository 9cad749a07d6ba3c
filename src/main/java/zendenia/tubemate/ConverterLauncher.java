/*
 * Hands media conversion jobs to an external converter app chosen by AppConfig.mcVariant.
 * startConversion checks the installed converter's version, maps the target code and DownloadItem
 * to input, output and metadata strings, and passes them to launchConverter. launchConverter packs
 * these into an explicit EXTERN_CONVERT intent and starts it. AppConfig.loadSettings must have
 * filled mcPackages and mcMinVersions first.
 */
package zendenia.tubemate;

import android.content.Context;
import android.content.Intent;

import com.valrolin.util.Logger;
import com.valrolin.util.PackageChecker;
import com.valrolin.util.Preferences;

import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;

import java.io.File;

public class ConverterLauncher {

    public static void launchConverter(Context context, int id, int command, String inFile, String outFile, String meta, boolean deleteInput) {
        try {
            Intent starter = new Intent("EXTERN_CONVERT");
            starter.putExtra("CMD", command);
            starter.putExtra("ID", id);
            starter.putExtra("PKG", AppConfig.packageName);
            starter.putExtra("ACTIVITY", "TubeMate");
            starter.putExtra("INPUT", inFile);
            if (outFile != null) {
                starter.putExtra("OUTPUT", outFile);
            }
            if (meta != null) {
                starter.putExtra("META", meta);
            }
            // The extra is sent only when false, so it is absent whenever the input should be
            // deleted.
            if (deleteInput == false) {
                starter.putExtra("DEL_INPUT", deleteInput);
            }
            // Explicit component in the selected mc package: variant 0 targets MainActivity,
            // variant 1 BaseActivity.
            starter.setClassName(AppConfig.mcPackages[AppConfig.mcVariant]
                    , AppConfig.mcPackages[AppConfig.mcVariant] + (AppConfig.mcVariant == 0 ? ".MainActivity" : ".BaseActivity"));


            Preferences zPref = Preferences.getInstance();
            starter.putExtra("USE_SHINE", zPref.getBoolean("pref_mc_mp3_shine", true));

            // Needed because context may be a non-activity context.
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(starter);

            // adjust ffmpeg failure counter
            int ffmpegFailures = zPref.getInt("l.ffmpf", 0);
            // Counts down only while the value is below 1, e.g. 0 becomes -1, then -2.
            // AppConfig.loadSettings switches pref_excv2 off once the value drops below -2.
            if (ffmpegFailures < 1) {
                zPref.put("l.ffmpf", ffmpegFailures-1).commit();
            }
        } catch (Exception e) {
            // Failures, including no matching activity, are only logged, and the caller gets no
            // signal.
            Logger.log(e);
        }
    }

    /**
     * Returns the checkConverterVersion state: -1 means not installed, 0 means too old and 1 means
     * usable. Only state 1 launches anything. A positive target merges the .m4v and .m4a halves
     * into the item's path and is sent as -2. -9 converts to .mp4, -8 joins numbered parts, and -7
     * extracts audio into the audio folder. Target 0 never launches.
     */
    public static int startConversion(Context context, int target, DownloadItem item) {
        int converterState = checkConverterVersion(context);
        if (converterState == 1) {

            String input = null, output = null, meta = null;
            Preferences zPref = Preferences.getInstance(context);
            boolean albumArt = zPref.getBoolean("pref_album_art", true);
            if (target > 0) {
                input = String.format("%s/%s.%s:%s/%s.%s", item.folder,
                        item.getBaseName(), context.getString(R.string.ext_m4v), item.folder, item.getBaseName(), context.getString(R.string.ext_m4a));
                output = item.getFullPath();
                target = -2;
            } else if (target == -9)
            {
                input = item.getFullPath();
                output = item.getFullPath().substring(0, item.getFullPath().lastIndexOf('.')) + ".mp4";
            } else if (target == -8) // merge
            {
                int i = 0;
                String inputs = "";
                while (true) {
                    // Collects base_0.ext, base_1.ext, and so on until a number is missing, joined
                    // with ':'. If base_0 is absent, inputs stays empty and substring(0, -1)
                    // throws out of this method.
                    String path = String.format("%s/%s_%d.%s", item.folder, item.getBaseName(), i, item.getExtension());
                    if (new File(path).exists() == false) {
                        break;
                    }
                    inputs += path + ":";
                    i++;
                }
                input = inputs.substring(0, inputs.length() - 1);
                output = item.getFullPath();
            } else {
                input = item.getFullPath();
                if (target == -7) // audio
                {
                    output = String.format("%s/%s", zPref.getString("pref_folder_audio", AppConfig.storageRoot + "/mp3"), item.getBaseName());
                    if (albumArt) {
                        meta = String.format("|-metadata|art_uri=%s", item.getImageUrl());
                    }
                }
            }
            // Item tags replace any art_uri set above. The local image path, not the URL, is used
            // for art.
            if (item.mediaTag != null) {
                meta = (item.mediaTag.title != null ? String.format("|-metadata|title=%s", item.mediaTag.title) : "")
                        + (item.mediaTag.album != null ? String.format("|-metadata|album=%s", item.mediaTag.album) : "")
                        + (item.mediaTag.artist != null ? String.format("|-metadata|artist=%s", item.mediaTag.artist) : "")
                        + (albumArt && item.getImagePath() != null ? String.format("|-metadata|art_uri=%s", item.getImagePath()) : "");
            }
            if (target != 0) {
                // The input is deleted for every target except -7, whose source file is kept.
                launchConverter(context, item.itemId, target, input, output, meta, target != -7);
            }
        }
        return converterState;
    }

    public static int checkConverterVersion(Context context) {
        // A version of 0 is taken as not installed. Example: with minimum 70, version 80 gives 1
        // and version 50 gives 0.
        int version = PackageChecker.getVersionCode(context, AppConfig.mcPackages[AppConfig.mcVariant]);
        return version == 0 ? -1 : (version >= AppConfig.mcMinVersions[AppConfig.mcVariant]) ? 1 : 0;
    }

}
