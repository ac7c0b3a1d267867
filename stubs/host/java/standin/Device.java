/*
 * Stand-in for the Android device that hosts the app under Robolectric, which runs no system
 * services of its own. It plays the system's part and the user's: it creates and stops the
 * services the app starts and stops, runs the downloads handed to DownloadManager, installs and
 * uninstalls packages when the app opens the installer or the uninstaller (an apk here is a text
 * file "PACKAGE VERSION"), broadcasts what the system broadcasts then, and answers each
 * permission request with "allow".
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import br.com.velnorex.apps.manager.MainActivity;
import br.com.velnorex.apps.manager.R;
import br.com.velnorex.apps.manager.util.Constants;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

public class Device {

    public static final String IMEI = "356938035643809";
    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";

    public final Application app = RuntimeEnvironment.getApplication();
    /** Each activity the app started (installer, uninstaller, settings screens), in order. */
    public final List<Intent> startedActivities = new ArrayList<>();
    /** What the device did, in order. */
    public final List<String> events = new ArrayList<>();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private MainActivity activity;
    private ShadowActivity.PermissionsRequest answered;
    private long nextDownload = 0;
    private long clock = System.currentTimeMillis();
    private String message;

    public Device() {
        // The app fixes its download folder once, when Constants loads, as it would on a device;
        // Robolectric gives each test a new external storage, so the device keeps the app's
        String folder = Constants.EXTERNAL_STORAGE_APPLICATION;
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(folder.substring(0, folder.indexOf("/Android/data/"))));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    public void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public String installedVersion(String packageName) {
        try {
            return app.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Opens MainActivity as the launcher does and runs until the device is quiet. */
    public MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run();
        return activity;
    }

    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Does what the app asks of the system until nothing has been asked for a while. */
    public void run() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        while (System.currentTimeMillis() - quietSince < 2000 && System.currentTimeMillis() < end) {
            if (step())
                quietSince = System.currentTimeMillis();
            else
                sleep();
        }
    }

    private boolean step() {
        // The main looper's clock keeps pace with this machine's, so timed messages come and go
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        return answerPermission() | runServices() | runActivities() | runDownloads() | readMessage();
    }

    /** Notes each new message the snackbar shows. */
    private boolean readMessage() {
        TextView snackbar = activity == null ? null : (TextView) activity.findViewById(R.id.snackbar_text);
        if (snackbar == null || snackbar.getText().toString().equals(message))
            return false;
        message = snackbar.getText().toString();
        events.add("message: " + message.trim());
        return true;
    }

    private boolean answerPermission() {
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered)
            return false;
        answered = request;
        events.add("permission " + Arrays.toString(request.requestedPermissions) + ": allowed");
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private boolean runServices() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
                events.add("service started: " + name);
            }
            controller.withIntent(intent).startCommand(0, 1);
            busy = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null)
            busy |= stopService(intent.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf())
                busy |= stopService(name);
        }
        return busy;
    }

    private boolean stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller == null)
            return false;
        controller.destroy();
        events.add("service stopped: " + name);
        return true;
    }

    private boolean runActivities() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (PERMISSION_DIALOG.equals(intent.getAction()))
                continue;
            startedActivities.add(intent);
            busy = true;
            if (Intent.ACTION_DELETE.equals(intent.getAction())) {
                String packageName = intent.getData().getSchemeSpecificPart();
                if (installedVersion(packageName) != null) {
                    shadowOf(app.getPackageManager()).removePackage(packageName);
                    events.add("uninstalled " + packageName);
                    broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null)));
                }
            } else if ("application/vnd.android.package-archive".equals(intent.getType())) {
                try {
                    String[] apk = new String(Files.readAllBytes(new File(intent.getData().getPath()).toPath()), StandardCharsets.UTF_8).trim().split(" ");
                    install(apk[0], apk[1]);
                    events.add("installed " + apk[0] + " " + apk[1]);
                    broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", apk[0], null)));
                } catch (Exception e) {
                    events.add("installer failed: " + e);
                }
            } else {
                events.add("activity opened: " + intent.getAction() + " " + intent.getData());
            }
        }
        return busy;
    }

    /**
     * Sends a package broadcast to the receivers registered at run time and, as the system does,
     * to a new instance of each receiver the manifest declares for it (Robolectric registers those
     * with their actions only, so an intent with data never reaches them).
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private boolean runDownloads() {
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloadManager);
        DownloadManager.Request request;
        boolean busy = false;
        while ((request = shadow.getRequest(nextDownload)) != null) {
            ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
            File destination = new File(shadowRequest.getDestination().getPath());
            try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                events.add("downloaded " + shadowRequest.getUri() + " to " + destination.getName());
            } catch (Exception e) {
                events.add("download failed: " + e);
            }
            // A finished download no longer counts as running
            downloadManager.remove(nextDownload);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, nextDownload));
            nextDownload++;
            busy = true;
        }
        return busy;
    }

    /** The visible text of the activity's screen, a line a view: labels, fields, buttons, list rows. */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        describe(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void describe(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            lines.add("[" + field.getHint() + ": " + field.getText() + "]" + (field.getError() == null ? "" : " ! " + field.getError()));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++)
                lines.add("- " + list.getItemAtPosition(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), lines);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
