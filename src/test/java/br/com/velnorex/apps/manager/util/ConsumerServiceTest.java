/*
 * Checks that ConsumerService's form POSTs each carry their own parameters when several are in
 * flight at once. A loopback HttpServer records each body after a 200 ms pause and replies 200
 * with no body. Six requests with n from 1 to 6 are sent, the test polls for up to about five
 * seconds until six bodies arrive, and the set of bodies must equal the set sent.
 */
package br.com.velnorex.apps.manager.util;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsumerServiceTest {

    @Test
    public void eachFormRequestSendsItsOwnParameters() throws Exception {
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, bound to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int b; (b = in.read()) >= 0; )
                    body.write(b);
                // Each answer takes a while, so requests wait in the app's queue meanwhile
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            bodies.add(body.toString("UTF-8"));
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            ConsumerService service = new ConsumerService(RuntimeEnvironment.getApplication());
            // A no-op delegate so that finished requests have a callback to reach.
            service.delegate = (Map<String, String> output, String requestCode) -> { };
            // Volley sends on four threads: the last two requests are queued before any is sent
            Set<String> sent = new HashSet<>();
            for (int i = 1; i <= 6; i++) {
                service.httpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/form", Request.Method.POST,
                        Collections.singletonMap("n", String.valueOf(i)), null);
                // The expected body is form-encoded with a trailing &, for example n=3&.
                sent.add("n=" + i + "&");
            }
            // Polls at most 500 times at 10 ms, about five seconds.
            for (int i = 0; i < 500 && bodies.size() < sent.size(); i++)
                Thread.sleep(10);

            // Compared as sets because the arrival order across Volley's threads varies.
            assertEquals(sent, new HashSet<>(bodies));
        } finally {
            server.stop(0);
        }
    }
}
