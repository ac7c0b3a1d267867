/*
 * Sends HTTP requests through one shared Volley queue and reports each result to the delegate as a
 * string map, together with the tag the caller passed in. Success yields the body under
 * "response"; failure yields "error" and, when the server answered, "code" with the HTTP status.
 * One overload sends form parameters and reads a text body, the other sends and reads JSON. The
 * delegate must be set before any response arrives, because both listeners call it
 * unconditionally. Neither overload retries a failed request.
 */
package br.com.velnorex.apps.manager.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConsumerService {

    public static final String v2_URL = "http://apps-cloud.example/cloudv2/versions/%s/%s";
    public static final String v3_URL = "http://apps-cloud.example/cloudv3/versions/%s/%s";
    private static final String TAG = ConsumerService.class.getSimpleName();
    /**
     * Read when each response arrives, not when the request is queued, so reassigning it redirects
     * results still in flight.
     */
    public OnTaskCompleted delegate;
    // One queue, with its threads, serves every instance
    private static RequestQueue requestQueue;

    /**
     * Only the first instance's context creates the queue; every later instance reuses it.
     */
    public ConsumerService(final Context context) {

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);

    }

    /**
     * tag is handed back unchanged with the result, letting one delegate tell several requests
     * apart.
     */
    public void httpRequest(final String URL, int method, final Map<String, String> params, final String tag) {

        // Sets a process-wide system property that turns off HTTP keep-alive for every connection,
        // not only this request.
        System.setProperty("http.keepAlive", "false");

        Log.d(TAG, "URL: " + URL);
        Log.d(TAG, "RequestCode: " + tag);

        StringRequest request = new StringRequest(method, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Map<String, String> output = new HashMap<>();
                output.put("response", response);

                delegate.processFinish(output, tag);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply came back, such as a timeout or no
                // connection, so the map then lacks "code"; a 404 reply gives "code" = "404".
                NetworkResponse networkResponse = error.networkResponse;

                Map<String, String> output = new HashMap<>();
                // getMessage may be null, so "error" can be present with a null value.
                output.put("error", error.getMessage());

                if (networkResponse != null) {
                    output.put("code", String.valueOf(networkResponse.statusCode));
                }

                delegate.processFinish(output, tag);

            }
        }) {
            /*
            * Passing the form parameters of the request
            */

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this to encode the form body for methods that send one.
                return params;
            }
        };

        // 6000 ms timeout and zero retries: exactly one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    public void httpRequest(final String URL, int method, JSONObject params, final String tag) {

        System.setProperty("http.keepAlive", "false");

        JsonObjectRequest request = new JsonObjectRequest(method, URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Map<String, String> output = new HashMap<>();
                // Converted to text so the delegate gets the same map shape as from the form
                // overload.
                output.put("response", response.toString());

                delegate.processFinish(output, tag);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkResponse networkResponse = error.networkResponse;

                Map<String, String> output = new HashMap<>();
                output.put("error", error.getMessage());

                if (networkResponse != null) {
                    output.put("code", String.valueOf(networkResponse.statusCode));
                }

                delegate.processFinish(output, tag);

            }
        }) {
            @Override
            public Priority getPriority() {
                return Priority.NORMAL;
            }

        };

        // 60000 ms timeout, ten times the form overload, still with a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
