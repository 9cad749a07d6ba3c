package zendenia.tubemate.beta;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valrolin.ui.OverlayManager;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.LocaleHelper;
import zendenia.tubemate.NativeBridge;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.v2.bookmarks.ActionListener;
import zendenia.tubemate.v2.bookmarks.BaseFragment;
import zendenia.tubemate.v2.bookmarks.BookmarkFragment;
import zendenia.tubemate.v2.bookmarks.HistoryFragment;
import zendenia.tubemate.v2.bookmarks.ListenerProvider;

import java.util.List;

/**
 * The main activity: the browser, and the screens the action bar's menu moves between. It is the
 * ActionListener of every screen.
 */
public class TubeMate extends AppCompatActivity implements ListenerProvider, ActionListener, View.OnTouchListener {
    private final SparseArray<Fragment> screens = new SparseArray<Fragment>();
    private Fragment currentScreen;
    private OverlayManager overlays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // settings and remote config, analytics, first-run overlay, native library
        AppConfig.applyPrefs(this);
        AppConfig.initWithCallback(this, new AppConfig.InitCallback() {
            @Override
            public void onFinished() {
            }
        });
        AnalyticsTracker.getInstance(this).sendStart(this);
        overlays = new OverlayManager(this, (ViewGroup) findViewById(R.id.main_overlay), "l.overlays");
        overlays.show(R.layout.overlay_main);
        AppConfig.currentController = new NativeBridge(this, new Runnable() {
            @Override
            public void run() {
                AppConfig.currentController = new NativeBridge(TubeMate.this, this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        overlays.saveShownLayouts();
        AppConfig.savePrefs();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_screens, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return showScreen(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** A screen's fragment by its menu id, made on first use; null for the browser or an unknown id. */
    public Fragment getScreen(int id) {
        Fragment screen = screens.get(id);
        if (screen == null) {
            switch (id) {
                case R.id.screen_bookmarks:
                    screens.put(id, screen = new BookmarkFragment.Builder().setType(1).build());
                    break;
                case R.id.screen_sites:
                    screens.put(id, screen = new BookmarkFragment.Builder().setType(0).build());
                    break;
                case R.id.screen_history:
                    screens.put(id, screen = new HistoryFragment.Builder().build());
                    break;
                default:
                    return null;
            }
        }
        return screen;
    }

    /** Shows the browser or one of the screens, by its menu id; false for an unknown id. */
    public boolean showScreen(int id) {
        Fragment screen = getScreen(id);
        if (screen == null && id != R.id.screen_browser) return false;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentScreen != null) ft.hide(currentScreen);
        if (screen != null) {
            if (screen.isAdded()) ft.show(screen);
            else ft.add(R.id.main_content, screen);
        }
        ft.commitNow();
        currentScreen = screen;
        findViewById(R.id.main_browser).setVisibility(screen == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_content).setVisibility(screen == null ? View.GONE : View.VISIBLE);
        return true;
    }

    /** Back goes to the screen first, then from a screen to the browser. */
    @Override
    public void onBackPressed() {
        if (currentScreen instanceof BaseFragment && ((BaseFragment) currentScreen).handleBackPress()) return;
        if (currentScreen != null) showScreen(R.id.screen_browser);
        else super.onBackPressed();
    }

    @Override
    public ActionListener provideListener(Fragment fragment) {
        return this;
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
    }

    @Override
    public void onFragmentAction(Fragment fragment, int action, Bundle params) {
        switch (action) {
            default:
                break;
        }
    }

    @Override
    public void onItemAction(Fragment fragment, int action, DownloadItem item) {
        switch (action) {
            default:
                break;
        }
    }

    @Override
    public void onItemsAction(Fragment fragment, int action, List<DownloadItem> items) {
        switch (action) {
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase, AppConfig.locale));
    }
}
