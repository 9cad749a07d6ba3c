package zendenia.tubemate.beta;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.LocaleHelper;

/**
 * The main activity: the browser, and the screens the action bar's menu moves between.
 */
public class TubeMate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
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

    /** Shows the browser or one of the screens, by its menu id; false for an unknown id. */
    public boolean showScreen(int id) {
        boolean browser = id == R.id.screen_browser;
        if (!browser) return false;
        findViewById(R.id.main_browser).setVisibility(browser ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_content).setVisibility(browser ? View.GONE : View.VISIBLE);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase, AppConfig.locale));
    }
}
