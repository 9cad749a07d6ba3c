package zendenia.tubemate.beta;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valrolin.util.service.EventBus;

/**
 * Keeps and runs the downloads; bound through EventBus.
 */
public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new EventBus.LocalBinder(this);
    }
}
