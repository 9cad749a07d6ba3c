/*
 * Wraps AlertDialog.Builder in a fluent inner Builder that routes every button and the cancel
 * through itself. This lets it hand input text to a ValueCallback and report each result along
 * with the state of a "don't show again" box. show() must be the last call: it installs the cancel
 * hook, and it may skip the dialog entirely when the box was ticked before under the same key. The
 * outer object only holds the Context used for dialogs, views and toasts.
 */
package zendenia.tubemate.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.ValueCallback;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolin.util.Preferences;

import zendenia.tubemate.beta.R;

/**
 * Builds the app's dialogs: a message with a "don't show again" box kept under a preference key,
 * a text input, and the usual buttons; and shows toasts.
 */
public class DialogManager {
    private final Context context;

    public DialogManager(Context context) {
        this.context = context;
    }

    public Builder newDialog() {
        return new Builder();
    }

    public void showToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** which is the button pressed (a cancelled dialog counts as negative); checked: the box was ticked. */
    public interface DialogResultListener {
        void onResult(int which, boolean checked);
    }

    /**
     * Use one Builder per dialog. Its fields are set by the fluent calls and read back by onClick
     * and onCancel after show().
     */
    public class Builder implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        private final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        private String key;
        private CheckBox check;
        private DialogResultListener resultListener;
        private EditText input;
        private ValueCallback inputCallback;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder title(int resId) {
            builder.setTitle(resId);
            return this;
        }

        public Builder checkableMessage(int resId, String key, DialogResultListener listener) {
            return checkableMessage(context.getString(resId), key, listener);
        }

        /** Once the box was ticked under key, the dialog is no longer shown: the listener gets a positive result. */
        public Builder checkableMessage(CharSequence message, String key, DialogResultListener listener) {
            // report() runs only when resultListener is set, and only this method sets it, so
            // check and key are always present there.
            this.key = key;
            resultListener = listener;
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            // setPadding takes raw pixels, not dp.
            box.setPadding(48, 24, 48, 0);
            TextView text = new TextView(context);
            text.setText(message);
            box.addView(text);
            check = new CheckBox(context);
            check.setText(R.string.do_not_show_again);
            box.addView(check);
            // setView replaces any view set earlier, so a dialog holds either this message box or
            // the input field from input(), whichever was set last.
            builder.setView(box);
            return this;
        }

        /** An input field holding text; OK hands its text to callback. */
        public Builder input(String text, ValueCallback callback) {
            input = new EditText(context);
            input.setText(text);
            inputCallback = callback;
            // OK is routed to this Builder. A later positiveButton call replaces the label but
            // still reaches onClick.
            builder.setView(input).setPositiveButton(android.R.string.ok, this);
            return this;
        }

        public Builder positiveButton(int resId) {
            builder.setPositiveButton(resId, this);
            return this;
        }

        public Builder negativeButton(int resId) {
            builder.setNegativeButton(resId, this);
            return this;
        }

        /**
         * This listener bypasses the Builder, so the button never triggers the input callback or
         * the result listener. It also replaces any negativeButton set earlier.
         */
        public Builder cancelButton(int resId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(resId, listener);
            return this;
        }

        public Builder onDismiss(DialogInterface.OnDismissListener listener) {
            builder.setOnDismissListener(listener);
            return this;
        }

        /**
         * The listener is stored rather than given to the AlertDialog builder, because show()
         * installs this Builder as the cancel listener and onCancel forwards to it.
         */
        public Builder onCancel(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog show() {
            // A box ticked earlier skips the dialog: the listener is told "positive, checked" and
            // null is returned, so callers must allow for a null dialog.
            if (key != null && Preferences.getInstance().getBoolean(key, false)) {
                resultListener.onResult(DialogInterface.BUTTON_POSITIVE, true);
                return null;
            }
            // Installed here so that any cancel reaches onCancel, which reports negative first and
            // then calls the caller's listener.
            builder.setOnCancelListener(this);
            return builder.show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Text is handed over only for the positive button. input is non-null here because
            // inputCallback is set only together with it.
            if (inputCallback != null && which == DialogInterface.BUTTON_POSITIVE) {
                inputCallback.onReceiveValue(input.getText().toString());
            }
            if (resultListener != null) {
                report(which);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (resultListener != null) {
                report(DialogInterface.BUTTON_NEGATIVE);
            }
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
        }

        private void report(int which) {
            // The key is stored whenever the box is ticked, whichever button or cancel ended the
            // dialog.
            if (check.isChecked()) {
                Preferences.getInstance().putBoolean(key, true).commit();
            }
            resultListener.onResult(which, check.isChecked());
        }
    }
}
