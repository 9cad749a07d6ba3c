/*
 * Listens for connectivity broadcasts and tells a listener when the connection drops or the active
 * network type changes. The last seen type is kept between broadcasts, so a change is reported
 * with both the old and new type.
 */
package zendenia.tubemate.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valrolin.util.Logger;

public class NetworkReceiver extends BroadcastReceiver {

	public interface ConnectivityListener {
		void onDisconnected();
		void onNetworkChanged(int old, int curr);
	}

	/**
	 * -2 means no active network was seen at construction, and -1 is set after a disconnect.
	 */
	private int lastNetworkType = -2;
	
	private ConnectivityManager connectivityManager;
	private ConnectivityListener listener;
	
	/**
	 * This constructor leaves connectivityManager and listener null, so onReceive needs an
	 * instance made with the other constructor.
	 */
	public NetworkReceiver() {
	}
	
	public NetworkReceiver(Context context, ConnectivityListener listener) {
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.listener = listener;
		
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		
		if (info != null)
			lastNetworkType = info.getType();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			
			if (info == null || !info.isAvailable()) {
				listener.onDisconnected();
				lastNetworkType = -1;
				return;
			}
			
			int currentNetworkType = info.getType();
			// After an unknown start, or for the same type, the type is only recorded. Coming back
			// from -1 is reported: reconnecting to Wi-Fi (type 1) gives onNetworkChanged(-1, 1).
			if (lastNetworkType == -2 || lastNetworkType == currentNetworkType) {
				lastNetworkType = currentNetworkType;
				return;
			}

			listener.onNetworkChanged(lastNetworkType, currentNetworkType);
			lastNetworkType = currentNetworkType;
		}
	}

	/**
	 * A registration failure is logged, not thrown. unregister works the same way, so
	 * unregistering twice only logs.
	 */
	public void register(Context context) {
		try {
			context.registerReceiver(this,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
			Logger.logError(e);
		}	
	}

	public void unregister(Context context) {
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {
			Logger.logError(e);
		}
	}
}
