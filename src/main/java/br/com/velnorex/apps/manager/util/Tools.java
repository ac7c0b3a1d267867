/*
 * Static helpers for the app: they keep a login pair, a server URL and a Gson-serialized list of
 * JSONApp in two private SharedPreferences files. They also check connectivity, form fields and
 * running services, show snackbars, and hand the first file of a storage folder to the package
 * installer. With root through RootTools, moveApplication copies an installed app's APK into or
 * out of the system folder chosen by SDK level. It first calls removeSysApp to delete an earlier
 * system copy, then kills the app's processes, copies the file, waits for it and sets mode, owner
 * and group. clearSharedPreferences wipes both preference files at once.
 */
package br.com.velnorex.apps.manager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import br.com.velnorex.apps.manager.R;
import br.com.velnorex.mobile.sls.framework.display.JSONApp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootToolsException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class Tools {

    private static final String TAG = Tools.class.getSimpleName();

    /**
     * Preference file meant to hold only the "key" and "pass" entries; prefRetrieveLogin returns
     * its whole map, so any other entry written here would show up in that map too.
     */
    private static final String G4_PREFS_LOGIN = "g4_manager_pref_login";
    /**
     * Preference file shared by the application list under "applications" and the URL under
     * URL_KEY, so clearing it drops both.
     */
    private static final String G4_PREFS_APPLICATION = "g4_manager_pref_application";
    private static final String URL_KEY = "URL_KEY";

    private static final String SYSTEM_FOLDER_1 = "/system/priv-app/";
    private static final String SYSTEM_FOLDER_2 = "/system/app/";

    /**
     * On KitKat (API 19) and newer the target is the priv-app folder, otherwise /system/app.
     * removeSysApp and moveApplication build their system paths from this, and the trailing slash
     * lets a file name be appended directly.
     */
    private static final String SYSTEM_DIR_TARGET = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
            SYSTEM_FOLDER_1 : SYSTEM_FOLDER_2;

    /**
     * True only when both entries exist; a login saved with empty strings still counts as logged
     * in.
     */
    public static boolean prefHasLogged(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(G4_PREFS_LOGIN, Context.MODE_PRIVATE);
        return prefs.contains("key") && prefs.contains("pass");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so a following
     * prefHasLogged already returns false.
     */
    public static void prefLogout(Context context) {
        SharedPreferences.Editor prefsLogin = context.getSharedPreferences(G4_PREFS_LOGIN, Context.MODE_PRIVATE).edit();
        prefsLogin.clear();
        prefsLogin.apply();
    }

    /**
     * Null when either entry is missing; otherwise the map holds "key" and "pass", and the cast
     * relies on getAll returning a HashMap.
     */
    public static HashMap<String, String> prefRetrieveLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(G4_PREFS_LOGIN, Context.MODE_PRIVATE);
        return !prefHasLogged(context) ? null : (HashMap<String, String>) preferences.getAll();
    }

    /**
     * Both entries go into one edit, so a reader never sees a new key with an old password.
     */
    public static void prefSaveLogin(Context context, String key, String pass) {
        SharedPreferences.Editor prefsLogin = context.getSharedPreferences(G4_PREFS_LOGIN, Context.MODE_PRIVATE).edit();
        prefsLogin.putString("key", key);
        prefsLogin.putString("pass", pass);
        prefsLogin.apply();
    }

    public static void prefSaveApplications(Context context, List<JSONApp> applications) {
        SharedPreferences.Editor editor = context.getSharedPreferences(G4_PREFS_APPLICATION, Context.MODE_PRIVATE).edit();
        // Replaces the whole stored list with its JSON form; prefRetrieveApplications reads it
        // back with the matching TypeToken.
        editor.putString("applications", new Gson().toJson(applications));
        editor.apply();
    }

    public static void prefSaveURL(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(G4_PREFS_APPLICATION, Context.MODE_PRIVATE).edit();
        editor.putString(URL_KEY, value);
        editor.apply();
    }

    /**
     * Null until prefSaveURL has run, and again after clearSharedPreferences.
     */
    public static String prefGetURL(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(G4_PREFS_APPLICATION, Context.MODE_PRIVATE);
        return sharedPref.getString(URL_KEY, null);
    }

    public static List<JSONApp> prefRetrieveApplications(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(G4_PREFS_APPLICATION, Context.MODE_PRIVATE);
        String strApplications = sharedPref.getString("applications", null);

        // The anonymous TypeToken subclass carries the generic List<JSONApp> type, which Gson
        // needs to build JSONApp elements rather than plain maps.
        Type listType = new TypeToken<List<JSONApp>>() {}.getType();
        List<JSONApp> applicationList = new ArrayList<>();

        // Missing or empty stored text leaves the empty ArrayList, so callers get an empty list
        // rather than null in those cases.
        if (strApplications != null && !strApplications.isEmpty())
            applicationList = new Gson().fromJson(strApplications, listType);

        return applicationList;
    }

    /**
     * Tries Wi-Fi, then mobile, then the active network, and stops at the first one that reports
     * connected. It returns false only when all three are absent (null) or disconnected.
     */
    public static boolean hasConnection(Context context) {
        boolean hasConn = true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiNetwork == null || !wifiNetwork.isConnected()) {
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mobileNetwork == null || !mobileNetwork.isConnected()) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isConnected())
                    hasConn = false;
            }
        }

        return hasConn;
    }

    /**
     * Every empty field gets the error message rather than only the first, so the user sees all of
     * them at once. Text made only of spaces is not empty here.
     */
    public static boolean hasEditTextEmpty(List<EditText> editTextList) {
        boolean hasEmpty = false;
        for (EditText edt : editTextList) {
            if (edt.getText().toString().isEmpty()) {
                edt.setError("Você deve prencher este\ncampo para continuar.");
                hasEmpty = true;
            }
        }
        return hasEmpty;
    }

    /**
     * Only the first entry of listFiles is opened. That order is not defined, so with several
     * files in the folder the choice is not fixed. A missing folder gives null and an empty one a
     * zero length; both do nothing.
     */
    public static void installFile(Context context) {

        String path = Constants.EXTERNAL_STORAGE_APPLICATION;
        File fullPath = new File(path);
        File[] files = fullPath.listFiles();
        if (files != null && files.length > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets a context that is not an Activity start the installer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(files[0]), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }

    }

    /**
     * Matches by fully qualified class name against every entry returned; Integer.MAX_VALUE asks
     * for as many running services as the system will list.
     */
    public static boolean myServiceRunning(Context context, Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static Snackbar snackbarMessage(Context appContext, CoordinatorLayout containerView, String msg, int drawableResource, int duration) {

        SpannableStringBuilder actionString = new SpannableStringBuilder();
        // The two trailing spaces give the icon a target: the span covers only the final
        // character. For msg "Ok" the text "Ok  " has length 4, so the span covers index 3 to 4,
        // leaving one space between text and icon.
        actionString.append(msg).append("  ");
        if(drawableResource != 0) actionString.setSpan(new ImageSpan(appContext, drawableResource), actionString.length() -1, actionString.length(), 0);

        // Built as indefinite; a duration of 0 keeps it that way, and any other value replaces it
        // below.
        Snackbar snackbar = Snackbar.make(containerView, actionString, Snackbar.LENGTH_INDEFINITE);
        TextView txtV = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        txtV.setTextColor(Color.WHITE);
        txtV.setMaxLines(5);
        if (duration != 0) snackbar.setDuration(duration);
        snackbar.show();

        return snackbar;
    }

    /**
     * Each package is handled on its own. A failed remount skips it, and an unknown package throws
     * NameNotFoundException, which is caught, logged and skipped. Since every exception is caught
     * inside the loop, the declared exceptions do not leave this method from the loop body.
     * /system is left read-write here; moveApplication remounts it read-only in its finally block.
     */
    public static void removeSysApp(Context context, List<String> packages) throws PackageManager.NameNotFoundException, RootToolsException, IOException, TimeoutException {
        for (String pkgName : packages) {
            try {
                // if we can not remount the /system dir, skip this package
                if (!RootTools.remount("/system", "rw")) {
                    continue;
                }
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                if (pi != null) {
                    ApplicationInfo appInfo = pi.applicationInfo;

                    String deletecmd = "rm " + SYSTEM_DIR_TARGET + "null.apk";
                    Log.i(TAG, "command: " + deletecmd);
                    // Each shell command is given a 10000 ms timeout.
                    RootTools.sendShell(deletecmd, 10000);


                    // A sourceDir already under SYSTEM_DIR_TARGET is removed by its own path.
                    // Otherwise packageName + ".apk" in that folder is removed, the name
                    // moveApplication gives a non-pkg.apk app.
                    if (appInfo.sourceDir.startsWith(SYSTEM_DIR_TARGET)) {
                        deletecmd = "rm " + appInfo.sourceDir;
                        Log.i(TAG, "command: " + deletecmd);
                        RootTools.sendShell(deletecmd, 10000);
                    } else {
                        deletecmd = "rm " + SYSTEM_DIR_TARGET + pkgName + ".apk";
                        Log.i(TAG, "command: " + deletecmd);
                        RootTools.sendShell(deletecmd, 10000);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Every failure is logged rather than thrown, so callers cannot tell whether the move
     * happened. The root check returns early only when both RootTools checks are false.
     */
    public static void moveApplication(Context context, String packageName) {
        try {
            if (!RootTools.isRootAvailable() && !RootTools.isAccessGiven()) {
                return;
            }
            // first remove any previous copies from the system folder
            removeSysApp(context, Arrays.asList(packageName));
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if (pi != null) {
                boolean alreadySys = false;
                ApplicationInfo appInfo = pi.applicationInfo;

                // check if app is already running in /system
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                    alreadySys = true;

                String appName = appInfo.packageName;
                // if we can not remount the /system dir, we can do nothing and return
                if (!RootTools.remount("/system", "rw")) {
                    Log.i(TAG, "can not remount target partition");
                    return;
                }
                try {
                    Log.i(TAG, "process name: " + appInfo.processName);
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> runningProcInfo = am.getRunningAppProcesses();
                    // Kills each running process whose package list contains the app's process
                    // name. The break only leaves the inner loop, so each matching process is
                    // killed once and the scan goes on to the next process.
                    for (ActivityManager.RunningAppProcessInfo procInfo : runningProcInfo) {
                        String[] pkgList = procInfo.pkgList;
                        for (String pkg : pkgList) {
                            if (pkg.equals(appInfo.processName)) {
                                Log.i(TAG, "killing: " + procInfo.processName);
                                RootTools.killProcess(procInfo.processName);
                                break;
                            }
                        }
                    }

                    Log.i(TAG, "source: " + appInfo.sourceDir);

                    File sourceFile = new File(appInfo.sourceDir);
                    // A return inside this try still runs the finally block, so the partitions are
                    // set back to read-only.
                    if (!sourceFile.exists()) {
                        Log.i(TAG, "source does not exist?!?");
                        return;
                    }

                    // Example of the non-system branch: on API 19+ an app at
                    // /data/app/com.example-1/base.apk gets /system/priv-app/com.example.apk as
                    // its new file.
                    String newFile = "";

                    // Apps not flagged as system are copied into the system folder; apps already
                    // flagged as system are copied out to /data/app.
                    if (!alreadySys) {
                        // paid app
                        if (appInfo.sourceDir.endsWith("/pkg.apk")) {
                            // A pkg.apk source gets an "-asec.apk" name, and the copy also needs
                            // /mnt remounted read-write. If that remount fails, the whole move
                            // stops.
                            newFile = SYSTEM_DIR_TARGET + appInfo.packageName + "-asec.apk";
                            if (RootTools.remount("/mnt", "rw")) {
                                Log.i(TAG, "source ends with /pkg.apk -> paid app");
                            } else {
                                Log.i(TAG, "Can not remount /mnt");
                                return;
                            }
                        } else {
                            if (appInfo.sourceDir.endsWith("/base.apk")) {
                                // A base.apk source is named after its package, as any other.
                                newFile = SYSTEM_DIR_TARGET + appName + ".apk";
                            }
                            // free app
                            else {
                                newFile = SYSTEM_DIR_TARGET + appInfo.packageName + ".apk";
                            }
                        }
                    } else {
                        // paid app
                        if (appInfo.sourceDir.endsWith("/pkg.apk")) {
                            newFile = "/data/app/" + appInfo.packageName + ".apk";
                        } else {
                            //if running in priv-app, we have to move it to /data/app
                            if (appInfo.sourceDir.contains(SYSTEM_FOLDER_1)) {
                                // A priv-app path is kept under /data/app, e.g.
                                // /system/priv-app/Foo/Foo.apk becomes /data/app/Foo/Foo.apk.
                                newFile = appInfo.sourceDir.replace(SYSTEM_FOLDER_1, "/data/app/");
                            }
                            else {
                                newFile = SYSTEM_DIR_TARGET + appInfo.packageName + ".apk";
                            }
                            // on API 21+ the apk may be named pkg.apk or base.apk, so fall back to the app name
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // On API 21+ both else branches end under /data/app. For example,
                                // /system/priv-app/Foo/base.apk first becomes
                                // /data/app/Foo/base.apk; the filename is "base.apk", so it is
                                // replaced by the package name and the result is /data/app/ plus
                                // that name.
                                String filename = newFile.substring(newFile.lastIndexOf("/") + 1);
                                Log.i(TAG, "filename: " + filename);
                                if (filename.equals("pkg.apk") || filename.equals("base.apk"))
                                    filename = appName;
                                newFile = "/data/app/" + filename;
                            }
                        }
                    }
                    String oldFile = appInfo.sourceDir;
                    // first, we copy the apk file
                    String cpcmd = "cp " + oldFile + " " + newFile;
                    Log.i(TAG, "command: " + cpcmd);
                    List<String> output = RootTools.sendShell(cpcmd, 10000);
                    // if output contains more than one line, something is broken
                    if (output.size() > 1) {
                        String errorMsg = "Error: ";
                        for (String line : output)
                            if (line.length() > 1)
                                errorMsg = errorMsg + "\n" + line;
                        Log.i(TAG, errorMsg);
                        return;
                    }
                    File destApkFile = new File(newFile);
                    // Polls up to 20 times at 100 ms, about two seconds, until the copy shows a
                    // non-zero size. A one-byte file ends the wait but still fails the size check
                    // below.
                    for (int i = 0; destApkFile.length() < 1 && i < 20; i++) {
                        Thread.sleep(100);
                    }
                    Log.i(TAG, "file " + destApkFile.getAbsolutePath() + " size: " + destApkFile.length());
                    if (destApkFile.length() > 1) {
                        // change the file mod
                        String chmodcmd = "chmod 644 " + newFile;
                        Log.i(TAG, "changing chmod");
                        output = RootTools.sendShell(chmodcmd, 5000);
                        for (String line : output)
                            Log.i(TAG, line);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // change the chown and chgrp to system
                            Log.i(TAG, "changing chown and chgrp");
                            String chowncmd = "chown system " + newFile;
                            String chgrpcmd = "chgrp system " + newFile;
                            // On API 21+ the file's owner and group are set to system in one shell
                            // call of two commands.
                            output = RootTools.sendShell(new String[]{chowncmd, chgrpcmd}, 500, 5000);
                            for (String line : output)
                                Log.i(TAG, line);
                        }
                        Log.i(TAG, "successfully moved");
                        // Only logs; nothing in this method reboots the device.
                        Log.i(TAG, "reboot now");
                    } else {
                        Log.i(TAG, appName + " could not be moved");
                    }
                } catch (Exception ex) {
                    Log.i(TAG, ex.getMessage());
                } finally {
                    // we remount the /system and /mnt dirs as ro
                    RootTools.remount("/system", "ro");
                    // /mnt is set read-only even when only /system was remounted earlier.
                    RootTools.remount("/mnt", "ro");
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Returns the last six characters of the device ID, e.g. "123456789012345" gives "012345". IDs
     * of six or fewer characters are returned whole, and a null ID gives a fixed fallback string.
     */
    public static String getPasswordByImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        if(imei != null) {
            imei = imei.length() > 6 ? imei.substring(imei.length()-6, imei.length()) : imei;
            return imei;
        } else return "g41t0000";
    }

    public static String getDeviceImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns whatever getDeviceId gives, including null when the device reports no ID.
        return telephonyManager.getDeviceId();
    }

    /**
     * Uses commit, which writes synchronously unlike prefLogout's apply, so both files are empty
     * on disk when this returns.
     */
    public static void clearSharedPreferences(Context context) {
        SharedPreferences.Editor prefsLogin = context.getSharedPreferences(G4_PREFS_LOGIN, Context.MODE_PRIVATE).edit();
        prefsLogin.clear().commit();

        SharedPreferences sharedPref = context.getSharedPreferences(G4_PREFS_APPLICATION, Context.MODE_PRIVATE);
        sharedPref.edit().clear().commit();
    }
}
