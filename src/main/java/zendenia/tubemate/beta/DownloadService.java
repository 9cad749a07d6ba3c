package zendenia.tubemate.beta;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valrolin.util.service.EventBus;

import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.TubeDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps and runs the downloads; bound through EventBus.
 */
public class DownloadService extends Service {
    private final ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

    @Override
    public void onCreate() {
        super.onCreate();
        items.addAll(TubeDatabase.getInstance(getApplicationContext()).queryItems(null));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new EventBus.LocalBinder(this);
    }

    public List<DownloadItem> getItems() {
        return items;
    }
}
