/*
 * Downloads an APK on its own thread and, unless installAfterDownload is cleared, then opens a
 * chooser to install it. start reports onStart to the listener before the thread runs. The
 * downloader calls back into this object as a DownloadObserver: setDownloadedBytes stores the
 * count, and onProgress forwards it with the total. A run ends with one onError call, carrying the
 * exception on failure or null once the download and install prompt are done.
 */
package zendenia.tubemate.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valrolin.proxy.DownloadObserver;
import com.valrolin.proxy.Downloader;
import com.valrolin.util.FileUtils;

import zendenia.tubemate.beta.R;

import java.io.File;

public class ApkDownloadThread extends Thread implements DownloadObserver {
	
	public interface DownloadListener2 {
		void onStart(ApkDownloadThread downloadThread, String downloadUrl, String destinationPath);
		void onError(Exception e);
		void onProgress(long downloadedBytes, long totalBytes);
	}

	/**
	 * Latest count from setDownloadedBytes, paired with the total in onProgress.
	 */
	long 		downloadedBytes = 0;

	public boolean installAfterDownload = true;
	
    private final Context context;
    private final DownloadListener2 listener;
    private final String apkUrl;
	private final String filePath;
    
	public ApkDownloadThread(Context context, String apkUrl, String filePath, DownloadListener2 listener) {
		this.context = context;
		this.filePath = filePath;
		this.apkUrl = apkUrl;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		try {
			// An earlier file at the path is removed so the download starts from zero.
			File file = FileUtils.fileFor(filePath);
			if (file.exists())
				file.delete();
			
			Downloader downloader = Downloader.obtain();
			downloader.addListener(this);
			
			// A stored ETag for this URL, when there is one, is handed to the downloader before
			// fetching.
			String etag = Downloader.getEtag(apkUrl);
			if (etag != null)
				downloader.applyEtag(etag);
			
			downloader.download(apkUrl, file);
			
			if (installAfterDownload) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				context.startActivity(Intent.createChooser(intent, context.getString(R.string.install)));
			}
		} catch (Exception e) {
			listener.onError(e);
			return;
		} catch (Throwable t) {
			listener.onError(null);
			throw t;
		}
		// a null error signals that the download finished
		listener.onError(null);
	}
	
	@Override
	public synchronized void start() {
		listener.onStart(this, apkUrl, filePath);
		super.start();
	}

    // implements DownloadObserver =============================================
	@Override
    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }
    
    @Override
    public void onStatusChanged(int statusCode, Bundle data) {
    }

    @Override
    public boolean getInstallAfterDownload() {
        return installAfterDownload;
    }
    
    @Override
	public void onProgress(long totalBytes, long[][] transferedBytes) {
		listener.onProgress(downloadedBytes, totalBytes);
	}

	@Override
	public int getRetryCount() {
		return 0;
	}
}
