/*
 * Runs a download job through a chain of checks and prompts before handing it to a JobCallback.
 * start() accepts a job only while none is held, sets per-job flags from preferences, and calls
 * process(). process() acts on the first check that applies: too little space, metadata editing,
 * formats annotated with "* ", a warning for format 100018, two questions for formats 100140 and
 * 100141, or a title. Most prompts clear their flag before showing and call process() again once
 * answered, so each pass moves to the next check. When none applies, the callback gets the job on
 * the handler and both fields are cleared; cancelling a prompt drops the job instead.
 */
package zendenia.tubemate.v2.download;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.ValueCallback;

import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.browser.CaptionManager;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.StreamFormat;
import zendenia.tubemate.core.VideoInfo;
import zendenia.tubemate.v2.DialogManager;
import zendenia.tubemate.v2.DialogManager.DialogResultListener;

import java.io.File;
import java.util.ArrayList;

public class DownloadController {
    private final Context context;
    private final DialogManager dialogs;
    private final Preferences prefs;
    private final Handler handler;
    /**
     * The pending job; while it is non-null start() refuses new jobs, and it is nulled on
     * hand-off, on cancel and on the no-space dialog.
     */
    public DownloadJob job;
    /**
     * The open title input dialog, or null; showTitleDialog opens a new one only when this is
     * null.
     */
    public AlertDialog dialog;
    private JobCallback callback;

    private boolean askEditMeta = true;
    private boolean titleEdited;
    /**
     * Each flag is true while its prompt is still due for the current job; process() clears one
     * before showing its prompt so the next pass skips it.
     */
    private boolean showEncryptedWarning, showCapWarning, showAacNotice, showShineOption;

    public DownloadController(Context context) {
        this.context = context;
        this.dialogs = new DialogManager(context);
        this.prefs = Preferences.getInstance();
        this.handler = new Handler();
    }

    /**
     * Returns false and ignores both arguments while a job is held; otherwise returns true even if
     * a later prompt drops the job.
     */
    public boolean start(DownloadJob job, JobCallback callback) {
        if (this.job == null) {
            this.job = job;
            this.callback = callback;
            askEditMeta = true;
            titleEdited = showEncryptedWarning = false;
            
            // Only the first item whose format has a "* " annotation is needed; an item lacking
            // the format gives null and is passed over.
            for (VideoInfo info : this.job.items) {
            	StreamFormat fmt = info.getFormat(this.job.formatCode);
            	if (fmt != null && fmt.annotation != null && fmt.annotation.startsWith("* ")) {
                    showEncryptedWarning = !prefs.getBoolean("l.wnt", false);
            		break;
            	}
            }
            // Each flag is true unless its preference key is already set; the same keys, except
            // "l.as_mp3_checked", are passed to checkableMessage below.
            showCapWarning =  !prefs.getBoolean("l.as_mp3_checked", false);
            showAacNotice =  !prefs.getBoolean("l.aac_checked", false);
            showShineOption =  !prefs.getBoolean("l.use_faster_enc", false);
            
            process();
            return true;
        }
        return false;
    }
    
    /**
     * Check for several pre-conditions
     */
    private void process() {
    	final ArrayList<VideoInfo> items = job.items;
        final int formatCode = job.formatCode;
        
        // check available space
        long total = 0;
        // Stays -1 if anything in the try throws, and -1 skips the space check below.
        long available = -1;
    	// formatInfo[1] is read as a string resource that decides audio or video, and formatInfo[4]
    	// picks the space margin below.
    	int[] formatInfo = CaptionManager.getFormatInfo(formatCode);
    	boolean isAudio = DownloadItem.isAudio(context.getString(formatInfo[1]));
        
    	try {
            for (VideoInfo item : items) {
                // An item with no entry for formatCode throws here, before available is set, so
                // the space check is skipped.
                total += item.formats.get(formatCode).size;
            }
            // Worked example: 100 MB of formats needs 200 MB when formatInfo[4] is nonzero,
            // otherwise 150 MB.
            total = formatInfo[4] != 0 ? total * 2 : (long) (total * 1.5);
        	
    		String folder;
    		
            if (isAudio) {
            	folder = prefs.getString("pref_folder_audio", AppConfig.storageRoot+"/mp3");
            }
            else {
            	folder = prefs.getString("pref_folder", AppConfig.storageRoot+"/Video");
            }
            
            File dir = new File(folder);
            // The result of mkdir is not checked; an exception from StatFs lands in the catch
            // below.
            if (!dir.exists()) dir.mkdir();
            StatFs stats = new StatFs(folder);
            
            // getAvailableBytes needs API 18; on older versions the block count is cast to long
            // before multiplying, so 1,000,000 blocks of 4096 bytes give 4,096,000,000 instead of
            // overflowing int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            	available = stats.getAvailableBytes();
            }
            else
            	available = (long) stats.getAvailableBlocks() * stats.getBlockSize();
            
        } catch (Exception e) {
        	Logger.error(e);
        }

    	// Only the first matching branch runs per call, so the order is the priority. With 200 MB
    	// needed and 50 MB free, the no-space dialog shows and the chain stops.
    	if (available >= 0 && available < total) {
    		showNoSpaceDialog(total, available);
    	}
    	else if (isAudio && items.size()>4 && askEditMeta) {
    		askEditMeta = false;
    		askEditMeta();
    	}
    	else if (showEncryptedWarning) {
    		showEncryptedWarning = false;
            dialogs.newDialog().title(R.string.warning_cap)
            .checkableMessage(R.string.encrypted_might_not_downloadable, "l.wnt", new DialogResultListener() {
                @Override
                public void onResult(int result, boolean checked) {
					// Whatever the result or checkbox, the chain goes on, posted through the
					// handler instead of being called here.
					handler.post(retryTask);
                }
            })
            .positiveButton(android.R.string.ok)
            .show();
    	}
    	else if (formatCode == 100018 && showCapWarning) {
    		showCapWarning = false;
    		warnCapacity();
    	}
    	else if ((formatCode==100140 || formatCode==100141) && showAacNotice) {
    		showAacNotice = false;
    		askAacFormat();
    	}
    	else if ((formatCode==100140 || formatCode==100141) && showShineOption) {
    		showShineOption = false;
    		askShineEncoder();
    	}
        else if (items.size()==1 && items.get(0).siteId == 0 && !titleEdited) {
            askTitle(items.get(0).title);
        }
        else {
            // post up to download.
            handler.post(new Runnable() {
                @Override
                public void run() {
                	if (callback != null) {
                		callback.onJobReady(job);
                		job = null;
                        callback = null;
                    }
                }
            });
        }
    }

	private void askTitle(String title) {
		Logger.trace();

		showTitleDialog(title);
	}

	/**
	 * Does nothing while a title dialog is open or no job is held. An empty entry shows a toast
	 * and opens the dialog again; the cancel button or Back drops the job without calling
	 * process().
	 */
	public void showTitleDialog(String title) {
		if (dialog==null && job!=null)
		dialog = dialogs.newDialog()
			.title(R.string.enter_title)
			.input(title, new ValueCallback() {
				@Override
				public void onReceiveValue(Object value) {
					handleResult((String) value);
				}

				public void handleResult(String result) {
					// Cleared first so the reopen for an empty entry passes the dialog==null
					// guard.
					dialog = null;
					if (context==null)
						return;

					try {
						if (result.length() == 0) {
							dialogs.showToast(R.string.enter_title);
							showTitleDialog(result);
						}
						else {
							// Only single-item jobs reach this dialog through process(), so the
							// first item is the one to rename.
							job.items.get(0).title = result;
							titleEdited = true;
							process();
						}
					} catch (Exception e) {
					}							
				}
			})
			.onDismiss(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					DownloadController.this.dialog = null;
				}
			})
			.cancelButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					job = null;
				}
			})
			.onCancel(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					job = null;
				}
			}).show();
	}

    /**
     * Posted to the handler and not cancelable, so one of its buttons always leads back to
     * process(). With more than 15 items, e.g. 20, editMeta is forced off and only an OK notice
     * shows; otherwise No turns editMeta off and Yes leaves it as is.
     */
    private void askEditMeta() {
        handler.post(new Runnable() {
        	@Override
        	public void run() {
        		AlertDialog.Builder builder = new AlertDialog.Builder(context)
        			.setCancelable(false);
        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE)
		    				job.editMeta = false;
						process();
					}
        		};
        		if (job.items.size() > 15) {
        			job.editMeta = false;
        			builder.setMessage(R.string.down_warn_edit_meta).setPositiveButton(android.R.string.ok, listener);
        		}
        		else{
        			builder.setMessage(R.string.down_ask_edit_meta)
        			.setPositiveButton(R.string.yes, listener)
        			.setNegativeButton(R.string.no, listener);
        		}
        		builder.show();
        	}
        });
    }
    
    /**
     * The positive button lowers the format code by 100000, e.g. 100140 to 140; any other result
     * keeps it. Both go on through process().
     */
    private void askAacFormat() {
    	dialogs.newDialog()
    		.title(R.string.notice)
    		.checkableMessage(R.string.please_use_m4a, "l.aac_checked", new DialogResultListener() {
				@Override
				public void onResult(int which, boolean checked) {
					if (which == DialogInterface.BUTTON_POSITIVE)
						job.formatCode = job.formatCode - 100000;
					process();
				}
    		})
    		.positiveButton(R.string.ext_aac)
    		.negativeButton(R.string.ext_mp3)
    		.show();
    }
    
    /**
     * Yes goes on through process(); Back drops the job.
     */
    private void warnCapacity() {
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No (or Back) stops the chain here without calling process(), and drops the job.
				if (which != DialogInterface.BUTTON_NEGATIVE)
					process();
				else
					job = null;
			}
		};
		View view = View.inflate(context, R.layout.v3_dialog_common, null);
		new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.warning_cap)
			.setView(view)
			.setPositiveButton(R.string.yes, listener)
			.setNegativeButton(R.string.no, listener)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					job = null;
				}
			})
			.show();
    }
    
    /**
     * Yes turns "pref_mc_mp3_shine" on and "pref_mc_legacy" off; any other answer only turns
     * "pref_mc_mp3_shine" off. Both are committed before the chain goes on.
     */
    private void askShineEncoder() {
    	dialogs.newDialog()
    		.title(R.string.warning_cap)
    		.checkableMessage(R.string.do_you_want_use_mp3_shine, "l.use_faster_enc", new DialogResultListener() {
				@Override
				public void onResult(int which, boolean checked) {
					if (which==DialogInterface.BUTTON_POSITIVE) {
						prefs.putBoolean("pref_mc_mp3_shine", true).putBoolean("pref_mc_legacy", false);
					}
					else {
						prefs.putBoolean("pref_mc_mp3_shine", false);
					}
					prefs.commit();
					process();
				}
    		})
    		.positiveButton(R.string.yes)
    		.negativeButton(R.string.no)
    		.show();
    }

    /**
     * Drops the job first so start() accepts a new one. Sizes show in MB as bytes/1024/1024, so
     * 209715200 bytes reads 200.0 MB.
     */
    private void showNoSpaceDialog(long required, long available) {
        job = null;
        new AlertDialog.Builder(context)
        	.setMessage(String.format("%s\nRequired: %.1f MB, Free: %.1f MB", context.getString(R.string.no_space_left),
        				required/1024f/1024f, available/1024f/1024f))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
    }

    public interface JobCallback {
        public void onJobReady(DownloadJob job);
    }

    /**
     * Re-enters the check chain when posted to the handler.
     */
    Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            process();
        }
    };
}
