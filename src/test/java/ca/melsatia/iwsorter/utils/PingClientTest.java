/*
 * Checks PingClient.pingAndUpdate against StubGameServer on free loopback ports. It must return
 * the status description as plain text, whether that description is a string, an object with text
 * and extra parts, or absent (giving ""). It must throw ParseException on malformed JSON and
 * IOException when nothing is listening.
 */
package ca.melsatia.iwsorter.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.melsatia.iwsorter.stubs.StubGameServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.ParseException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class PingClientTest {

    @Test
    void returnsTheDescriptionAlsoWhenLengthsTakeTwoBytes() throws Exception {
        assertEquals("Hub", PingClient.pingAndUpdate("localhost", StubGameServer.start(0, "Hub")));
        // Over 127 bytes of status JSON, so its length VarInts take two bytes.
        String longMotd = String.join("", Collections.nCopies(150, "x"));
        assertEquals(longMotd, PingClient.pingAndUpdate("localhost", StubGameServer.start(0, longMotd)));
    }

    @Test
    void readsObjectAndMissingDescriptionsAndRejectsBadJson() throws Exception {
        // The text "H" and the extra part "ub" are joined in order into "Hub".
        assertEquals("Hub", PingClient.pingAndUpdate("localhost",
                StubGameServer.start(0, "{\"description\":{\"text\":\"H\",\"extra\":[\"ub\"]}}")));
        assertEquals("", PingClient.pingAndUpdate("localhost", StubGameServer.start(0, "{}")));
        assertThrows(ParseException.class, () -> PingClient.pingAndUpdate("localhost", StubGameServer.start(0, "{")));
    }

    @Test
    void closedPortThrowsIOException() throws Exception {
        // Closing the socket frees the port with no listener left, so the connection attempt is
        // refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertThrows(IOException.class, () -> PingClient.pingAndUpdate("localhost", port));
    }
}
