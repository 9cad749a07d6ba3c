/*
 * Holds one format of a video: its code, display label, annotation, size and media URLs, which are
 * set separately through setUrls.
 */
package zendenia.tubemate.core;

import java.util.ArrayList;

public class StreamFormat {
	public int formatCode;
	public long size;
	public String label, annotation;
	/**
	 * PlaylistEntry uses the first URL; the list stays null until setUrls.
	 */
	public ArrayList<String> urls;

	public StreamFormat(int code, String aLabel, String aAnnotation) {
		formatCode = code;
		label = aLabel;
		annotation = aAnnotation;
	}

	public StreamFormat(int code, String aLabel, String aAnnotation, long aSize) {
		formatCode = code;
		label = aLabel;
		annotation = aAnnotation;
		size = aSize;
	}

	public void setUrls(ArrayList<String> aUrls) {
		urls = aUrls;
	}

	public ArrayList<String> getUrls() {
		return urls;
	}
}
