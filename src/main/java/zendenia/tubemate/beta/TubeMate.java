package zendenia.tubemate.beta;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolin.media.MediaTag;
import com.valrolin.util.directorychooser.DirectoryChooser;
import com.valrolin.util.service.EventBus;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.LocaleHelper;
import zendenia.tubemate.browser.CaptionManager;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.SelectableAdapter;
import zendenia.tubemate.core.StreamFormat;
import zendenia.tubemate.core.VideoInfo;
import zendenia.tubemate.v2.DialogManager;
import zendenia.tubemate.v2.bookmarks.ActionListener;
import zendenia.tubemate.v2.bookmarks.AudioListFragment;
import zendenia.tubemate.v2.bookmarks.BaseFragment;
import zendenia.tubemate.v2.bookmarks.ListenerProvider;
import zendenia.tubemate.v2.bookmarks.VideoListFragment;
import zendenia.tubemate.v2.download.DownloadController;
import zendenia.tubemate.v2.download.DownloadJob;
import zendenia.tubemate.v2.download.MediaLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main activity: the browser, and the screens the action bar's menu moves between. It is the
 * ActionListener of every screen.
 */
public class TubeMate extends AppCompatActivity implements ListenerProvider, ActionListener, View.OnTouchListener,
        DownloadController.JobCallback {
    private final SparseArray<Fragment> screens = new SparseArray<Fragment>();
    private Fragment currentScreen;
    public DownloadService downloadService;
    public DialogManager dialogs;
    private EventBus serviceBinder;
    private DownloadController downloadController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        dialogs = new DialogManager(this);
        downloadController = new DownloadController(this);
        serviceBinder = new EventBus(this, new EventBus.ConnectionListener<DownloadService>() {
            @Override
            public void onServiceConnected(ComponentName name, DownloadService service) {
                downloadService = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                downloadService = null;
            }
        });
        serviceBinder.bind(DownloadService.class);
    }

    @Override
    protected void onDestroy() {
        serviceBinder.unbind();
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
                case R.id.screen_downloads:
                    screens.put(id, screen = new VideoListFragment.Builder().build());
                    break;
                case R.id.screen_audio:
                    screens.put(id, screen = new AudioListFragment.Builder().build());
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
            case 1008:
            case 2002:
            case 1025:
            case 1020:
                onItemsAction(fragment, action, Collections.singletonList(item));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemsAction(Fragment fragment, int action, List<DownloadItem> items) {
        switch (action) {
            case 2002:
                editTags(items, 0);
                break;
            case 1025:
                new DirectoryChooser(this, action, items.get(0).folder,
                        AppConfig.externalDirs != null ? AppConfig.externalDirs : new String[]{AppConfig.storageRoot},
                        new TubeMate$54(this, items)).show();
                break;
            case 1020:
                delete(fragment, items);
                break;
            default:
                break;
        }
    }

    /** Asks for the title, album and artist of items[index], writes them into its file, then goes on to the next item. */
    private void editTags(final List<DownloadItem> items, final int index) {
        if (index >= items.size()) return;
        final DownloadItem item = items.get(index);
        final View view = View.inflate(this, R.layout.tag_editor, null);
        final int[] fields = {R.id.tag_title, R.id.tag_album, R.id.tag_artist};
        MediaTag tag = item.progress != null ? item.progress : new MediaTag(item.getBaseName(), null, null);
        String[] values = {tag.title, tag.album, tag.artist};
        for (int i = 0; i < fields.length; i++) ((TextView) view.findViewById(fields[i])).setText(values[i]);
        new AlertDialog.Builder(this)
                .setTitle(item.getDisplayName())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] texts = new String[fields.length];
                        for (int i = 0; i < fields.length; i++) texts[i] = ((TextView) view.findViewById(fields[i])).getText().toString();
                        item.progress = new MediaTag(texts[0], texts[1], texts[2]);
                        MediaLibrary.getInstance(getApplicationContext()).writeTags(item, new MediaLibrary.TagWriteCallback() {
                            @Override
                            public void onTagWritten(DownloadItem item, final int code) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TubeMate.this, TAG_RESULTS[code], Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                        editTags(items, index + 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static final int[] TAG_RESULTS = {R.string.tags_written, R.string.tags_failed, R.string.tags_to_converter};

    /** Removes the items from their list: with their files (Delete files) or without (Remove from list). */
    private void delete(final Fragment fragment, final List<DownloadItem> items) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean files = which == DialogInterface.BUTTON_POSITIVE;
                if (fragment instanceof AudioListFragment) MediaLibrary.getInstance(getApplicationContext()).deleteFiles(items, files);
                else downloadService.remove(items, files);
            }
        };
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_items, items.size()))
                .setPositiveButton(R.string.delete_files, listener)
                .setNeutralButton(R.string.remove_from_list, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The download action of a spotted video: lists its formats and the MP3s made from them; the
     * chosen one runs through DownloadController's checks, then DownloadService fetches it.
     */
    public void downloadVideo(final VideoInfo video) {
        final ArrayList<Integer> codes = new ArrayList<Integer>();
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < video.formatCount(); i++) {
            codes.add(video.formats.keyAt(i));
        }
        for (int mp3 : new int[]{100018, 100140, 100141}) {
            if (video.getFormat(mp3 - 100000) != null) codes.add(mp3);
        }
        for (int code : codes) {
            int[] info = CaptionManager.getFormatInfo(code);
            StreamFormat format = video.getFormat(code % 100000);
            StringBuilder label = new StringBuilder(getString(info[1]).toUpperCase());
            if (info[2] != 0) label.append(' ').append(getString(info[2]));
            String text = format.annotation != null ? format.annotation : format.label;
            if (text != null) label.append(" (").append(text).append(')');
            if (format.size > 0) label.append(", ").append(Formatter.formatShortFileSize(this, format.size));
            labels.add(label.toString());
        }
        final SelectableAdapter<String> adapter = new SelectableAdapter<String>(this, android.R.layout.simple_list_item_1, labels);
        new AlertDialog.Builder(this)
                .setTitle(video.title)
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.selectedPosition = which;
                        adapter.notifyDataSetChanged();
                    }
                })
                .setPositiveButton(R.string.down_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (adapter.selectedPosition < 0) return;
                        ArrayList<VideoInfo> items = new ArrayList<VideoInfo>();
                        items.add(video);
                        downloadController.start(new DownloadJob(items, codes.get(adapter.selectedPosition)), TubeMate.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onJobReady(DownloadJob job) {
        startService(new Intent(this, DownloadService.class));
        downloadService.download(job);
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
