/*
 * Holds app-wide values: intent action names, an app folder on external storage, URL templates for
 * a versions server and for reverse geocoding, and the GPS and battery monitor singletons.
 */
package br.com.velnorex.apps.manager.util;

import android.os.Environment;

import br.com.velnorex.apps.manager.model.Battery;
import br.com.velnorex.apps.manager.model.GPS;

public class Constants {

    public static final String INTENT_ACTION_DELETE = "br.com.velnorex.apps.manager.ACTION_DELETE";
    public static final String INTENT_ACTION_UPDATE = "br.com.velnorex.apps.manager.ACTION_UPDATE";

    /**
     * Built once, when the class loads, from the external storage root; the trailing slash lets
     * file names be appended directly.
     */
    public static final String EXTERNAL_STORAGE_APPLICATION = Environment.getExternalStorageDirectory() + "/Android/data/br.com.velnorex.apps.manager/g4-apps/"; // storage default

    public static final String URL_SERVER = "http://apps-cloud.example/cloudv3/versions/%s/%s";
    /**
     * Takes latitude, longitude and API key in that order, as LocationAddress fills it; not final,
     * so it can be reassigned at runtime.
     */
    public static String GEOCODING_SERVER = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&key=%s";

    /**
     * Both singletons are fetched when Constants is first loaded.
     */
    public static GPS GPS_MONITOR = GPS.getInstance();
    public static Battery BATTERY_MONITOR = Battery.getInstance();

}
