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

    public static void launchConverter(Context context, int id, int eCmd, String inFile, String outFile, String meta, boolean deleteInput) {
        try {
            Intent starter = new Intent("EXTERN_CONVERT");
            starter.putExtra("CMD", eCmd);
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
            if (deleteInput == false) {
                starter.putExtra("DEL_INPUT", deleteInput);
            }
            starter.setClassName(AppConfig.mcPackages[AppConfig.mcVariant]
                    , AppConfig.mcPackages[AppConfig.mcVariant] + (AppConfig.mcVariant == 0 ? ".MainActivity" : ".BaseActivity"));


            Preferences zPref = Preferences.getInstance();
            starter.putExtra("USE_SHINE", zPref.getBoolean("pref_mc_mp3_shine", true));

            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(starter);

            // adjust ffmpeg failure counter
            int ffmpegFailures = zPref.getInt("l.ffmpf", 0);
            if (ffmpegFailures < 1) {
                zPref.put("l.ffmpf", ffmpegFailures-1).commit();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    public static int startConversion(Context context, int eTarget, DownloadItem item) {
        int res = checkConverterVersion(context);
        if (res == 1) {

            String input = null, output = null, meta = null;
            Preferences zPref = Preferences.getInstance(context);
            boolean pref_album_art = zPref.getBoolean("pref_album_art", true);
            if (eTarget > 0) {
                input = String.format("%s/%s.%s:%s/%s.%s", item.folder,
                        item.getBaseName(), context.getString(R.string.ext_m4v), item.folder, item.getBaseName(), context.getString(R.string.ext_m4a));
                output = item.getFullPath();
                eTarget = -2;
            } else if (eTarget == -9)
            {
                input = item.getFullPath();
                output = item.getFullPath().substring(0, item.getFullPath().lastIndexOf('.')) + ".mp4";
            } else if (eTarget == -8) // merge
            {
                int i = 0;
                String t = "";
                while (true) {
                    String path = String.format("%s/%s_%d.%s", item.folder, item.getBaseName(), i, item.getExtension());
                    if (new File(path).exists() == false) {
                        break;
                    }
                    t += path + ":";
                    i++;
                }
                input = t.substring(0, t.length() - 1);
                output = item.getFullPath();
            } else {
                input = item.getFullPath();
                if (eTarget == -7) // audio
                {
                    output = String.format("%s/%s", zPref.getString("pref_folder_audio", AppConfig.storageRoot + "/mp3"), item.getBaseName());
                    if (pref_album_art) {
                        meta = String.format("|-metadata|art_uri=%s", item.getImageUrl());
                    }
                }
            }
            if (item.mediaTag != null) {
                meta = (item.mediaTag.title != null ? String.format("|-metadata|title=%s", item.mediaTag.title) : "")
                        + (item.mediaTag.album != null ? String.format("|-metadata|album=%s", item.mediaTag.album) : "")
                        + (item.mediaTag.artist != null ? String.format("|-metadata|artist=%s", item.mediaTag.artist) : "")
                        + (pref_album_art && item.getImagePath() != null ? String.format("|-metadata|art_uri=%s", item.getImagePath()) : "");
            }
            if (eTarget != 0) {
                launchConverter(context, item.itemId, eTarget, input, output, meta, eTarget != -7);
            }
        }
        return res;
    }

    public static int checkConverterVersion(Context context) {
        int version = PackageChecker.getVersionCode(context, AppConfig.mcPackages[AppConfig.mcVariant]);
        return version == 0 ? -1 : (version >= AppConfig.mcMinVersions[AppConfig.mcVariant]) ? 1 : 0;
    }

}
