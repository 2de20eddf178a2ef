/*
 * A progress dialog that keeps the screen on while shown and adds a logo next to the message. It
 * hides the message text unless text mode is on, and restarts the indeterminate spinner on start.
 * The platform's message and progress views are looked up by their android ids, and each change is
 * applied only when the view exists.
 */
package com.obrovex.alr;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrovex.alreader.R;

public class CustomProgressDialog extends ProgressDialog {
    private Context mcontext;

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        mcontext = context;
    }

    public CustomProgressDialog(Context context) {
        super(context);
        mcontext = context;
    }

    private TextView mMessageView;
    private ProgressBar mProgress;
    /**
     * Message hidden by default; setTextMode(true) shows it.
     */
    private boolean textMode = false;
    private ImageView logo;

    /**
     * Before onCreate the view is still null, so only the flag is stored and onCreate applies it
     * later.
     */
    public void setTextMode(boolean nMode) {
        if (textMode == nMode) return;
        if (mMessageView != null) if (nMode) {
            mMessageView.setVisibility(View.VISIBLE);
        } else {
            mMessageView.setVisibility(View.GONE);
        }
        textMode = nMode;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on only while this dialog's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The message view comes from the platform layout and may be absent, hence the checks.
        mMessageView = (TextView) findViewById(android.R.id.message);
        if (mMessageView != null && mMessageView instanceof TextView) {
            mMessageView.setVisibility(textMode ? View.VISIBLE : View.GONE);
            ViewParent tmp = mMessageView.getParent();
            // The logo is appended as the last child of the message's parent, with the padding
            // removed and the content centered both ways.
            if (tmp != null && tmp instanceof LinearLayout) {
                logo = new ImageView(mcontext);
                logo.setImageDrawable(AlApp.main_resource.getDrawable(R.drawable.logo));
                ((LinearLayout) tmp).addView(logo);
                ((View) tmp).setPadding(0, 0, 0, 0);
                ((LinearLayout) tmp).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
        }

        ProgressBar progress = (ProgressBar) findViewById(android.R.id.progress);
        // instanceof is false for null, so mProgress stays null when the layout has no progress
        // view.
        if (progress instanceof ProgressBar) {
            mProgress = progress;
            mProgress.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.isIndeterminate() && mProgress != null && mProgress.getIndeterminateDrawable() != null) {
            // hide and show again to refresh the indeterminate drawable
            mProgress.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }
    }
}
