/*
 * Moves a chosen set of download items to a folder picked in a directory chooser. onChoose either
 * moves them at once or, for an external-storage root, first shows a warning whose result decides
 * the move. The move itself goes through the activity's download service, one item at a time.
 */
package zendenia.tubemate.beta;

import android.content.DialogInterface;

import com.valrolin.util.Logger;
import com.valrolin.util.directorychooser.DirectoryChooser;

import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.v2.DialogManager;

import java.util.List;

/**
 * Chooser callback that calls saveTo on each given download item with the chosen folder.
 */
class MoveToFolderListener implements DirectoryChooser.OnChooseListener
{
	final TubeMate tubeMate;
	/**
	 * Kept by reference and walked only when a folder is chosen, which may be after the warning
	 * dialog closes.
	 */
	final List<DownloadItem> items;

	MoveToFolderListener(TubeMate tubeMate, List<DownloadItem> items)
	{
		this.tubeMate = tubeMate;
		this.items = items;
	}

	/**
	 * An item that can't be moved is logged, and the items after it are still moved.
	 */
	final void moveItemsTo(String folder)
	{
		for (DownloadItem item : items)
		{
			try
			{
				tubeMate.downloadService.saveTo(item, folder);
			}
			catch (Exception e)
			{
				Logger.log(e);
			}
		}
	}

	@Override
	public void onChoose(int action, final String selected, boolean isExternalRoot)
	{
		// A folder on external storage first triggers a warning that it is deleted on uninstall.
		// Any result other than cancel applies the choice.
		if (isExternalRoot)
		{					
			// The message is built in this order: the external-storage heading in brackets, the
			// uninstall warning naming the app, a blank line, then the chosen path.
			String message = String.format("[%s]\n%s\n\n%s", tubeMate.getString(R.string.external_storage),
					tubeMate.getString(R.string.folder_will_be_deleted_when_uninstalling, tubeMate.getString(R.string.app_name)),
					selected);
			
			tubeMate.dialogs.newDialog()
					.title(R.string.warning_cap).checkableMessage(message, "l.nm_ext_warn", new DialogManager.DialogResultListener()
			{
				@Override
				public void onResult(int which, boolean hidden)
				{
					// Only the cancel button's BUTTON_NEGATIVE skips the move.
					if (which != DialogInterface.BUTTON_NEGATIVE) moveItemsTo(selected);
				}
			})
			.positiveButton(android.R.string.ok)
			.negativeButton(android.R.string.cancel)
			.show();
		}
		else
		{
			moveItemsTo(selected);
		}
		
	}

	/**
	 * Cancelling leaves every item unchanged.
	 */
	@Override
	public void onCancel(int action, String selected, boolean isExternalRoot)
	{
	}
}
