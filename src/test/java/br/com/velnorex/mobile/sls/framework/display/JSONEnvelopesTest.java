/*
 * Checks that Gson reads the server's downloader and message envelopes into JSONDownloader and
 * JSONMessage, including nested arrays, lists and maps. It then checks that Gson writes them back
 * to the identical string. That exact match needs each class to declare its fields in the
 * payload's key order, and it relies on Gson leaving null fields out by default.
 */
package br.com.velnorex.mobile.sls.framework.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class JSONEnvelopesTest {

    @Test
    public void theDownloaderEnvelopeReadsTheServerAppListAndWritesItBack() {
        String payload = "{\"messageStatusCode\":200,\"apps\":[{\"id\":3,\"nome\":\"Agenda\",\"pacote\":\"br.com.velnorex.agenda\","
                + "\"versaoApk\":\"2.0\",\"ativo\":true,\"link\":\"http://localhost/apks/agenda-2.0.apk\"},{\"id\":2,\"nome\":\"Jogo\"}]}";
        JSONDownloader downloader = new Gson().fromJson(payload, JSONDownloader.class);

        // The status is compared with equals on the constant, so it is held as an object, not a
        // primitive.
        assertTrue(JSONDownloader.RESULT_OK_200.equals(downloader.getMessageStatusCode()));
        assertEquals(2, downloader.getApps().length);
        JSONApp agenda = downloader.getApps()[0];
        assertEquals("br.com.velnorex.agenda", agenda.getPacote());
        assertEquals("2.0", agenda.getVersaoApk());
        assertTrue(agenda.getAtivo());
        // A key absent from the payload stays null, and Gson omits it again when writing, which
        // the round-trip below depends on.
        assertNull(downloader.getApps()[1].getLink());
        assertEquals(payload, new Gson().toJson(downloader));
    }

    @Test
    public void theMessageEnvelopeReadsVersionsListsAndSchedules() {
        String payload = "{\"messageText\":\"ok\",\"user\":{},\"versions\":[{\"pacote\":\"br.com.velnorex.vendas\"}],"
                + "\"schedules\":[{\"id\":1,\"clienteLatitude\":\"-23.55\",\"contatoTelefones\":[{\"celular\":\"11999990000\"}],\"jsonAccount\":{}}],"
                + "\"lists\":[{\"k\":[{\"a\":\"1\"},{\"a\":\"2\"}]}]}";
        JSONMessage message = new Gson().fromJson(payload, JSONMessage.class);

        assertEquals("br.com.velnorex.vendas", message.getVersions()[0].getPacote());
        assertEquals("-23.55", message.getSchedules()[0].getClienteLatitude());
        // contatoTelefones is a list of maps, so the first entry's "celular" key holds the number.
        assertEquals("11999990000", message.getSchedules()[0].getContatoTelefones().get(0).get("celular"));
        // lists is a list of maps from a key to a list of maps: the first entry's "k" list, second
        // element, key "a", gives "2".
        assertEquals("2", message.getLists().get(0).get("k").get(1).get("a"));
        assertEquals(payload, new Gson().toJson(message));
    }
}
