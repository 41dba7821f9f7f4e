/*
 * Checks LoginConfig.create on a successful login reply and on an error reply that still carries
 * data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginConfigTest {

    @Test
    public void loginReplyGivesTokenHostAndServerAddresses() throws Exception {
        // The host has spaces around it, sslEnabled is given as a string, and the second
        // connection has only a tcp port.
        LoginConfig config = LoginConfig.create(new JSONObject("{\"data\":{\"host\":\" 127.0.0.1:8080 \","
                + "\"token\":\"t1\",\"sslEnabled\":\"false\",\"connectionList\":[{\"ip\":\"127.0.0.1\",\"tcp\":5000,"
                + "\"udp\":5001},{\"tcp\":1}],\"user\":{\"tbId\":7,\"username\":\"amy\"}}}"), 200);

        assertTrue(config.isSuccess());
        // The spaces around the host are trimmed.
        assertEquals("127.0.0.1:8080", config.getHost());
        assertEquals("t1", config.getToken());
        assertEquals(7, config.getTbId());
        assertFalse(config.isSslEnabled());
        // The connection without an ip is dropped, which leaves one.
        assertEquals(1, config.getConnections().size());
        // A connection comes back as a PageRange: the ip in title, the tcp port in startIndex and
        // the udp port in endIndex.
        PageRange server = config.getConnections().get(0);
        assertEquals("127.0.0.1", server.title);
        assertEquals(5000, server.startIndex);
        assertEquals(5001, server.endIndex);
    }

    @Test
    public void errorReplyLeavesTheSessionFieldsEmpty() throws Exception {
        // An error sits beside a data object holding a token, and that token must not be read.
        LoginConfig config = LoginConfig.create(new JSONObject("{\"error\":{\"msgCode\":\"104\"},"
                + "\"data\":{\"token\":\"t1\"}}"), 200);

        assertFalse(config.isSuccess());
        assertEquals(Integer.valueOf(104), config.getMsgCode());
        assertNull(config.getToken());
    }
}
