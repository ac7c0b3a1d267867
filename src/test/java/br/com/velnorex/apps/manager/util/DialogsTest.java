/*
 * Checks under Robolectric that the app's alert, progress and custom dialogs and its snackbar put
 * their text into the expected views, show or hide parts of the layout depending on input, and
 * close when their time runs out or a button is clicked. Each test shows its dialog on the
 * MainActivity built for the test instance and reads views by resource id. Where closing depends
 * on posted or delayed messages, it drains the main looper before asserting.
 */
package br.com.velnorex.apps.manager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.TextView;

import br.com.velnorex.apps.manager.MainActivity;
import br.com.velnorex.apps.manager.R;
import br.com.velnorex.apps.manager.util.components.CustomDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, already taken
     * through create, start and resume by setup().
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * A missing id gives a null view here and the test fails with a NullPointerException rather
     * than an assertion message.
     */
    private static String text(AppCompatDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aTimedAlertShowsItsMessageThenCloses() throws Exception {
        AlertDialog alert = AlertDialog.show(activity, true, "Aplicativos <b>atualizados</b>", 100);

        assertTrue(alert.isShowing());
        // The expected text has no tags, so the alert renders the message as HTML instead of
        // showing the raw markup.
        assertEquals("Aplicativos atualizados", text(alert, R.id.message));
        assertEquals(View.GONE, alert.findViewById(R.id.layout_buttons).getVisibility());
        // Real time passes first and then idle() runs whatever is due on the main looper; the
        // assertion below expects the close to have happened by then.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void anAlertWithButtonsClosesOnOk() {
        // Unlike the timed overload above, this one leaves the button row visible.
        AlertDialog alert = AlertDialog.show(activity, "Deseja continuar?");

        assertEquals("Deseja continuar?", text(alert, R.id.message));
        assertEquals(View.VISIBLE, alert.findViewById(R.id.layout_buttons).getVisibility());
        // performClick runs the listener synchronously, so the dialog is already closed on the
        // next line.
        alert.findViewById(R.id.btn_ok).performClick();
        assertFalse(alert.isShowing());
    }

    @Test
    public void progressShowsItsMessageOrHidesAnEmptyOne() {
        Progress progress = Progress.show(activity, "Carregando...", false, null);
        assertTrue(progress.isShowing());
        assertEquals("Carregando...", text(progress, R.id.message));

        // An empty message hides the message view entirely instead of showing a blank line.
        progress = Progress.show(activity, "", false, null);
        assertEquals(View.GONE, progress.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void customDialogShowsItsTextsAndClosesAfterThePositiveListener() {
        // A one-element array lets the anonymous listener set a flag, since captured locals must
        // be effectively final.
        final boolean[] clicked = {false};
        AppCompatDialog dialog = new CustomDialog(activity)
                .setTitle("Aplicativo")
                .setMessage("Sem informações")
                .setPositiveButtonText("Abrir")
                .setPositiveButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicked[0] = true;
                    }
                })
                .build();
        dialog.show();

        assertEquals("Aplicativo", text(dialog, R.id.custom_dialog_title));
        assertEquals("Sem informações", text(dialog, R.id.custom_dialog_message));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.custom_dialog_title_container).getVisibility());
        dialog.findViewById(R.id.custom_dialog_positive_button).performClick();
        assertTrue(clicked[0]);
        // The dialog closes after the positive listener has run, so a listener need not dismiss
        // it.
        assertFalse(dialog.isShowing());

        // This dialog is built but not shown. Although a message is set, adding the IMEI message
        // hides the message view.
        dialog = new CustomDialog(activity).setMessage("oculta").setApplicationImeiMessage("356938035643809").build();
        assertEquals(View.GONE, dialog.findViewById(R.id.custom_dialog_message).getVisibility());
        assertEquals("356938035643809", text(dialog, R.id.application_imei));
    }

    @Test
    public void snackbarShowsTheMessageForItsDuration() {
        CoordinatorLayout coordinator = (CoordinatorLayout) activity.findViewById(R.id.coordinator);

        Snackbar snackbar = Tools.snackbarMessage(activity, coordinator, "Sincronizado", 0, Snackbar.LENGTH_SHORT);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text ends in two spaces, so snackbarMessage appends them to the message.
        assertEquals("Sincronizado  ", ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(snackbar.isShown());
        // Five seconds of looper time is well past LENGTH_SHORT, so the snackbar must have hidden
        // itself by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(snackbar.isShown());
    }
}
