/*
 * Runs the whole sync on a Device object against a local CloudServer, saved as the sync URL before
 * each test, and reads the device's event log of uninstalls, downloads, installs, messages and
 * service starts and stops. The logins demo01/4821 and demo02/1111 receive app lists, while
 * demo01/0000 gets a not-found error; tests use that to start TimeService with an empty list and
 * then drive its hourly check by hand. hourlyCheck builds TimeService's private timer task by
 * reflection on the running service, and response builds the map that the task's processFinish
 * takes.
 */
package br.com.velnorex.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import br.com.velnorex.apps.manager.service.ApplicationObserver;
import br.com.velnorex.apps.manager.service.TimeService;
import br.com.velnorex.apps.manager.util.Constants;
import br.com.velnorex.apps.manager.util.OnTaskCompleted;
import br.com.velnorex.apps.manager.util.Tools;
import br.com.velnorex.mobile.sls.framework.display.JSONApp;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

import standin.CloudServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Device device = new Device();
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer();
        // Saved before any start, so MainActivity keeps it rather than storing the default.
        Tools.prefSaveURL(device.app, server.url() + "/cloudv3/versions/%s/%s");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity signIn(String key, String password) {
        MainActivity activity = device.start();
        // Start-up events such as permission requests are cleared, so only the sync's events
        // remain.
        device.events.clear();
        ((EditText) activity.findViewById(R.id.login_key)).setText(key);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        device.run();
        return activity;
    }

    /**
     * Returns the matching events with the prefix removed, so "uninstalled com.x" under
     * "uninstalled " gives "com.x".
     */
    private List<String> events(String prefix) {
        List<String> found = new ArrayList<>();
        for (String event : device.events) {
            if (event.startsWith(prefix))
                found.add(event.substring(prefix.length()));
        }
        return found;
    }

    @Test
    public void oneSyncUninstallsDownloadsAndInstallsInTurn() {
        // The sync removes the first two, replaces agenda 1.0 with 2.0 and leaves the launcher at
        // 1.0.
        device.install("com.example.jogoantigo", "1.0");
        device.install("com.example.navegadorantigo", "3.0");
        device.install("br.com.velnorex.agenda", "1.0");
        device.install("br.com.velnorex.apps.launcher", "1.0");

        signIn("demo01", "4821");

        assertEquals(Arrays.asList("com.example.jogoantigo", "com.example.navegadorantigo"), events("uninstalled "));
        // Each download reads "url to file", with the file named by the URL's last segment.
        assertEquals(Arrays.asList(server.url() + "/apks/agenda-2.0.apk to agenda-2.0.apk", server.url() + "/apks/vendas-1.3.apk to vendas-1.3.apk",
                server.url() + "/apks/estoque-1.0.apk to estoque-1.0.apk"), events("downloaded "));
        // Three downloads, three installs.
        assertEquals(3, events("installed ").size());
        // Each phase starts when the one before has ended
        int observer = device.events.indexOf("service started: " + ApplicationObserver.class.getName());
        // The last uninstall comes before the first download.
        assertTrue(device.events.indexOf("uninstalled com.example.navegadorantigo") < device.events.indexOf("downloaded " + events("downloaded ").get(0)));
        // ApplicationObserver starts only after the third download.
        assertTrue(device.events.indexOf("downloaded " + events("downloaded ").get(2)) < observer);
        assertNull(device.installedVersion("com.example.jogoantigo"));
        assertEquals("2.0", device.installedVersion("br.com.velnorex.agenda"));
        assertEquals("1.3", device.installedVersion("br.com.velnorex.vendas"));
        assertEquals("1.0", device.installedVersion("br.com.velnorex.apps.launcher"));
        // Exactly one message is sent in this run.
        assertEquals(Arrays.asList("Estamos sincronizando os dados neste momento, aguarde..."), events("message: "));
        // The list comes from saved preferences, so apps just uninstalled are still listed.
        assertEquals(Arrays.asList("- Launcher", "- Jogo Antigo", "- Navegador Antigo", "- Agenda", "- Vendas", "- Estoque"), device.screen().subList(0, 6));
        // The observer deleted each installed apk, leaving the folder empty.
        assertEquals(0, new File(Constants.EXTERNAL_STORAGE_APPLICATION).list().length);
        // The observer stopped itself once the folder was empty.
        assertNull(device.service(ApplicationObserver.class));
    }

    /** The running TimeService's hourly check, as its Timer runs it. */
    private TimerTask hourlyCheck() throws Exception {
        // A non-static inner class constructor takes the enclosing TimeService, so the running
        // instance is passed in.
        Constructor<?> task = Class.forName(TimeService.class.getName() + "$TimeDisplayTimerTask").getDeclaredConstructor(TimeService.class);
        // The nested class is private, so its constructor must be made accessible.
        task.setAccessible(true);
        return (TimerTask) task.newInstance(device.service(TimeService.class));
    }

    @Test
    public void aLaterHourlyCheckUninstallsEachAppThenDownloadsAndInstalls() throws Exception {
        device.install("com.example.jogoantigo", "1.0");
        device.install("com.example.navegadorantigo", "3.0");
        signIn("demo01", "4821");
        // The user puts both old apps back and an older agenda; then the hour passes
        device.install("com.example.jogoantigo", "1.0");
        device.install("com.example.navegadorantigo", "3.0");
        device.install("br.com.velnorex.agenda", "1.0");
        // Cleared so that only the hourly check's events are compared.
        device.events.clear();
        // Run directly on this thread instead of waiting for the Timer.
        hourlyCheck().run();
        device.run();

        assertEquals(Arrays.asList("com.example.jogoantigo", "com.example.navegadorantigo"), events("uninstalled "));
        assertEquals(Arrays.asList(server.url() + "/apks/agenda-2.0.apk to agenda-2.0.apk"), events("downloaded "));
        // Install events read "package version".
        assertEquals(Arrays.asList("br.com.velnorex.agenda 2.0"), events("installed "));
    }

    @Test
    public void anUnknownDeviceShowsTheServerError() {
        MainActivity activity = signIn("demo01", "0000");

        // The server's not-found answer is the only message shown.
        assertEquals(Arrays.asList(activity.getString(R.string.erro_ws_not_found)), events("message: "));
        assertTrue(Tools.prefRetrieveApplications(activity).isEmpty());
    }

    @Test
    public void appsAtTheListedVersionOtherAppsAndAppsWithoutALinkAreLeftAlone() {
        device.install("br.com.velnorex.apps.launcher", "1.0");
        device.install("com.android.mms", "1.0");

        signIn("demo02", "1111");

        List<String> messages = events("message: ");
        // Only the final message is checked; earlier ones may vary.
        assertEquals("Arquivos atualizados", messages.get(messages.size() - 1));
        assertTrue(events("uninstalled ").isEmpty());
        assertTrue(events("downloaded ").isEmpty());
        assertEquals("1.0", device.installedVersion("com.android.mms"));
        // Nothing was downloaded for br.com.velnorex.mapas, so it is still absent.
        assertNull(device.installedVersion("br.com.velnorex.mapas"));
    }

    @Test
    public void stoppingTheSyncServiceStopsItsHourlyTimer() throws Exception {
        // A snapshot taken before sign-in so that Timer threads created by the sync can be told
        // apart.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        signIn("demo01", "0000");
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its thread "Timer-" plus a number.
            if (thread.getName().startsWith("Timer-") && !before.contains(thread))
                timers.add(thread);
        }
        assertFalse(timers.isEmpty());

        device.app.stopService(new Intent(device.app, TimeService.class));
        device.run();
        for (Thread timer : timers) {
            // Waits up to 5 s; a live thread afterwards means the timer was not cancelled when the
            // service stopped.
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
    }

    /** The server's answer, as ConsumerService hands it to the hourly check. */
    private static Map<String, String> response(JSONApp... apps) {
        // The map holds "response" mapped to JSON of the form {"apps":[…]}.
        return Collections.singletonMap("response", new Gson().toJson(Collections.singletonMap("apps", apps)));
    }

    @Test
    public void anAppWithoutALinkOrABusyDownloadManagerDoesNotStopTheOtherDownloads() throws Exception {
        // With the wrong password the service runs with an empty list, so only the check's calls
        // below act.
        signIn("demo01", "0000");
        OnTaskCompleted check = (OnTaskCompleted) hourlyCheck();

        // Empty links sit before and after the one real app, and only vendas is installed.
        check.processFinish(response(app("com.example.semlink", ""), app("br.com.velnorex.vendas", server.url() + "/apks/vendas-1.3.apk"),
                app("com.example.outrosemlink", "")), null);
        device.run();
        assertEquals(Arrays.asList("br.com.velnorex.vendas 1.3"), events("installed "));

        // A download the check did not start still runs when it starts its first
        DownloadManager.Request other = new DownloadManager.Request(Uri.parse(server.url() + "/apks/launcher-1.0.apk"));
        // A temp-file destination gives the outside download somewhere to write.
        other.setDestinationUri(Uri.fromFile(File.createTempFile("launcher", ".apk")));
        ((DownloadManager) device.app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(other);
        check.processFinish(response(app("br.com.velnorex.agenda", server.url() + "/apks/agenda-2.0.apk"),
                app("br.com.velnorex.estoque", server.url() + "/apks/estoque-1.0.apk")), null);
        device.run();
        // estoque, last in this answer, still installs despite the outside download.
        assertEquals("1.0", device.installedVersion("br.com.velnorex.estoque"));
    }

    /**
     * The package doubles as the display name.
     */
    private static JSONApp app(String pacote, String link) {
        JSONApp app = new JSONApp();
        app.setNome(pacote);
        app.setPacote(pacote);
        app.setLink(link);
        return app;
    }

    @Test
    public void theObserverOpensTheInstallerForTheNextApkAfterEachAddedPackageThenStops() throws Exception {
        // Saved so the observer can match each added package to its app's link and file name.
        Tools.prefSaveApplications(device.app, Arrays.asList(app("br.com.velnorex.agenda", server.url() + "/apks/agenda-2.0.apk"),
                app("br.com.velnorex.vendas", server.url() + "/apks/vendas-1.3.apk")));
        File folder = new File(Constants.EXTERNAL_STORAGE_APPLICATION);
        folder.mkdirs();
        // Each file is named by its first word and holds the rest, so agenda-2.0.apk contains
        // "br.com.velnorex.agenda 2.0".
        for (String apk : new String[]{"agenda-2.0.apk br.com.velnorex.agenda 2.0", "vendas-1.3.apk br.com.velnorex.vendas 1.3"}) {
            try (FileWriter writer = new FileWriter(new File(folder, apk.split(" ")[0]))) {
                writer.write(apk.substring(apk.indexOf(' ') + 1));
            }
        }

        device.app.startService(new Intent(device.app, ApplicationObserver.class));
        device.run();

        // The installer opens once per file.
        assertEquals(2, device.startedActivities.size());
        // Each launch points at a different file.
        assertFalse(device.startedActivities.get(0).getData().equals(device.startedActivities.get(1).getData()));
        assertEquals("2.0", device.installedVersion("br.com.velnorex.agenda"));
        assertEquals("1.3", device.installedVersion("br.com.velnorex.vendas"));
        assertEquals(0, folder.list().length);
        // The observer stops itself after the folder empties.
        assertTrue(device.events.contains("service stopped: " + ApplicationObserver.class.getName()));
    }
}
