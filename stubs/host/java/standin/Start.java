/*
 * The start under Robolectric (the README's start command): starts the cloud stand-in, opens
 * MainActivity on the device stand-in, signs in with a device of the stand-in's data as a user
 * types it, and runs one sync, printing each screen and what the device did.
 */
package standin;

import android.widget.EditText;

import br.com.velnorex.apps.manager.MainActivity;
import br.com.velnorex.apps.manager.R;
import br.com.velnorex.apps.manager.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String key = System.getProperty("key", "demo01");
        String password = System.getProperty("password", "4821");
        CloudServer server = new CloudServer();
        Device device = new Device();
        // The device as it is before the sync: an app the list drops, one at an old version, the launcher
        device.install("com.example.jogoantigo", "1.0");
        device.install("com.example.navegadorantigo", "3.0");
        device.install("br.com.velnorex.agenda", "1.0");
        device.install("br.com.velnorex.apps.launcher", "1.0");
        // The setting that points the sync at the stand-in
        Tools.prefSaveURL(device.app, server.url() + "/cloudv3/versions/%s/%s");

        MainActivity activity = device.start();
        print("MainActivity opened", device);
        ((EditText) activity.findViewById(R.id.login_key)).setText(key);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        device.run();
        print("Signed in as " + key + " and synced", device);
        for (String app : new String[]{"com.example.jogoantigo", "com.example.navegadorantigo", "br.com.velnorex.agenda", "br.com.velnorex.vendas", "br.com.velnorex.estoque", "br.com.velnorex.apps.launcher"})
            System.out.println("installed " + app + ": " + device.installedVersion(app));
        server.stop();
    }

    private static void print(String title, Device device) {
        System.out.println("== " + title);
        for (String event : device.events)
            System.out.println("   device: " + event);
        device.events.clear();
        for (String line : device.screen())
            System.out.println("   screen: " + line);
    }
}
