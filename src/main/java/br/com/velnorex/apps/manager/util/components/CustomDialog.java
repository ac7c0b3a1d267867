/*
 * Wraps an AppCompatDialog built from the custom_dialog layout and offers chained setters that
 * fill its title, message, info rows and two buttons before build() hands the dialog to the
 * caller. The constructor looks up each view once and keeps it in a field, so every setter only
 * changes text, listeners or visibility on those cached views. By default the negative button
 * dismisses the dialog and outside touches cancel it, and callers can override either through the
 * setters. Any info-row setter hides the plain message, so the text from setMessage stays hidden
 * whichever order the two are called in.
 */
package br.com.velnorex.apps.manager.util.components;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.velnorex.apps.manager.R;

public class CustomDialog {
    /**
     * The dialog is created once here and returned as-is by build(), so every call gets the same
     * instance and setters called after build() still change it.
     */
    private AppCompatDialog dialog;
    private TextView title;
    private LinearLayout titleContainer;
    private LinearLayout customDialogInfoContainer;
    private TextView message;
    private TextView applicationLink;
    private TextView applicationSite;
    private TextView applicationImei;
    private AppCompatButton positiveButton;
    private AppCompatButton negativeButton;


    /**
     * setContentView must run before the findViewById calls, because they search the content it
     * sets; if an id is absent from the layout its field stays null, and the listener setup below
     * then throws.
     */
    public CustomDialog(Context context) {
        dialog = new AppCompatDialog(context, R.style.AppThemeDialog);
        dialog.setContentView(R.layout.custom_dialog);
        this.title = (TextView) dialog.findViewById(R.id.custom_dialog_title);
        this.titleContainer = (LinearLayout) dialog.findViewById(R.id.custom_dialog_title_container);
        this.customDialogInfoContainer = (LinearLayout) dialog.findViewById(R.id.custom_dialog_info_container);
        this.message = (TextView) dialog.findViewById(R.id.custom_dialog_message);
        this.applicationLink = (TextView) dialog.findViewById(R.id.application_link);
        this.applicationSite = (TextView) dialog.findViewById(R.id.application_site);
        this.applicationImei = (TextView) dialog.findViewById(R.id.application_imei);
        this.positiveButton = (AppCompatButton) dialog.findViewById(R.id.custom_dialog_positive_button);
        this.negativeButton = (AppCompatButton) dialog.findViewById(R.id.custom_dialog_negative_button);

        // This is the default close action; setNegativeButtonListener replaces it, and after that
        // the negative button dismisses only if the new listener does so.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Outside touches start out cancelling the dialog; callers pass false to this same setter
        // to require a button press instead.
        setCanceledOnTouchOutside(true);
    }

    public AppCompatDialog build() {
        return dialog;
    }

    public CustomDialog setTitle(String title) {
        // The title row is shown only once a title is set; without setTitle the container keeps
        // the visibility the layout gives it.
        this.titleContainer.setVisibility(View.VISIBLE);
        this.title.setText(title);
        return this;
    }

    public CustomDialog setApplicationLinkMessage(String applicationLink) {
        // Each of the three info setters shows the shared info container and hides the plain
        // message, so the rows replace the message; rows that are never set keep their layout
        // text.
        this.customDialogInfoContainer.setVisibility(View.VISIBLE);
        this.message.setVisibility(View.GONE);
        this.applicationLink.setText(applicationLink);
        return this;
    }

    public CustomDialog setApplicationSiteMessage(String applicationSite) {
        this.customDialogInfoContainer.setVisibility(View.VISIBLE);
        this.message.setVisibility(View.GONE);
        this.applicationSite.setText(applicationSite);
        return this;
    }

    public CustomDialog setApplicationImeiMessage(String imei) {
        this.customDialogInfoContainer.setVisibility(View.VISIBLE);
        this.message.setVisibility(View.GONE);
        this.applicationImei.setText(imei);
        return this;
    }

    public CustomDialog setMessage(String message) {
        this.message.setText(message);
        return this;
    }

    public CustomDialog setPositiveButtonText(String text) {
        this.positiveButton.setText(text);
        return this;
    }

    public CustomDialog setNegativeButtonText(String text) {
        this.negativeButton.setText(text);
        return this;
    }


    /**
     * The caller's listener is wrapped so the dialog is dismissed after it runs; it is called
     * without a null check, and if it throws, the dismiss is skipped.
     */
    public CustomDialog setPositiveButtonListener(final View.OnClickListener listener) {
        View.OnClickListener defaultListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        };
        this.positiveButton.setOnClickListener(defaultListener);
        return this;
    }

    /**
     * Unlike the positive setter, this installs the listener as-is, replacing the constructor's
     * default dismiss.
     */
    public CustomDialog setNegativeButtonListener(View.OnClickListener listener) {
        this.negativeButton.setOnClickListener(listener);
        return this;
    }

    public CustomDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public CustomDialog setNegativeButtonVisibility(boolean visibility) {
        // False uses INVISIBLE rather than GONE, so the hidden button keeps its space and the
        // positive button does not shift.
        this.negativeButton.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

}
