/*
 * Listens for package-added broadcasts for as long as the service lives, and on each start and
 * each added package it checks the apk folder. If files remain, it asks Tools.installFile to open
 * the installer; otherwise it logs and stops itself. A broadcast whose package matches a saved app
 * deletes that app's file, so the folder shrinks as installs land.
 */
package br.com.velnorex.apps.manager.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import br.com.velnorex.apps.manager.util.Constants;
import br.com.velnorex.apps.manager.util.Tools;
import br.com.velnorex.mobile.sls.framework.display.JSONApp;

import java.io.File;

/**
 * Installs the apks that TimeService downloaded, one at a time: each added package's file is
 * deleted and the installer opens for the next, until the folder is empty.
 */
public class ApplicationObserver extends Service {

    private static final String TAG = ApplicationObserver.class.getSimpleName();

    private BroadcastReceiver onInstall = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a data URI of package:com.example.app this yields com.example.app.
            String packageName = intent.getData().getSchemeSpecificPart();
            for (JSONApp app : Tools.prefRetrieveApplications(context)) {
                String url = app.getLink();
                if (packageName.equals(app.getPacote()) && url != null) {
                    Log.d(TAG, "Instalado " + packageName);
                    // The file name is the text after the link's last slash, so
                    // …/apks/agenda-2.0.apk gives agenda-2.0.apk inside the apk folder.
                    new File(Constants.EXTERNAL_STORAGE_APPLICATION + url.substring(url.lastIndexOf("/") + 1)).delete();
                }
            }
            // Called for every added package, listed or not.
            installNext();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added intents carry a package: URI, so the filter needs this scheme to match
        // them.
        filter.addDataScheme("package");
        registerReceiver(onInstall, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        installNext();
        // Not sticky: if the process is killed, the service is not restarted until the next
        // startService.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(onInstall);
        super.onDestroy();
    }

    private void installNext() {
        // listFiles returns null for a missing or unreadable folder, which is treated like an
        // empty one.
        File[] files = new File(Constants.EXTERNAL_STORAGE_APPLICATION).listFiles();
        if (files != null && files.length > 0) {
            Tools.installFile(this);
        } else {
            Log.d(TAG, "Fim da rotina de instalação");
            stopSelf();
        }
    }
}
