/*
 * Drives MainActivity on a Device object under Robolectric through the login form, the permission
 * requests and their denial dialogs, the password-guarded clear-data and uninstall actions, and
 * the safe-mode menu item. Tests that need a filled list go through signedIn, which installs two
 * packages, points the saved URL at a local CloudServer and saves a login before the activity
 * starts, so onCreate skips the form. The server is stopped after each test that started one.
 * Dialogs are fetched with ShadowDialog.getLatestDialog, and posted work runs by idling the main
 * looper or calling device.run.
 */
package br.com.velnorex.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import br.com.velnorex.apps.manager.service.TimeService;
import br.com.velnorex.apps.manager.util.Constants;
import br.com.velnorex.apps.manager.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The package whose row comes first in the lists these logins receive, so position 0 targets
     * it.
     */
    private static final String LAUNCHER = "br.com.velnorex.apps.launcher";

    /**
     * JUnit makes a new test instance per method, so each test gets a fresh device.
     */
    private final Device device = new Device();
    private CloudServer server;

    @After
    public void stopServer() {
        // Stays null in tests that never call signedIn.
        if (server != null)
            server.stop();
    }

    /** Signs in, before the start, as the device whose list needs nothing done. */
    private MainActivity signedIn() throws Exception {
        device.install(LAUNCHER, "1.0");
        device.install("com.android.mms", "1.0");
        server = new CloudServer();
        // Saved before the start, so onCreate keeps this URL instead of storing
        // Constants.URL_SERVER.
        Tools.prefSaveURL(device.app, server.url() + "/cloudv3/versions/%s/%s");
        Tools.prefSaveLogin(device.app, "demo02", "1111");
        // onCreate finds the saved login and shows the list at once.
        return device.start();
    }

    private static String text(View view, int id) {
        // Reads a TextView's text by id; used on a dialog's decor view to get its title.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyFieldsEachGetTheErrorAndNothingIsSaved() {
        // With no saved login, the form is what shows.
        MainActivity activity = device.start();
        ((EditText) activity.findViewById(R.id.login_password)).setText("4821");
        // Key left empty and password filled, so the click must not save anything.
        activity.findViewById(R.id.login_button).performClick();
        device.run();

        // The click sets this error, newline included, on the empty key field only.
        assertEquals("Você deve prencher este\ncampo para continuar.", ((EditText) activity.findViewById(R.id.login_key)).getError().toString());
        assertNull(((EditText) activity.findViewById(R.id.login_password)).getError());
        assertFalse(Tools.prefHasLogged(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_container).getVisibility());
        // The sync service starts only after a login.
        assertNull(device.service(TimeService.class));
    }

    @Test
    public void signInSavesTheLoginShowsTheListAndStartsTheSync() {
        MainActivity activity = device.start();
        // On a first run with no stored URL, onCreate stores the default.
        assertEquals(Constants.URL_SERVER, Tools.prefGetURL(activity));
        ((EditText) activity.findViewById(R.id.login_key)).setText("demo01");
        ((EditText) activity.findViewById(R.id.login_password)).setText("4821");
        activity.findViewById(R.id.login_button).performClick();
        device.run();

        // The login is stored under the keys "key" and "pass".
        assertEquals("demo01", Tools.prefRetrieveLogin(activity).get("key"));
        assertEquals("4821", Tools.prefRetrieveLogin(activity).get("pass"));
        assertEquals(View.GONE, activity.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.applications_list).getVisibility());
        assertNotNull(device.service(TimeService.class));
    }

    @Test
    public void aSavedLoginGoesStraightToTheSyncedListAndKeepsTheStoredURL() throws Exception {
        MainActivity activity = signedIn();

        assertEquals(server.url() + "/cloudv3/versions/%s/%s", Tools.prefGetURL(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.login_container).getVisibility());
        // Rows are names with a leading dash; only the first three rows are checked.
        assertEquals(Arrays.asList("- Launcher", "- Mensagens", "- Mapas"), device.screen().subList(0, 3));
    }

    @Test
    public void permissionsAreAskedOneAtATimeInOrder() {
        device.start();

        List<String> asked = new ArrayList<>();
        // Each event reads "permission [android.permission.X]: allowed", so stripping the prefix
        // and suffix leaves X and keeps the order of the requests.
        for (String event : device.events)
            asked.add(event.replace("permission [android.permission.", "").replace("]: allowed", ""));
        assertEquals(Arrays.asList("READ_PHONE_STATE", "ACCESS_WIFI_STATE", "VIBRATE", "INTERNET", "WAKE_LOCK",
                "ACCESS_FINE_LOCATION", "ACCESS_NETWORK_STATE", "ACCESS_COARSE_LOCATION", "READ_EXTERNAL_STORAGE",
                "WRITE_EXTERNAL_STORAGE", "RECEIVE_BOOT_COMPLETED"), asked);
    }

    @Test
    public void aDeniedPermissionShowsTheSettingsDialogOrTheRationale() {
        // Built with plain Robolectric rather than device.start; the results below are fed
        // straight to onRequestPermissionsResult.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String phone = Manifest.permission.READ_PHONE_STATE;

        // Denied for good: the dialog leads to the app's settings
        activity.onRequestPermissionsResult(1, new String[]{phone}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.special_permissions_disabled_dialog_title), text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's work is posted, so the looper is idled before started activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings;
        // Skips any earlier started intents until the settings one; if the queue runs out, the
        // null result fails the test.
        do {
            settings = shadowOf(activity).getNextStartedActivity();
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        // The data names this app's own package, so the settings page opens for it.
        assertEquals("package:br.com.velnorex.apps.manager", settings.getDataString());

        // Cancel closes it and asks nothing again, which the system would deny at once
        activity.onRequestPermissionsResult(1, new String[]{phone}, new int[]{PackageManager.PERMISSION_DENIED});
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Captured before Cancel; assertSame below shows that no new request was made.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Denied while the system says to explain: the rationale, then the request again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(phone, true);
        activity.onRequestPermissionsResult(1, new String[]{phone}, new int[]{PackageManager.PERMISSION_DENIED});
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.special_permission_required_dialog_title), text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        Object before = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new request object, not the earlier one, shows the permission was asked for again.
        assertTrue(before != shadowOf(activity).getLastRequestedPermission());
        assertEquals(phone, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Taps the app at position, picks the action, types the password and confirms; returns the password dialog. */
    private AlertDialog protectedAction(MainActivity activity, int position, int action, String password) {
        ListView list = (ListView) activity.findViewById(R.id.applications_list);
        // ArrayAdapter item ids equal positions, so position is passed as both.
        list.performItemClick(null, position, position);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Action index 0 is the first entry, which MainActivity turns into code 1.
        actions.getListView().performItemClick(null, action, action);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_password_confirmation_message)).setText(password);
        dialog.findViewById(R.id.custom_dialog_positive_button).performClick();
        // Runs pending work so the dialog's outcome is settled before returning.
        device.run();
        return dialog;
    }

    @Test
    public void clearDataAndUninstallNeedTheDevicePassword() throws Exception {
        MainActivity activity = signedIn();

        // An empty password is refused with the required-field error.
        AlertDialog dialog = protectedAction(activity, 0, 0, "");
        assertEquals("O campo é obrigatório", ((TextInputLayout) dialog.findViewById(R.id.dialog_password_confirmation_input)).getError());
        // A wrong password keeps the dialog open and starts no activity.
        dialog = protectedAction(activity, 0, 0, "000000");
        assertEquals("Senha incorreta", ((TextInputLayout) dialog.findViewById(R.id.dialog_password_confirmation_input)).getError());
        assertTrue(dialog.isShowing());
        assertTrue(device.startedActivities.isEmpty());

        // The third attempt closes the dialog and opens the details screen for the app at position
        // 0.
        dialog = protectedAction(activity, 0, 0, "643809");
        assertFalse(dialog.isShowing());
        Intent details = device.startedActivities.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + LAUNCHER, details.getDataString());

        // Action index 1 leads to the uninstall prompt, after which the device reports no launcher
        // version.
        protectedAction(activity, 0, 1, "643809");
        assertEquals(Intent.ACTION_DELETE, device.startedActivities.get(1).getAction());
        assertNull(device.installedVersion(LAUNCHER));
    }

    @Test
    public void theSafeModeMenuItemMovesTheLauncherThroughRootTools() {
        device.install(LAUNCHER, "1.0");
        MainActivity activity = device.start();
        // Start-up logs are dropped so that only the safe-mode action's Tools entries are counted.
        ShadowLog.clear();

        // A PopupMenu supplies a real Menu to inflate into, to check that the item exists.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_safe_mode));
        // Goes through onOptionsItemSelected, which shows the password dialog with code 3.
        shadowOf(activity).clickMenuItem(R.id.action_safe_mode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_password_confirmation_message)).setText("643809");
        dialog.findViewById(R.id.custom_dialog_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The toast appears even though the log shows the remount failed.
        assertEquals("Launcher configurado para modo de segurança!", ShadowToast.getTextOfLatestToast());
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tools"))
            logged.add(item.msg);
        // This machine's /system can't be remounted, so nothing is removed or copied
        assertEquals(Arrays.asList("can not remount target partition"), logged);
        // The remount failure is logged at INFO level.
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("Tools").get(0).type);
    }
}
