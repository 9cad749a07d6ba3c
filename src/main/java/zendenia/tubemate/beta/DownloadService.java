/*
 * A bound service that owns the list of download items and runs their transfers. download records
 * one item per video in TubeDatabase and queues it on a fixed thread pool. Each worker fetches the
 * file, or its two parts, with Downloader, then posts finished back to the main thread, which
 * beeps, starts conversions, updates the media library and notifies the ListCallbacks. items is a
 * single shared list, newest first, handed to clients as is. running counts unfinished transfers,
 * and the service stops itself when it reaches zero.
 */
package zendenia.tubemate.beta;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.valrolin.proxy.DownloadObserver;
import com.valrolin.proxy.Downloader;
import com.valrolin.proxy.HttpStatusException;
import com.valrolin.util.FileUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;
import com.valrolin.util.service.EventBus;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.AppException;
import zendenia.tubemate.ConverterLauncher;
import zendenia.tubemate.browser.CaptionManager;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.StreamFormat;
import zendenia.tubemate.core.TubeDatabase;
import zendenia.tubemate.core.VideoInfo;
import zendenia.tubemate.subtitle.SubtitleLoader;
import zendenia.tubemate.v2.BeepPlayer;
import zendenia.tubemate.v2.callback.ListCallback;
import zendenia.tubemate.v2.download.DownloadJob;
import zendenia.tubemate.v2.download.MediaLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps and runs the downloads; bound through EventBus. The items are read from TubeDatabase when
 * the service is created; a job's videos are fetched with Downloader, at
 * most AppConfig.maxDownloads at once, into pref_folder (pref_folder_audio for audio).
 */
public class DownloadService extends Service {
    /** Bits of DownloadItem.flags: being fetched, or failed. */
    public static final int FLAG_RUNNING = 1, FLAG_FAILED = 2;

    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Set true at the end of onCreate, after the items are loaded.
     */
    public boolean ready;
    /**
     * Newest first: loaded in descending id order, and new items are inserted at index 0. Worker
     * threads read it through indexOf while the main thread changes it.
     */
    private final ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
    /**
     * Iteration goes over a snapshot, so a callback may register or unregister during a
     * notification without disturbing the loop; progress notifications run on worker threads.
     */
    private final List<ListCallback> listCallbacks = new CopyOnWriteArrayList<ListCallback>();
    /**
     * Created with the service on the main thread, and used to bring each finished transfer back
     * to that thread.
     */
    private final Handler handler = new Handler();
    private TubeDatabase db;
    private BeepPlayer beep;
    private ExecutorService executor;
    /**
     * Transfers started and not yet finished; incremented in start and decremented in finished.
     */
    private int running;

    @Override
    public void onCreate() {
        super.onCreate();
        db = TubeDatabase.getInstance(this);
        beep = new BeepPlayer(this);
        // The pool size caps how many transfers run at once; further ones wait in the executor's
        // queue.
        executor = Executors.newFixedThreadPool(AppConfig.maxDownloads);
        items.addAll(db.queryItems("id DESC"));
        ready = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new EventBus.LocalBinder(this);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running workers and drops the queued ones.
        executor.shutdownNow();
        beep.release();
        super.onDestroy();
    }

    public List<DownloadItem> getItems() {
        return items;
    }

    /** The callback runs once the items are loaded: at once, as onCreate loads them. */
    public void setOnReadyCallback(ReadyCallback callback) {
        callback.onReady();
    }

    /** The callback gets the items at once, then each change. */
    public void registerListCallback(ListCallback callback) {
        listCallbacks.add(callback);
        // The callback gets the live list, not a copy.
        callback.onListLoaded(items);
    }

    /**
     * Records and starts one download for each video of the job, in the job's format or the one
     * VideoInfo.findPreferredFormat falls back to.
     */
    public void download(DownloadJob job) {
        Preferences prefs = Preferences.getInstance();
        for (VideoInfo info : job.items) {
            StreamFormat format = info.findPreferredFormat(job.formatCode);
            // A video with no usable format is skipped without any record.
            if (format == null) continue;
            // The format table's second entry is a string resource that gives the file extension.
            String ext = getString(CaptionManager.getFormatInfo(format.formatCode)[1]);
            String folder = DownloadItem.isAudio(ext) ? prefs.getString("pref_folder_audio", AppConfig.storageRoot + "/mp3")
                    : prefs.getString("pref_folder", AppConfig.storageRoot + "/Video");
            // Characters not allowed in file names become "_", e.g. "a/b: c?" gives "a_b_ c_".
            String name = (info.title != null ? info.title : info.videoId).replaceAll("[\\\\/:*?\"<>|]", "_");
            // A job code of 100000 or more adds 100000 to the stored format, which finished later
            // reads to start an extra conversion.
            DownloadItem item = new DownloadItem(info, folder + "/" + name + "." + ext, format.formatCode + (job.formatCode >= 100000 ? 100000 : 0));
            // The id is taken as one above the highest stored id before the insert.
            item.itemId = db.getMaxId() + 1;
            db.insertItem(item);
            items.add(0, item);
            start(item, info, format);
        }
        // One notification after all the videos, not one per item.
        notifyListChanged();
    }

    private void start(final DownloadItem item, final VideoInfo info, final StreamFormat format) {
        // Set before queuing, so the item shows as running while it waits for a free thread.
        item.flags = FLAG_RUNNING;
        running++;
        // A video-only format comes with its audio apart, as .m4v and .m4a, for the converter to join.
        final int secondary = CaptionManager.getFormatInfo(format.formatCode)[4];
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String base = item.folder + "/" + item.getBaseName();
                String fail = null;
                try {
                    // A format with no secondary part is fetched straight to the final path;
                    // otherwise both parts are fetched in turn, and a failure in the first stops
                    // the second.
                    if (secondary == 0) {
                        transfer(item, format.urls.get(0), item.getFullPath());
                    } else {
                        transfer(item, format.urls.get(0), base + "." + getString(R.string.ext_m4v));
                        transfer(item, info.getFormat(secondary).urls.get(0), base + "." + getString(R.string.ext_m4a));
                    }
                    // downloaded then holds the bytes of all parts, because transfer adds each
                    // part's count onto the earlier total.
                    item.totalSize = item.downloaded;
                    db.updateItem(item, 2);
                    if (info.siteId == 5 && info.pageUrl != null) {
                        new SubtitleLoader(info.pageUrl).exportTracks(AppConfig.locale.getLanguage(), base + ".smi", info.pageUrl);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                    fail = e.toString();
                    // The status code is taken from HttpStatusException, and 0 is used for any
                    // other failure.
                    AnalyticsTracker.getCurrent().trackException(e instanceof HttpStatusException ? ((HttpStatusException) e).statusCode : 0, e, false);
                }
                // Tracked for success and failure alike, with fail null on success.
                AnalyticsTracker.getCurrent().trackVirtualSpend(info, item.format, true, fail, DownloadService.this);
                // Replaces FLAG_RUNNING with the outcome before finished runs on the main thread.
                item.flags = fail == null ? 0 : FLAG_FAILED;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finished(item, secondary);
                    }
                });
            }
        });
    }

    private void transfer(final DownloadItem item, String url, String path) throws IOException, HttpStatusException {
        // The bytes of earlier parts, so a second part continues the count, e.g. a 30 MB video
        // part followed by an audio part gives 30 MB plus the audio bytes so far.
        final long before = item.downloaded;
        Downloader downloader = Downloader.obtain();
        downloader.addListener(new DownloadObserver() {
            private long shown;

            @Override
            public void setDownloadedBytes(long downloadedBytes) {
                item.downloaded = before + downloadedBytes;
            }

            @Override
            public void onStatusChanged(int statusCode, Bundle data) {
                // The total likewise adds this part's reported length onto the earlier parts.
                item.totalSize = before + data.getLong("length");
                db.updateItem(item, 2);
            }

            @Override
            public boolean getInstallAfterDownload() {
                return false;
            }

            @Override
            public void onProgress(long totalBytes, long[][] transferedBytes) {
                // Listeners hear of progress at most once every 500 ms, however often Downloader
                // reports.
                if (System.currentTimeMillis() - shown > 500) {
                    shown = System.currentTimeMillis();
                    // indexOf gives -1 when the item was removed while it was still downloading.
                    int position = items.indexOf(item);
                    for (ListCallback callback : listCallbacks) callback.onItemChanged(position);
                }
            }

            @Override
            public int getRetryCount() {
                return 2;
            }
        });
        downloader.download(url, new File(path));
    }

    /** On the main thread: beeps, hands MP3 and merge formats to the converter, adds the file to the library. */
    private void finished(DownloadItem item, int secondary) {
        // A failed item only refreshes the list and counts toward stopping.
        if (item.flags == 0) {
            beep.play(0);
            // Items marked with the 100000 offset in download get a conversion with target -7.
            if (item.format >= 100000) convert(-7, item);
            // A split download goes to the converter with the secondary format as the target; only
            // single-file items are added to the media library here.
            if (secondary != 0) convert(secondary, item);
            else MediaLibrary.getInstance(getApplicationContext()).addItem(item);
        }
        notifyListChanged();
        // Stops the service once every started transfer has finished.
        if (--running == 0) stopSelf();
    }

    private void convert(int target, DownloadItem item) {
        int res = ConverterLauncher.startConversion(this, target, item);
        // Any result other than 1 shows a message: -1 gets the converter_missing text, and any
        // other value the converter_too_old one.
        if (res != 1) {
            Toast.makeText(this, res == -1 ? R.string.converter_missing : R.string.converter_too_old, Toast.LENGTH_LONG).show();
        }
    }

    /** Moves the item's file into folder and records the new path. */
    public void saveTo(DownloadItem item, String folder) throws AppException {
        File from = new File(item.getFullPath());
        File to = new File(folder, item.fileName);
        // A rename can fail, e.g. across storage volumes; the file is then copied and the source
        // deleted.
        if (!from.renameTo(to)) {
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                FileUtils.copy(in, out);
            } catch (IOException e) {
                // A failed copy leaves the item's folder and row unchanged.
                throw new AppException(e.getMessage());
            }
            from.delete();
        }
        item.folder = folder;
        db.updateItem(item, 1);
        notifyListChanged();
    }

    /** Drops the items and their rows, and their files when deleteFiles is set. */
    public void remove(List<DownloadItem> list, boolean deleteFiles) {
        for (DownloadItem item : list) {
            // The delete result is ignored, so a file that is already gone doesn't stop the
            // removal.
            if (deleteFiles) new File(item.getFullPath()).delete();
            db.deleteItem(item.itemId);
            // Removed by equals from the shared list, which listeners see on the next
            // notification.
            items.remove(item);
        }
        notifyListChanged();
    }

    private void notifyListChanged() {
        for (ListCallback callback : listCallbacks) callback.onListChanged();
    }
}
