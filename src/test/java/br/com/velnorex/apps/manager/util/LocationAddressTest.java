/*
 * Drives LocationAddress's reverse geocoding against a local HTTP server, started fresh for each
 * test, with Constants.GEOCODING_SERVER pointed at it before each lookup. The result arrives
 * through a delegate, so addressOf starts the lookup and then polls while draining the main looper
 * until an address arrives. The tests cover a found place, an empty answer and a failing request,
 * and check that repeated lookups add no Volley dispatcher threads.
 */
package br.com.velnorex.apps.manager.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LocationAddressTest {

    /**
     * A new server per test, on a port chosen by the system, so tests share no state.
     */
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, and idles the main looper each
     * time so a delegate call posted there can run. It returns null if nothing arrives.
     */
    private String addressOf(String latitude, String longitude) throws InterruptedException {
        final String[] address = {null};
        LocationAddress locationAddress = new LocationAddress();
        locationAddress.setOnLocationAddress(new LocationAddress.OnLocationAddressDelegate() {
            @Override
            public void callDelegate(String formatted_address) {
                address[0] = formatted_address;
            }
        });
        locationAddress.getAddressFromLocation(latitude, longitude, RuntimeEnvironment.getApplication());
        for (int i = 0; i < 500 && address[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return address[0];
    }

    @Test
    public void thePlaceNearTheLocationIsItsAddress() throws Exception {
        // The URL keeps three %s placeholders, which the lookup fills with latitude, longitude and
        // key.
        Constants.GEOCODING_SERVER = server.url() + "/maps/api/geocode/json?latlng=%s,%s&key=%s";

        assertEquals("Praça da Sé, Sé, São Paulo - SP, 01001-000, Brasil", addressOf("-23.5510", "-46.6340"));
    }

    @Test
    public void noPlaceNearOrAServerErrorGivesAnEmptyAddress() throws Exception {
        Constants.GEOCODING_SERVER = server.url() + "/maps/api/geocode/json?latlng=%s,%s&key=%s";
        // With no known place near the point, the delegate gets an empty string, not null.
        assertEquals("", addressOf("-3.7319", "-38.5267"));

        // This path reaches the apk handler, which finds no file named "-23.5510,-46.6340" and
        // answers 404; the error is also reported as an empty address.
        Constants.GEOCODING_SERVER = server.url() + "/apks/%s,%s?key=%s";
        assertEquals("", addressOf("-23.5510", "-46.6340"));
    }

    /**
     * Counts live Volley NetworkDispatcher threads across the whole JVM.
     */
    private static int requestThreads() {
        int threads = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher)
                threads++;
        }
        return threads;
    }

    @Test
    public void aLaterLookupStartsNoNewRequestThreads() throws Exception {
        Constants.GEOCODING_SERVER = server.url() + "/maps/api/geocode/json?latlng=%s,%s&key=%s";
        addressOf("-23.5510", "-46.6340");
        int threads = requestThreads();

        addressOf("-23.5510", "-46.6340");
        // The count after a second lookup must equal the count after the first.
        assertEquals(threads, requestThreads());
    }
}
