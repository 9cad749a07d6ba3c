/*
 * Static registry of video sites: a table with one row per site and one column per kind of URL or
 * script, plus a parallel icon array. The row index is the site id that siteIdForUrl derives from
 * a URL's host, and getSiteUrl, getSiteIcon and isUnsupportedSite all take that id. getSiteUrl
 * fills the table's format patterns and falls back to row 1 for missing home or search entries,
 * while useHttps picks the scheme for row 1. getSiteNameFromUrl works on the URL text alone and
 * does not use the table.
 */
package zendenia.tubemate.core;

import zendenia.tubemate.beta.R;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class SiteRegistry {
	/**
	 * Read by getSiteUrl only for row 1's home and search patterns, where it fills the first %s
	 * with "s" or with nothing.
	 */
	public static boolean useHttps;
	
	/**
	 * Rows are indexed by site id, and columns follow the header: 0 name, 1 home, 2 search, 3
	 * video page, 4 thumbnail, 5 script; null means the site has no such entry. Patterns hold %s
	 * placeholders filled by String.format, so a literal percent must be written as %%. Row 0
	 * stands for generic web sites and has no name or home. The script in row 5 adds a styled
	 * button to video thumbnails; clicking it passes the video id, source URL, size as WxH and
	 * subtitle URL to tubemate.a with command 6.
	 */
	public static final String[][] siteUrls = {
		//Name      Home                                                   Search                                         Video Page                                   Thumbnail                                                                                               Script
		{ null,     null,                                                  "http://www.google.com/search?q=%s&tbm=vid",   "http://i.tubemate.net/api/video.html?v=%s", null,                                                                                   null }, // generic web sites
		{ "YouTube","http%s://m.youtube.com/",                             "http%s://m.youtube.com/results?q=%s",         "http://youtu.be/%s",                        "http://i4.ytimg.com/vi/%s/hqdefault.jpg",                                                              "javascript:{function tgetT(){var t=document.title; if(t==null) return ''; var i=t.indexOf(' - YouTube'); return (i!=-1)?t.substring(0,i):t;}}" },
		{ "DailyMotion", "http://www.dailymotion.com",                     "http://www.dailymotion.com/relevance/search/%s", "http://www.dailymotion.com/video/%s",   null,                                                                                                   null  },
		{ "YouKu",  "http://www.youku.com",                                "http://www.soku.com/m/y/video?q=%s",          "http://v.youku.com/v_show/id_%s.html",      null,                                                                                                   "javascript:{function tgetT(){return document.title;}}" },
		{ "Vimeo",  "http://vimeo.com",                                    "http://vimeo.com/m/search?q=%s",              "http://vimeo.com/%s",                       null,                                                                                                   "javascript:{function tgetT(){return document.title;}}"  },
		{ "FaceBook", "http://www.facebook.com",                           "http://www.google.com/search?q=%s%%20site:facebook.com&tbm=vid", 
                                                                                                                          "https://m.facebook.com/story.php?story_fbid=%s&id=1", null,
				"javascript:{var s=document.createElement('style');" + // attach style
				"s.type='text/css';" + 
				"s.innerHTML=\".tm_x " + // downloadIcon class
				    "{background:red;" + 
				    "border-radius:50%;" + // circle
				    "font-weight:bolder;" + 
				    "text-decoration:underline;" + 
				    "color:white;" + 
				    "text-align:center;" + 
				    "line-height:60px;" + 
				    "font-size:250%;" + 
				    "width:60px;" + 
				    "height:60px;" + 
				    "margin:4px;" + 
				    "float:right}\";" + 
				"document.getElementsByTagName('head')[0].appendChild(s);" + 
				// and now the function:
				"tm_x=function(){" + 
				  "var a=document.getElementsByClassName('_53mw');" + // get all thumbnails
				  "for(var i=document.getElementsByClassName('tm_x').length; " + 
				       // pick up where we left off in case more were added since last check
				       "i < a.length ; i++){var b=a[i];" + // always assign thumbnail to b
				       "var d=document.createElement('DIV');" + // attach download button
				       "var c=JSON.parse(b.getAttribute('data-store'));" + // check data-store for download info
				       "if(c != null){" + // data-store exists
				           "b=b.parentElement;" + // keep going up the chain
				           "d.setAttribute('style','width:100%;" + // make block
				                                   "height:68px;" + 
				                                   "position:relative;" + 
				                                   "z-index:999')" + 
				       "} else {" + 
				           "c=JSON.parse(" + 
				               "b.parentElement.getAttribute(" + 
				                   "'data-store'));" + 
				           "c.src=b.parentElement.href;" + 
				           "d" + 
				               ".setAttribute(" + 
				               "'style'," + 
				               "'width:100%;" + 
				               "height:68px;" + 
				               "margin-top:-68px;" + 
				               "position:relative;" + 
				               "z-index:999'" + 
				               ");" + 
				           "b=b.parentElement" + 
				               ".parentElement;" + 
				       "}" + 
				       "d.innerHTML=" + 
				           "\"<DIV class='tm_x' " + // container
				           "onclick='tubemate.a(6, " + // tubemate dl cmd 6
				           "[\\\"\"+c.videoID+" + // id
				           "\"\\\"," + 
				           "\\\"\"+c.src+" + // url
				           "\"\\\"," + 
				           "\\\"\"+" + 
				               "((c.width!==undefined)?" + 
				                   "c.width+" + 
				                   "\"x\"+" + 
				                   "c.height" + 
				               ":" + 
				                   "''" + 
				               ")+" + 
				           "\"\\\"," + 
				           "\\\"\"+" + 
				               "((c.subtitlesSrc!==undefined)" + 
				                   "?c.subtitlesSrc:''" + 
				               ")+" + 
				           "\"\\\"])'>&#x2193;</DIV>\";" + 
				       "b.appendChild(d);}" + // attach button
				"}" + 
				"}" 
            },
        { "MetaCafe",    "http://www.metacafe.com",                        "http://www.metacafe.com/videos_about/%s",     null,                                        null,  
        	null },
		{ "Google",      "https://www.google.co.kr/webhp?tbm=vid",         "http://www.google.com/search?q=%s&tbm=vid",   null,                                        null,
        		null },
		{ "Naver",      "http://m.tvcast.naver.com",                       "http://m.search.naver.com/search.naver?where=m_video&sm=mtb_jum&query=%s", 
				                                                                                                       null,                                        null, 
				null },
		{ "Kakao TV",    "https://tv.kakao.com",                           "https://tv.kakao.com/search?q=%s",            "https://tv.kakao.com/v/%s",                 null,                
				null },
		{ "LeTV",        "http://m.letv.com/",                             "http://m.letv.com/search?wd=%s",              null,                                        null,      
				null  },
		{ "Vevo",        "https://www.vevo.com",                           "https://www.vevo.com/search?q=%s",            null,                                        null,                        null }
	};
	
	/**
	 * Parallel to siteUrls: the icon at index n belongs to site id n, so both arrays must keep the
	 * same order and the same length of 12.
	 */
	public static final int[] siteIcons = { R.drawable.ic_web_dark, R.drawable.site_youtube, R.drawable.site_dailymotion, R.drawable.site_youku, R.drawable.site_vimeo, R.drawable.site_facebook, R.drawable.site_metacafe, R.drawable.site_google, R.drawable.site_naver, R.drawable.site_kakao, R.drawable.site_letv, R.drawable.site_vevo };
									
	public static int getSiteCount() {
		// The count includes generic row 0.
		return siteUrls.length;
	}
	
	public static int siteIdForUrl(String url, boolean search) {
		try {
			String host = new URL(url).getHost();
			 
			if (host.contains("youtube") || host.contains("youtu.be"))
				return 1;
			else if (host.contains("dailymotion")) 
				return 2;
			else if (host.contains("youku") || host.contains("ykimg"))
				return 3;
			else if (host.contains("vimeo"))
				return 4;
			else if (host.contains("facebook") || host.contains("fbcdn"))
				return 5;
			else if (host.contains("kakao"))
				return 9;
			else if (host.contains("letv.com"))
				return 10;
			else if (host.contains("vevo.com"))
				return 11;
			else if (host.contains("metacafe.com"))
				return 6;
			else if (search) {
				if (host.contains("google"))
					return 7;
				
				else if (host.contains("naver"))
					return 8;
			} 
		} catch (MalformedURLException me) {
			// A URL whose scheme java.net.URL has no handler for throws MalformedURLException; a
			// vnd.youtube link is still mapped to row 1.
			if (url != null && url.startsWith("vnd.youtube")) // handle app link like as 'YouTube' - "vnd.youtube:"
				return 1;
		} 
		return 0;
	}
	
	public static String getSiteUrl(int siteId, int origin) {
		return getSiteUrl(siteId, origin, null);
	}

	public static String getSiteUrl(int siteId, int origin, String query) {
		// A siteId or origin outside the table throws ArrayIndexOutOfBoundsException.
		String resUrl = siteUrls[siteId][origin];
		
		// Use YouTube for sites without their own home or search URL
		if (resUrl == null) {
			// Only home and search fall back; any other missing column yields null.
			if (origin != 1 && origin != 2) {
				return null;
			}
			siteId = 1; resUrl = siteUrls[siteId][origin];
		}
		if (siteId == 1 && (origin == 1 || origin == 2)) {
			resUrl = String.format(resUrl, useHttps ? "s" : "", "%s");
		}
		// The query is inserted as given, without URL encoding; with a null query the pattern is
		// returned with its placeholders unfilled.
		if (resUrl != null && query != null) {
			resUrl = String.format(resUrl, query);
		}
		return resUrl;
	}
	
	/**
	 * origin serves as the column index. Lookups for home or search also match Google and Naver
	 * hosts.
	 */
	public static String getSiteUrl(String url, int origin, String query) {
		return getSiteUrl(siteIdForUrl(url, (origin == 1 || origin == 2)), origin, query);
	}

	public static boolean isUnsupportedSite(int siteId) {
		// Only ids 1 through 4 count as supported; generic row 0 and ids 5 and above do not.
		return (siteId == 0 || siteId > 4);
	}

	public static String getSiteNameFromUrl(String url) {
		String originSite = null;

		int domainIndex = url.indexOf('/', 8);
		int dotIndex = url.lastIndexOf('.', domainIndex == -1 ? url.length()-1 : domainIndex);
		
		if (dotIndex != -1) {
			int splitIndex = url.lastIndexOf('.', dotIndex -1);

			if (splitIndex == -1) {
				splitIndex = url.lastIndexOf('/', dotIndex -1);
			}
			try {
				// Any out-of-range index here is swallowed and leaves the result null.
				originSite = String.format("%c%s", Character.toUpperCase(url.charAt(splitIndex+1)), url.substring(splitIndex+2, dotIndex));
			} catch (Exception ignore) {
			}
		}
		return originSite;
	}

	public static int getSiteIcon(String url) {
		// Passes search as true, so Google and Naver hosts get their own icons.
		return siteIcons[siteIdForUrl(url, true)];
	}

}
