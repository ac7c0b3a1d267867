package br.com.velnorex.apps.manager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.velnorex.apps.manager.util.Constants;

/**
 * Relays the system's PACKAGE_REMOVED as Constants.INTENT_ACTION_DELETE, which TimeService waits
 * for after each uninstall.
 */
public class UninstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent(Constants.INTENT_ACTION_DELETE));
    }
}
