/*
 * Turns a latitude and longitude into one formatted address string. getAddressFromLocation fills
 * the geocoding URL template and sends a GET through ConsumerService with itself as delegate;
 * processFinish parses the reply and hands the first result's "formatted_address" to the
 * registered delegate, or "" on any failure or empty result. setOnLocationAddress must be called
 * before the reply arrives.
 */
package br.com.velnorex.apps.manager.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;

import br.com.velnorex.apps.manager.R;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationAddress implements OnTaskCompleted {

    private static final String TAG = LocationAddress.class.getSimpleName();
    private OnLocationAddressDelegate delegate = null;

    public void setOnLocationAddress(OnLocationAddressDelegate delegate) {
        this.delegate = delegate;
    }

    public void getAddressFromLocation(final String latitude, final String longitude, final Context context) {

        ConsumerService consumerService = new ConsumerService(context);
        consumerService.delegate = this;
        // The coordinate strings go into the URL as given; the empty JSON body and null tag
        // suffice because this class sends only one kind of request.
        consumerService.httpRequest(String.format(Locale.getDefault(),
                Constants.GEOCODING_SERVER, latitude, longitude, context.getString(R.string.geocoding_key)), Request.Method.GET, new JSONObject(), null);

    }

    @Override
    public void processFinish(Map<String, String> output, String requestCode) {

        try {
            // Either key marks a failed request, whose map has no "response" to parse.
            if (!output.containsKey("error") && !output.containsKey("code")) {
                JSONObject jsonObject = new JSONObject(output.get("response"));
                JSONArray arrayLocations = jsonObject.getJSONArray("results");

                if (arrayLocations.length() > 0) {
                    // Only the first result is used; with three results, only the first address
                    // reaches the delegate.
                    delegate.callDelegate(arrayLocations.getJSONObject(0).getString("formatted_address"));
                } else {
                    delegate.callDelegate("");
                }
            } else {
                delegate.callDelegate("");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            delegate.callDelegate("");
        }
    }

    public interface OnLocationAddressDelegate {
        void callDelegate(String formatted_address);
    }
}
