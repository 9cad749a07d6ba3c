/*
 * Holds the items, format code and metadata choice of one download; DownloadController's prompts
 * may change the code and choice.
 */
package zendenia.tubemate.v2.download;

import zendenia.tubemate.core.VideoInfo;

import java.util.ArrayList;

public class DownloadJob {
    public int formatCode;
	public final ArrayList<VideoInfo> items;
	public boolean editMeta = true;
	
	public DownloadJob(ArrayList<VideoInfo> items, int formatCode) {
		this.items = items;
		this.formatCode = formatCode;
	}
}
