/*
 * Tests Tools' static helpers on the Robolectric application context: the login, app list and URL
 * stored in shared preferences, the connectivity check, the password derived from the device id,
 * and the running-service check. System services are set up through their Robolectric shadows
 * before each call, so each result follows only from the state the test gives.
 */
package br.com.velnorex.apps.manager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import br.com.velnorex.apps.manager.service.ApplicationObserver;
import br.com.velnorex.apps.manager.service.TimeService;
import br.com.velnorex.mobile.sls.framework.display.JSONApp;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Robolectric gives each test a fresh application with empty preferences, which the first
     * assertions of each test rely on.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void theLoginIsSavedReadAndForgotten() {
        assertNull(Tools.prefRetrieveLogin(context));
        Tools.prefSaveLogin(context, "demo01", "4821");
        // The stored login comes back as a map under the keys "key" and "pass".
        assertEquals("demo01", Tools.prefRetrieveLogin(context).get("key"));
        assertEquals("4821", Tools.prefRetrieveLogin(context).get("pass"));

        // After logout, both the logged-in flag and the stored login are gone.
        Tools.prefLogout(context);
        assertFalse(Tools.prefHasLogged(context));
        assertNull(Tools.prefRetrieveLogin(context));
    }

    @Test
    public void theAppListIsSavedAndReadBackUntilClearSharedPreferences() {
        assertTrue(Tools.prefRetrieveApplications(context).isEmpty());
        JSONApp app = new JSONApp();
        app.setNome("Agenda");
        app.setPacote("br.com.velnorex.agenda");
        app.setVersaoApk("2.0");
        // The second, empty JSONApp is stored too, so two apps come back.
        Tools.prefSaveApplications(context, Arrays.asList(app, new JSONApp()));
        // Login and URL are saved as well, so that clearSharedPreferences is shown to remove them
        // along with the app list.
        Tools.prefSaveLogin(context, "demo01", "4821");
        Tools.prefSaveURL(context, "http://localhost/%s/%s");

        List<JSONApp> apps = Tools.prefRetrieveApplications(context);
        assertEquals(2, apps.size());
        assertEquals("Agenda", apps.get(0).getNome());
        assertEquals("br.com.velnorex.agenda", apps.get(0).getPacote());
        assertEquals("2.0", apps.get(0).getVersaoApk());

        Tools.clearSharedPreferences(context);
        assertTrue(Tools.prefRetrieveApplications(context).isEmpty());
        assertNull(Tools.prefRetrieveLogin(context));
        assertNull(Tools.prefGetURL(context));
    }

    @Test
    public void anyConnectedNetworkCountsAsAConnection() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no network info of any type and no active network, there is no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Tools.hasConnection(context));

        // The active network is still null here, yet a connected mobile network alone makes
        // hasConnection true.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Tools.hasConnection(context));
    }

    @Test
    public void thePasswordIsTheDeviceIdsLastSixDigitsTheShortIdOrTheFallback() {
        // Reading the device id needs READ_PHONE_STATE, so it is granted first.
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", Tools.getDeviceImei(context));
        // A 15-digit id gives its last six digits: "356938035643809" becomes "643809".
        assertEquals("643809", Tools.getPasswordByImei(context));
        shadowOf(telephony).setDeviceId("12345");
        // An id shorter than six digits is used whole.
        assertEquals("12345", Tools.getPasswordByImei(context));
        shadowOf(telephony).setDeviceId(null);
        // A null id gives the fixed fallback.
        assertEquals("g41t0000", Tools.getPasswordByImei(context));
    }

    @Test
    public void aServiceRunsWhenTheSystemListsItsClass() {
        // Only TimeService is listed as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, TimeService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));

        assertTrue(Tools.myServiceRunning(context, TimeService.class));
        // A class that is not in the list counts as not running.
        assertFalse(Tools.myServiceRunning(context, ApplicationObserver.class));
    }
}
