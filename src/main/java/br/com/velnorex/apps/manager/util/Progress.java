/*
 * Shows a centered, lightly dimmed progress dialog with an optional message and returns it, so the
 * caller can dismiss it when the work ends.
 */
package br.com.velnorex.apps.manager.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import br.com.velnorex.apps.manager.R;

public class Progress extends AppCompatDialog {

    public Progress(Context context, int theme) {
        super(context, theme);
    }

    public static Progress show(Context context, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        Progress dialog = new Progress(context, R.style.AppThemeDialog);
        dialog.setContentView(R.layout.progress);

        // A null or empty message hides the text view entirely, GONE leaving no blank space in the
        // layout.
        if (message == null || message.length() == 0)
            dialog.findViewById(R.id.message).setVisibility(View.GONE);
        else {
            TextView txt = (TextView) dialog.findViewById(R.id.message);
            txt.setText(message);
        }

        dialog.setCancelable(cancelable);
        // The listener runs only when the user cancels, which requires cancelable to be true.
        dialog.setOnCancelListener(cancelListener);

        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Darkens the screen behind by 20%, applied through setAttributes just before showing.
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        return dialog;
    }
}
