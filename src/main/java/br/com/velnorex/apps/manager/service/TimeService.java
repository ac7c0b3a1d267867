/*
 * Runs an hourly sync that fetches an app list from a web service and brings the device's
 * installed packages in line with it. A Timer task calls the service with the stored login. The
 * response is parsed into JSONApp entries, which checkApplications splits into an uninstall queue
 * and a download queue. The uninstall queue is drained one delete dialog at a time, then the
 * download queue one DownloadManager request at a time, each advanced by its own broadcast
 * receiver. Both queues and the receiver registration flags are fields shared by the service
 * callback and the receivers. Root helpers can also copy an app's APK into or out of the system
 * partition and reboot.
 */
package br.com.velnorex.apps.manager.service;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.velnorex.apps.manager.R;
import br.com.velnorex.mobile.sls.framework.display.JSONApp;
import br.com.velnorex.apps.manager.util.Constants;
import br.com.velnorex.apps.manager.util.ConsumerService;
import br.com.velnorex.apps.manager.util.DownloadListener;
import br.com.velnorex.apps.manager.util.OnTaskCompleted;
import br.com.velnorex.apps.manager.util.Tools;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootToolsException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeService extends Service {

    private static final String SYSTEM_FOLDER_1 = "/system/priv-app/";
    private static final String SYSTEM_FOLDER_2 = "/system/app/";
    private static final String TAG = TimeService.class.getSimpleName();
    /**
     * From KitKat on this is /system/priv-app/, before it /system/app/; both the delete and copy
     * helpers use it as the system-side folder.
     */
    private static final String SYSTEM_DIR_TARGET = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? SYSTEM_FOLDER_1 : SYSTEM_FOLDER_2;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so the sync repeats once an hour.
     */
    private static final long NOTIFY_INTERVAL = 60 * 60 * 1000;

    /**
     * Download queue: the head is the app currently being fetched. Both queues are assigned only
     * by checkApplications.
     */
    private List<JSONApp> downloadList;
    /**
     * Uninstall queue: the head is the package whose delete dialog is open.
     */
    private List<JSONApp> uninstallList;
    private Timer mTimer = null;

    /**
     * Each INTENT_ACTION_DELETE broadcast is taken as the end of the head uninstall. It pops that
     * entry and opens the next dialog, or after the last one starts the download queue,
     * unregisters itself and sends a bare update broadcast. Broadcasts arriving with an empty
     * queue are ignored by the size check.
     */
    private BroadcastReceiver onUninstall = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (uninstallList.size() > 0) {
                uninstallList.remove(0);
                if (!uninstallList.isEmpty()) {
                    uninstallFile(uninstallList.get(0));
                } else {
                    Log.d(TAG, "Fim da rotina de desinstalação");
                    // Downloads start only once every uninstall is done, so the two queues never
                    // run at the same time.
                    if (!downloadList.isEmpty())
                        downloadFile(downloadList.get(0));
                    unregisterReceiver(onUninstall);
                    // Clearing the flag keeps unregisterReceivers from unregistering again, which
                    // Android rejects with an exception.
                    onUninstallReceiverIsRegistered = false;
                    sendResult(null);
                }
            }
        }
    };
    private boolean onUninstallReceiverIsRegistered = false;

    /**
     * Each ACTION_DOWNLOAD_COMPLETE pops the head and fetches the next entry. The broadcast's
     * download id is not read, so any completion broadcast counts as the head's.
     */
    private BroadcastReceiver onComplete = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadList.size() > 0) {
                downloadList.remove(0);
                if (!downloadList.isEmpty()) {
                    downloadFile(downloadList.get(0));
                } else {
                    Log.d(TAG, "Fim da rotina de donwloads");
                    unregisterReceiver(onComplete);
                    onCompleteReceiverIsRegistered = false;
                    // Restarts ApplicationObserver, which parseApplications stopped before the
                    // check began.
                    startService(new Intent(context, ApplicationObserver.class));
                }
            }
        }
    };
    private boolean onCompleteReceiverIsRegistered = false;

    /**
     * Packages that are never downloaded again once installed, even when the server lists another
     * version.
     */
    private List<String> otherAppList = Arrays.asList(
        "org.kman.WifiManager",
        "com.roamingsoft.manager",
        "com.cloudmagic.mail",
        "com.google.android.apps.translate",
        "com.futurek.android.tzc",
        "com.gsmdev.simcard",
        "com.android.mms"
    );

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroy "+TAG);
        // Stops further hourly runs; a run already in progress is left to finish.
        if (mTimer != null) mTimer.cancel();
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * The flags guard each call, since unregistering a receiver that is not registered throws.
     */
    private void unregisterReceivers() {
        if (onComplete != null && onCompleteReceiverIsRegistered)
            unregisterReceiver(onComplete);
        if (onUninstall != null && onUninstallReceiverIsRegistered)
            unregisterReceiver(onUninstall);
    }

    @Override
    public void onCreate() {
        // Registered up front so the flag starts true; uninstallFile registers it again only after
        // onUninstall removed itself.
        registerReceiver(onUninstall, new IntentFilter(Constants.INTENT_ACTION_DELETE));
        onUninstallReceiverIsRegistered = true;
        Log.d(TAG, "Start "+TAG);
        if(mTimer != null) mTimer.cancel();
        else mTimer = new Timer();
        // Delay 0, so the first sync starts at once; fixed rate means a delayed run is followed by
        // catch-up runs.
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);
    }

    /**
     * Expects an object holding an "apps" array; each element's JSON text is mapped by Gson onto
     * JSONApp. A missing "apps" key throws JSONException, which processFinish catches and reports.
     */
    private void parseApplications(String json) throws JSONException {
        JSONObject JSON = new JSONObject(json);
        JSONArray jsonArray = JSON.getJSONArray("apps");
        List<JSONApp> applicationsList = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONApp app = new Gson().fromJson(jsonArray.getString(index), JSONApp.class);
            applicationsList.add(app);
        }
        if (Tools.myServiceRunning(this, ApplicationObserver.class))
            stopService(new Intent(this, ApplicationObserver.class));
        checkApplications(this, applicationsList);
    }

    /**
     * Every app starts in the download queue and is removed by the rules below. Example: A has a
     * link, version 2.0, installed at 1.0; B has no link and is installed. B hits the first rule
     * and moves to the uninstall queue; A's version differs, so it stays. Result: uninstall B,
     * then download A.
     */
    private void checkApplications(Context ctx, List<JSONApp> applicationsList) {
        uninstallList = new ArrayList();
        downloadList = new ArrayList();
        // A separate list, so removals here leave applicationsList whole for the save below.
        downloadList.addAll(applicationsList);
        List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        for (JSONApp application : applicationsList) {
            for (PackageInfo packsInfo : packs) {

                // Aplicações instaladas sem link devem ser desinstaladas
                if(application.getPacote().equals(packsInfo.packageName) && application.getLink() == null) {
                    downloadList.remove(application);
                    uninstallList.add(application);
                // Outros apps já instalados não são baixados
                } else if(application.getPacote().equals(packsInfo.packageName) && otherAppList.contains(packsInfo.packageName)) {
                    downloadList.remove(application);
                // Aplicações já instaladas na mesma versão não são baixadas
                } else if(application.getPacote().equals(packsInfo.packageName) && application.getVersaoApk().equals(packsInfo.versionName)) {
                    downloadList.remove(application);
                // Aplicações sem link não são baixadas
                } else if (downloadList.contains(application) && application.getLink() == null) {
                    // This branch does not compare package names, so a linkless app that is not
                    // installed leaves the queue on the first installed package that skips the
                    // branches above.
                    downloadList.remove(application);
                }
            }
        }
        // The full server list is saved, including apps filtered out of both queues.
        Tools.prefSaveApplications(ctx, applicationsList);
        if (downloadList.isEmpty() && uninstallList.isEmpty()) {
            // Nothing to change: the only path that reports completion with a message.
            sendResult("Arquivos atualizados");
        } else {
            // Inicia a desinstalação da primeira aplicação da lista de desinstalação
            if(!uninstallList.isEmpty()) {
                // Uninstalls go first; onUninstall starts the download queue after the last one.
                uninstallFile(uninstallList.get(0));
            // Inicia o download da primeira aplicação da lista de downloads
            } else {
                downloadFile(downloadList.get(0));
            }
        }
    }

    /**
     * Opens the system uninstall dialog for the package; FLAG_ACTIVITY_NEW_TASK is required
     * because the activity is started from a Service. The queue moves on only when
     * INTENT_ACTION_DELETE arrives.
     */
    private void uninstallFile(JSONApp app) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:"+ app.getPacote()));
        if (!onUninstallReceiverIsRegistered)
            registerReceiver(onUninstall, new IntentFilter(Constants.INTENT_ACTION_DELETE));
        onUninstallReceiverIsRegistered = true;
        startActivity(intent);
    }

    /**
     * An empty or null link is skipped: checkApplications drops null links, but an empty string
     * can still reach here.
     */
    private void downloadFile(JSONApp app) {
        String url = app.getLink();
        if((url == null || url.isEmpty())) {
            // Passed over as a completed download: the next one starts, or after the last the installs
            if (onCompleteReceiverIsRegistered) {
                // Calling the receiver with a null intent reuses its pop-and-advance step,
                // including the ApplicationObserver start after the last entry.
                onComplete.onReceive(this, null);
            } else {
                // With no receiver yet, the entry is popped and the next one tried directly; if
                // that empties the queue, no receiver is registered and ApplicationObserver is not
                // started.
                downloadList.remove(0);
                if (!downloadList.isEmpty()) downloadFile(downloadList.get(0));
            }
        } else {
            String destination = Constants.EXTERNAL_STORAGE_APPLICATION;
            File file = new File(destination);
            if(!file.exists()) file.mkdirs();
            // The name is the text after the last slash, e.g. "files/app.apk" gives "app.apk".
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            File fulldir = new File(destination + fileName);
            // Removes a file of the same name left under EXTERNAL_STORAGE_APPLICATION.
            if (fulldir.exists()) fulldir.delete();
            DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Wi-Fi or mobile data, but not while roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.allowScanningByMediaScanner();
            request.setDestinationInExternalPublicDir("/Android/data/br.com.velnorex.apps.manager/g4-apps/", fileName);
            // While DownloadListener reports a download in progress, nothing is enqueued for this
            // app; the receiver registered below then pops it when that other download completes.
            if(!DownloadListener.getInstance().isDownloading(this)) {
                downloadManager.enqueue(request);
                Log.d(TAG, "Iniciando download de "+ app.getNome());
            }
            // Also while another download runs, so that its end moves the list on
            if (!onCompleteReceiverIsRegistered)
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            onCompleteReceiverIsRegistered = true;
        }
    }

    /**
     * Local broadcast of INTENT_ACTION_UPDATE; the "msg" extra is set only for a non-empty
     * message, and a null message gives the bare broadcast sent at the end of the uninstall phase.
     */
    private void sendResult(String message) {
        Intent intent = new Intent(Constants.INTENT_ACTION_UPDATE);
        if (message != null && !message.isEmpty())
            intent.putExtra("msg", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * For each package, makes /system writable and deletes its APK when it lies under the system
     * target folder, unless its versionName equals the listed string. For this app's own package
     * it deletes the APK named after the package in that folder. Errors on one package are logged
     * and the loop goes on; /system is not set back to read-only here.
     */
    private void removeSysApp(Context context, List<String> applicationsList) throws PackageManager.NameNotFoundException, RootToolsException, IOException, TimeoutException {

        for(String packageName: applicationsList) {

            try {

                // The remount is tried once per package; a failure skips only that package.
                if (!RootTools.remount("/system", "rw"))
                    continue;

                // get the package
                PackageManager packageManager = context.getPackageManager();

                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // Return, unlike the continue statements, also ends the loop for every remaining
                // package.
                if(packageInfo == null)
                    return;

                ApplicationInfo applicationInfo = packageInfo.applicationInfo;

                if(applicationInfo.sourceDir.startsWith(SYSTEM_DIR_TARGET) && !packageInfo.versionName.equals("1.2.2.164")) {
                    String deletecmd = "rm " + applicationInfo.sourceDir;
                    Log.i(TAG, "command: " + deletecmd);
                    RootTools.sendShell(deletecmd, 10000);
                    // Continue skips the own-package check below once the APK was removed.
                    continue;
                }

                if(packageName.equals("br.com.velnorex.apps.manager")) {
                    String deletecmd = "rm " + SYSTEM_DIR_TARGET + packageName+".apk";
                    Log.i(TAG, "command: " + deletecmd);
                    RootTools.sendShell(deletecmd, 10000);
                }

            }catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

        }

    }

    /**
     * Moves an APK between the system target folder and /data/app as root, then reboots.
     * Non-system apps are copied into the system folder; system apps are copied into /data/app.
     * removeSysApp runs first, and the finally block restores read-only mounts.
     */
    private void moveApplication(Context context, String packageName) {
        try {
            // Returns only when both checks fail; either one is enough to go on.
            if (!RootTools.isRootAvailable() && !RootTools.isAccessGiven())
                return;

            removeSysApp(context, Arrays.asList(packageName));

            // get the package
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            if(packageInfo == null)
                return;

            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // check if this is a system app
            boolean alreadySys = false;
            // FLAG_SYSTEM is bit value 1, so the masked value equals 1 exactly when the flag is
            // set.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                alreadySys = true;

            // This is the package name, not a display label.
            String appName = applicationInfo.packageName;
            // check whether the app already lives in the target folder
            if(applicationInfo.sourceDir.startsWith(SYSTEM_DIR_TARGET)) {
                // app is already on /system partition
                return;
            }

            String oldFile;
            String newFile;

            // /system must be writable before the copy; the finally block below sets it back to
            // read-only.
            if (!RootTools.remount("/system", "rw")) {
                Log.i(TAG, "can not remount target partition");
                return;
            }

            try {

                // check process name
                Log.i(TAG, "process name: " + applicationInfo.processName);
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningProcInfo = activityManager.getRunningAppProcesses();
                // Kills each running process whose package list holds the app's process name;
                // break leaves only the inner loop, so each process is killed at most once.
                for (ActivityManager.RunningAppProcessInfo p : runningProcInfo) {
                    for (String pkg : p.pkgList) {
                        if (pkg.equals(applicationInfo.processName)) {
                            Log.i(TAG, "killing: " + p.processName);
                            RootTools.killProcess(p.processName);
                            break;
                        }
                    }
                }

                oldFile = applicationInfo.sourceDir;
                Log.i(TAG, "source: " + oldFile);
                // check if file exists
                File f = new File(oldFile);
                if (!f.exists()) {
                    Log.i(TAG, "source does not exist?!?");
                    return;
                }

                // create file name
                if(!alreadySys) {
                    // Example: a non-system app at /data/app/com.x-1/base.apk on KitKat or later
                    // gets /system/priv-app/com.x.apk. Apps under /pkg.apk also need /mnt
                    // writable.
                    if (applicationInfo.sourceDir.endsWith("/pkg.apk")) {
                        // Paid apps
                        newFile = SYSTEM_DIR_TARGET + applicationInfo.packageName + "-asec.apk";
                        if (!RootTools.remount("/mnt", "rw")) {
                            Log.i(TAG, "Can not remount /mnt");
                            return;
                        }
                        Log.i(TAG, "source ends with /pkg.apk -> paid app");
                    }else if (applicationInfo.sourceDir.endsWith("/base.apk")) {
                        // Name the copy after the package name
                        newFile = SYSTEM_DIR_TARGET + appName + ".apk";
                    } else {
                        newFile = SYSTEM_DIR_TARGET + applicationInfo.packageName + ".apk";
                    }
                } else {
                    // Example on Lollipop+: /system/priv-app/com.x/base.apk becomes
                    // /data/app/com.x/base.apk, then the file name base.apk is swapped for
                    // "com.x", giving /data/app/com.x.
                    if (applicationInfo.sourceDir.endsWith("/pkg.apk")) {
                        // Paid apps
                        newFile = "/data/app/" + applicationInfo.packageName+".apk";
                    } else {
                        if(applicationInfo.sourceDir.contains(SYSTEM_FOLDER_1)) {
                            newFile = applicationInfo.sourceDir.replace(SYSTEM_FOLDER_1, "/data/app/");
                        } else {
                            newFile = SYSTEM_DIR_TARGET + applicationInfo.packageName + ".apk";
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // On API 21+ the copy goes directly into /data/app
                            String filename = newFile.substring(newFile.lastIndexOf("/") + 1);
                            Log.i(TAG, "filename: " + filename);
                            if (filename.equals("pkg.apk") || filename.equals("base.apk")) {
                                filename = appName;
                            }
                            newFile = "/data/app/" + filename;
                        }
                    }
                }

                // copy file
                String cpcmd = "cp " + oldFile + " " + newFile;
                Log.i(TAG, ("command: " + cpcmd));

                List<String> output = RootTools.sendShell(cpcmd, 10000);
                // More than one output line counts as a copy failure; lines of length 0 or 1 are
                // left out of the logged message.
                if(output.size() > 1) {
                    String error = "Error: ";
                    for(String s: output) {
                        if(s.length() > 1)
                            error += "\n"+s;
                    }
                    Log.i(TAG, error);
                }else {
                    // wait up to 2 seconds for the copy to show up
                    int wcounter = 0;
                    f = new File(newFile);
                    // Polls every 100 ms up to 20 times, about 2 s; File.length() is 0 while the
                    // file is missing.
                    while (f.length() < 1 && wcounter < 20) {
                        Thread.sleep(100);
                        wcounter++;
                    }

                    Log.i(TAG, "file " + f.getAbsolutePath() + " size: " + f.length());

                    // A file must exceed one byte to count as copied.
                    if (f.length() > 1) {
                        // make file world-readable

                        Log.i(TAG, "changing chmod");
                        // 644 gives the owner read-write and everyone else read-only access.
                        for(String s: RootTools.sendShell("chmod 644 " + newFile, 5000))
                            Log.i(TAG, s);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Log.i(TAG, "changing chown and chgrp");
                            for(String s: RootTools.sendShell(new String[]{"chown system " + newFile, "chgrp system " + newFile}, 500, 5000))
                                Log.i(TAG, s);
                        }

                        Log.i(TAG, "successfully moved");
                        // reboot without a confirmation dialog
                        Log.i(TAG, "reboot now");
                        // Sends the app's own shutdown broadcast and the system one via am, waits
                        // one second, then reboots.
                        context.sendBroadcast(new Intent("br.com.velnorex.apps.manager.ACTION_SHUTDOWN"));
                        RootTools.sendShell("am broadcast -a android.intent.action.ACTION_SHUTDOWN", 5000);
                        Thread.sleep(1000);
                        RootTools.sendShell("reboot", 5000);
                    } else {
                        Log.i(TAG, appName + " could not be moved");
                    }
                }

            }catch (Exception e) {
                // Even after a failure here, the finally block still restores the mounts.
                Log.i(TAG, e.getMessage());
            }finally{
                // try to set previous remount state
                RootTools.remount("/system", "ro");

                // /mnt is set read-only as well, even when only /system was remounted.
                RootTools.remount("/mnt", "ro");

            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Timer task that starts each sync and receives its web-service result. profile is read once
     * when the task is built in onCreate, so every hourly run uses that login.
     */
    private class TimeDisplayTimerTask extends TimerTask implements OnTaskCompleted {

        HashMap<String, String> profile = Tools.prefRetrieveLogin(getApplicationContext());

        @Override
        public void run() {
            try {
                // No sync while a download runs, so the queues are not rebuilt mid-drain.
                if(!DownloadListener.getInstance().isDownloading(getApplicationContext())) {
                    String path = Constants.EXTERNAL_STORAGE_APPLICATION;
                    File file = new File(path);
                    // Clears files left by earlier syncs; listFiles returns null when the folder
                    // is missing.
                    File[] contents = file.listFiles();
                    if (contents != null && contents.length > 0 ) {
                        for (File f : contents) {
                            f.delete();
                        }
                    }
                    String url = Tools.prefGetURL(getApplicationContext());
                    ConsumerService service = new ConsumerService(getApplicationContext());
                    service.delegate = this;
                    // The stored URL is a format string: the first placeholder gets the key in
                    // upper case, the second the password. A missing key throws and is caught
                    // below.
                    service.httpRequest(String.format(url, profile.get("key").toUpperCase(), profile.get("pass")), Request.Method.GET, new HashMap<String, String>(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void processFinish(Map<String, String> result, String resultTag) {
            try {
                // Success only when neither "error" nor "code" is present; "response" then holds
                // the JSON body.
                if((!result.containsKey("error") && (!result.containsKey("code")))) {
                    sendResult("Estamos sincronizando os dados neste momento, aguarde...");
                    parseApplications(result.get("response"));
                } else {
                    sendResult(getString(R.string.erro_ws_not_found));
                    Log.e(TAG, result.toString());
                }
            } catch (Exception e) {
                // A parse failure is reported with the same message as a web-service error.
                sendResult(getString(R.string.erro_ws_not_found));
                Log.e(TAG, "Resposta inválida do servidor", e);
            }
        }
    }
}
