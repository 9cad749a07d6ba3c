/*
 * Supplies search suggestions for the app's search box. Online, it returns a "clear history" row
 * followed by autocomplete phrases fetched over HTTP. Offline, it returns that row plus downloaded
 * items, taken from DownloadService, whose full path contains the query. The service is bound in
 * onCreate through EventBus, its reference is set and cleared by the connection callbacks, and it
 * is unbound in shutdown. An empty query falls back to the base class's stored recent queries.
 */
package zendenia.tubemate.beta;

import android.app.Service;
import android.content.ComponentName;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.valrolin.util.service.EventBus;
import com.valrolin.util.Logger;
import com.valrolin.proxy.Downloader;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.core.DownloadItem;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class TubeMateSuggestionProvider extends SearchRecentSuggestionsProvider
	implements EventBus.ConnectionListener<Service>
{
	/**
	 * Static and empty until onCreate fills it from the suggestion_authorities resource.
	 */
	public static String authority = "";
	
	private EventBus serviceBinder;
	DownloadService downloadService;
	
	public TubeMateSuggestionProvider()
	{
	}

	@Override
	public boolean onCreate()
	{
		authority = getContext().getString(R.string.suggestion_authorities);
		// Two-line mode means each stored query also keeps a second display line.
		setupSuggestions(authority, DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES);
		
		serviceBinder = new EventBus(getContext(), this);
		serviceBinder.bind(DownloadService.class);
		
		return super.onCreate();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		if (selectionArgs[0] == null || selectionArgs[0].length() == 0)
		{
			// An empty query shows the stored recent queries instead of building rows here.
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}

		if (TubeMate.isOnline()) return buildOnlineSuggestions(selectionArgs[0]);
		else return buildLocalHistoryCursor(selectionArgs[0]);
	}

	@Override
	public void shutdown()
	{
		try
		{
			serviceBinder.unbind();
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}

		super.shutdown();
	}
	
	private Cursor buildOnlineSuggestions(String query)
	{
		String[] fields = new String[] { "suggest_intent_data", "_id", 
				"suggest_intent_query", "suggest_text_1" }; 
		
		MatrixCursor cursor = new MatrixCursor(fields);
		int idx = 0;
		
		{
			String display = getContext().getString(R.string.clear_history);
			// Row 0 is always the clear-history entry; its data URI marks it apart from search
			// rows, and its label is shown in brackets.
			cursor.addRow(new String[] { "content://tubemate/search/clear", String.valueOf(idx), display, "[" + display + "]" });
			idx++;
		}
		
		ArrayList<String> suggestions = fetchRemoteSuggestions(query);
		if (suggestions != null)
		{
			for (String item : suggestions)
			{
				// Suggestion ids continue from 1, after the clear row.
				cursor.addRow(new String[] { "content://tubemate/search", String.valueOf(idx++),
						item, item });
			}
		}

		return cursor;
	}
	
	private Cursor buildLocalHistoryCursor(String query)
	{
		String[] fields = new String[] { "suggest_intent_data", "_id", 
				"suggest_intent_query", "suggest_text_1", "suggest_text_2",
				"suggest_icon_1" }; 
		
		MatrixCursor cursor = new MatrixCursor(fields);
		int idx = 0;
		
		{
			String display = getContext().getString(R.string.clear_history);
			cursor.addRow(new String[] { "content://tubemate/search/clear", String.valueOf(idx), display, "[" + display + "]", null, null });
			idx++;
		}

		// Both the query and each path are lowercased in the same locale, so matching ignores
		// case. Example: "Cat" matches a path ending in "/Music/cat video.mp4".
		String lowerQuery = query.toLowerCase(AppConfig.locale);
		
		// The service is bound only after onCreate and can go away at any time.
		DownloadService service = downloadService;
		if (service == null) return cursor;
		for (DownloadItem item : service.getItems())
		{
			String path = item.getFullPath().toLowerCase(AppConfig.locale);
			
			if (path.contains(lowerQuery))
			{
				// The data URI ends with the item id, so a picked row identifies its download; the
				// second line is the folder and the icon is the item's image file.
				cursor.addRow(new String[] { "content://tubemate/search/list/"+String.valueOf(item.itemId), String.valueOf(idx++),
						item.fileName, item.getBaseName(), item.folder, Uri.fromFile(new File(item.getImagePath())).toString() });
			}
		}
		
		return cursor;
	}
	
	private Downloader searchClient;
	
	private ArrayList<String> fetchRemoteSuggestions(String query)
	{
		try
		{
			query = URLEncoder.encode(query, AppConfig.charsetName);
			
			// Created on first use and then reused for later queries.
			if (searchClient == null) searchClient = Downloader.obtain();
			
			String url = "http://clients1.google.com/complete/search?client=youtube&hl=en&gl=KR&ds=yt&nav=f&q=<query>&cp=1&nolabels=t&jsonp=msuggest.hr";
			// The query was URL-encoded above, so it is dropped into the template as-is.
			url = url.replace("<query>", query);
			String data = searchClient.fetch(url);
			
			if (data == null) return null;
	
			// strip the JSONP wrapper
			int openParen = data.indexOf("(");
			if (openParen == -1) return null;
			
			int closeParen = data.lastIndexOf(')');
			if (closeParen == -1) return null;
			
			// Example: "msuggest.hr(["cat",[["cat video",0]]])" becomes {"result": ["cat",[["cat
			// video",0]]]}; element 1 holds the suggestion arrays, and the first string of each is
			// kept.
			data = "{ \"result\" : " + data.substring(openParen+1, closeParen) + "}";
			
			JSONObject json = new JSONObject(data);
			JSONArray array = json.getJSONArray("result").getJSONArray(1);
			
			ArrayList<String> suggestions = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++)
			{
				JSONArray value = array.getJSONArray(i);
				suggestions.add(value.getString(0));
			}
			
			return suggestions;
		}
		catch (Exception e)
		{
			// Any network or parse failure returns null, so only the clear-history row is shown.
			return null;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, Service service)
	{
		// Set when the bind completes; until then, offline queries return only the clear row.
		downloadService = (DownloadService)service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		downloadService = null;
	}
}
