/*
 * Builds and shows a centered, lightly dimmed dialog whose message is rendered from HTML markup,
 * in one of two forms. The first form can close itself after a delay through a one-shot Timer. The
 * second reveals a button row in which both OK and Cancel just dismiss the dialog. Each static
 * method sets the layout, fills the message, shows the dialog and returns it so the caller can
 * dismiss it early.
 */
package br.com.velnorex.apps.manager.util;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import br.com.velnorex.apps.manager.R;

import java.util.Timer;
import java.util.TimerTask;

public class AlertDialog extends AppCompatDialog {

    /**
     * Delays in milliseconds meant for the time argument of the auto-closing show: 1.5 and 3
     * seconds.
     */
    public static final long TIME_SHORT = 1500;
    public static final long TIME_LONG = 3000;

    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * time is in milliseconds; zero or negative leaves the dialog open until it is dismissed, or
     * canceled by the user when cancelable is true.
     */
    public static AlertDialog show(final Context context, boolean cancelable, String message, final long time) {
        final AlertDialog alertDialog = new AlertDialog(context, R.style.AppThemeDialog);
        // The layout must be set before findViewById, since the message view only exists once the
        // content view is inflated.
        alertDialog.setContentView(R.layout.alert);
        final TextView txtMessage = (TextView) alertDialog.findViewById(R.id.message);
        txtMessage.setText(Html.fromHtml(message));

        alertDialog.setCancelable(cancelable);

        alertDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        // Darkens the content behind the dialog by 20%; the attributes only take effect once
        // passed back through setAttributes.
        lp.dimAmount = 0.2f;
        alertDialog.getWindow().setAttributes(lp);
        alertDialog.show();

        // For example, TIME_SHORT schedules the dismiss 1500 ms after the dialog is shown.
        if (time > 0) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    alertDialog.dismiss();
                    // Cancelling after the single run stops the timer's background thread.
                    timer.cancel();
                }
            }, time);
        }

        return alertDialog;
    }

    /**
     * Cancelability is not set here, so the dialog keeps the framework default.
     */
    public static AlertDialog show(final Context context, String message) {
        final AlertDialog alertDialog = new AlertDialog(context, R.style.AppThemeDialog);
        alertDialog.setContentView(R.layout.alert);
        final TextView txtMessage = (TextView) alertDialog.findViewById(R.id.message);
        txtMessage.setText(Html.fromHtml(message));

        alertDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        alertDialog.getWindow().setAttributes(lp);
        alertDialog.show();

        // The button row is revealed only in this form; both listeners below just dismiss, so the
        // caller cannot tell OK from Cancel through this method.
        alertDialog.findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);

        alertDialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        return alertDialog;
    }

}
