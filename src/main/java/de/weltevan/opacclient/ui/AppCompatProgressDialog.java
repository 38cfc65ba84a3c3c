/*
 * Shows a message above a progress bar in an AppCompat AlertDialog. The constructor makes both
 * views, the setters pass their values straight to them, and show() builds the dialog on its first
 * call only. Later calls to show() reuse that dialog, and dismiss() does nothing until show() has
 * built it.
 */
package de.weltevan.opacclient.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A progress dialog in the app's AppCompat style: a message and a bar, spinning or showing
 * progress of max (STYLE_HORIZONTAL).
 */
public class AppCompatProgressDialog {

    private final Context context;
    private final TextView message;
    private final ProgressBar bar;
    /**
     * Read only when show() first builds the dialog, so a change made after that first show() does
     * not reach the dialog.
     */
    private boolean cancelable = true;
    private AlertDialog dialog;

    public AppCompatProgressDialog(Context context) {
        this.context = context;
        message = new TextView(context);
        // This one horizontal-style bar serves both modes, because setIndeterminate and
        // setProgressStyle only switch its indeterminate flag.
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
    }

    public void setIndeterminate(boolean indeterminate) {
        bar.setIndeterminate(indeterminate);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setProgressStyle(int style) {
        // Any style other than STYLE_HORIZONTAL makes the bar indeterminate, so max and progress
        // are then not shown.
        bar.setIndeterminate(style != ProgressDialog.STYLE_HORIZONTAL);
    }

    public void setMax(int max) {
        bar.setMax(max);
    }

    public void setProgress(int progress) {
        bar.setProgress(progress);
    }

    public void show() {
        if (dialog == null) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // setPadding takes pixels, so the gap is 48 px on every side whatever the screen
            // density.
            layout.setPadding(48, 48, 48, 48);
            layout.addView(message);
            layout.addView(bar);
            dialog = new AlertDialog.Builder(context).setView(layout).setCancelable(cancelable)
                    .create();
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
