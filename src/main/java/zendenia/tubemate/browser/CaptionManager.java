/*
 * Maps download format codes to fixed rows of resource ids, kept in a static SparseArray that is
 * filled once when the class loads. getFormatInfo reads a row, or builds one for an unknown code.
 * Two label helpers turn a download or a found video into display text.
 */
package zendenia.tubemate.browser;

import android.util.SparseArray;

import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.SiteRegistry;
import zendenia.tubemate.core.VideoInfo;

/**
 * The table of download formats. getFormatInfo gives {code, extension string, quality string or 0,
 * source code for an MP3 conversion or 0, secondary (audio) format or 0}. Codes of 100000 and up are
 * MP3s converted from the format code - 100000.
 */
public class CaptionManager {
    /**
     * The audio format paired with the video-only MP4 rows 133 and 134, placed in their secondary
     * slot.
     */
    public static final int defaultSecondaryFormat = 140;

    /**
     * Keyed by format code. Each row repeats its own code in slot 0, so a caller holding only the
     * row still knows the code.
     */
    private static final SparseArray<int[]> formats = new SparseArray<int[]>();

    static {
        put(18, R.string.ext_mp4, 0, 0, 0);
        put(36, R.string.ext_3gp, R.string.postfix_low, 0, 0);
        put(133, R.string.ext_mp4, R.string.postfix_low, 0, defaultSecondaryFormat);
        put(134, R.string.ext_mp4, 0, 0, defaultSecondaryFormat);
        put(140, R.string.ext_m4a, R.string.postfix_128k, 0, 0);
        put(141, R.string.ext_m4a, R.string.postfix_256k, 0, 0);
        // MP3 rows name their source in slot 3, always the code minus 100000: 100018 converts from
        // 18.
        put(100018, R.string.ext_mp3, R.string.postfix_128k, 18, 0);
        put(100140, R.string.ext_mp3, R.string.postfix_128k, 140, 0);
        put(100141, R.string.ext_mp3, R.string.postfix_256k, 141, 0);
    }

    private static void put(int code, int ext, int quality, int source, int secondary) {
        formats.put(code, new int[]{code, ext, quality, source, secondary});
    }

    /** An unknown code is taken as a plain MP4 video, or as an MP3 from 100000 up. */
    public static int[] getFormatInfo(int code) {
        int[] info = formats.get(code);
        if (info == null) {
            // Example: 100022 is not in the table, so it becomes {100022, mp3, 0, 22, 0}, and 22
            // becomes {22, mp4, 0, 0, 0}. These fallback rows are new arrays and are never stored.
            // Known codes return the stored array itself, so callers must not write into it.
            info = code >= 100000 ? new int[]{code, R.string.ext_mp3, 0, code - 100000, 0} : new int[]{code, R.string.ext_mp4, 0, 0, 0};
        }
        return info;
    }

    /** A download's label: its file type, e.g. "MP4". */
    public static String getItemLabel(DownloadItem item) {
        return item.getExtension().toUpperCase();
    }

    /** A found video's label: the name of its site, "Web" for other sites. */
    public static String getVideoLabel(VideoInfo vi) {
        // A siteId outside 0 to getSiteCount()-1, such as -1, yields null and so "Web". A null
        // first entry in siteUrls also falls back to "Web".
        String name = vi.siteId >= 0 && vi.siteId < SiteRegistry.getSiteCount() ? SiteRegistry.siteUrls[vi.siteId][0] : null;
        return name == null ? "Web" : name;
    }
}
