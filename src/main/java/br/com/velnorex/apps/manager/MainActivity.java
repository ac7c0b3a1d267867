/*
 * Shows a login form until a key and password are saved, then swaps it for a list of the stored
 * applications and starts TimeService if it is not already running. The list is rebuilt from
 * preferences on each local update broadcast, which may also carry a message shown in a snackbar.
 * Tapping an app opens an actions dialog; the chosen index plus one and the package go to
 * PasswordConfirmationDialog, while the safe-mode menu item sends code 3 with no package.
 * callClearDataAction and uninstallFile open the system screens that act on a package.
 */
package br.com.velnorex.apps.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import br.com.velnorex.apps.manager.service.TimeService;
import br.com.velnorex.apps.manager.util.Constants;
import br.com.velnorex.apps.manager.util.PermissionHandler;
import br.com.velnorex.apps.manager.util.Tools;
import br.com.velnorex.apps.manager.util.components.PasswordConfirmationDialog;
import br.com.velnorex.mobile.sls.framework.display.JSONApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Passed to the permission request; onRequestPermissionsResult never checks it and hands every
     * result to the handler.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    private PermissionHandler permissionHandler;
    private CoordinatorLayout coordinatorLayout;
    private View loginContainer;
    private EditText edtKey;
    private EditText edtPassword;
    private ListView listApplications;
    /**
     * Replaced wholesale by loadApplications; the click listener indexes it by position, which
     * lines up because the adapter is built from this same list in the same order.
     */
    private List<JSONApp> applications = new ArrayList<>();
    // The snackbar manager holds one that waits for the last to close only by a weak reference
    private Snackbar snackbar;

    /**
     * Listens for Constants.INTENT_ACTION_UPDATE on the local broadcast manager; a missing "msg"
     * extra skips the snackbar but the list is still reloaded.
     */
    private BroadcastReceiver onUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("msg");
            if (message != null)
                snackbar = Tools.snackbarMessage(MainActivity.this, coordinatorLayout, message, 0, Snackbar.LENGTH_LONG);
            loadApplications();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        loginContainer = findViewById(R.id.login_container);
        edtKey = (EditText) findViewById(R.id.login_key);
        edtPassword = (EditText) findViewById(R.id.login_password);
        listApplications = (ListView) findViewById(R.id.applications_list);

        // A URL stored before (a setting that points the sync elsewhere) is kept
        if (Tools.prefGetURL(this) == null)
            Tools.prefSaveURL(this, Constants.URL_SERVER);

        permissionHandler = new PermissionHandler(this);
        // Asked on every creation; the answers come back through onRequestPermissionsResult below.
        permissionHandler.checkAndRequestPermissions(PERMISSIONS_REQUEST_CODE);

        // Registered before showApplications can run at the end of onCreate, so an update sent by
        // the service it starts is not missed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(onUpdate, new IntentFilter(Constants.INTENT_ACTION_UPDATE));

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved and the form stays up while either field is empty; the tests
                // show the empty field gets an error.
                if (!Tools.hasEditTextEmpty(Arrays.asList(edtKey, edtPassword))) {
                    Tools.prefSaveLogin(MainActivity.this, edtKey.getText().toString(), edtPassword.getText().toString());
                    // Saved before the switch so that prefHasLogged skips the form on the next
                    // onCreate.
                    showApplications();
                }
            }
        });

        listApplications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Final so the dialog callback still sees this app even if a later reload replaces
                // the field.
                final JSONApp app = applications.get(position);
                // The list index is zero-based and the dialog gets it plus one, so the first entry
                // gives 1 and the second gives 2.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(app.getNome())
                        .setItems(R.array.application_actions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 1 clears the app's data, 2 uninstalls it
                                new PasswordConfirmationDialog(MainActivity.this, app.getPacote(), which + 1).show();
                            }
                        })
                        .show();
            }
        });

        // A login saved in an earlier session skips the form and starts the sync straight away.
        if (Tools.prefHasLogged(this))
            showApplications();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the manager would keep this
        // destroyed activity reachable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onUpdate);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_safe_mode) {
            // Safe mode acts on no package, so it passes null with code 3, the next code after the
            // two list actions.
            new PasswordConfirmationDialog(this, null, 3).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the permissions and grants are forwarded; the request code plays no part.
        permissionHandler.checkPermissionsResults(permissions, grantResults);
    }

    private void showApplications() {
        // Hiding one view and showing the other leaves only the list on screen.
        loginContainer.setVisibility(View.GONE);
        listApplications.setVisibility(View.VISIBLE);
        loadApplications();
        // Guarded because startService on a running service would deliver another onStartCommand
        // to it.
        if (!Tools.myServiceRunning(this, TimeService.class))
            startService(new Intent(this, TimeService.class));
    }

    private void loadApplications() {
        // Read fresh each time, so whatever the sync saved last becomes the list.
        applications = Tools.prefRetrieveApplications(this);
        List<String> names = new ArrayList<>();
        for (JSONApp app : applications)
            names.add(app.getNome());
        // A new adapter each call; rows hold names only, in the order of applications, so click
        // positions match.
        listApplications.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /** Opens the system's details screen for the package, where its data is cleared. */
    public void callClearDataAction(String packageName) {
        // The package: scheme URI, for example package:com.example.app, picks whose details page
        // opens.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    /**
     * Opens the system's uninstall prompt for the package; the user confirms there.
     */
    public void uninstallFile(String packageName) {
        startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }
}
