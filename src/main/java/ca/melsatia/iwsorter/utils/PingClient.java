/*
 * Speaks the Minecraft status protocol over a plain socket. It sends a handshake asking for the
 * status state, then a status request, reads the JSON status reply, and then exchanges a ping and
 * pong before closing. Each packet is written as a VarInt length, then a VarInt packet id, then
 * its fields, with the encoding done by PacketUtils. Only the description field of the JSON is
 * kept, flattened to plain text by stripJson, and returned to IWSorter for comparison with the
 * configured MOTD.
 */
package ca.melsatia.iwsorter.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.ParseException;

import net.md_5.bungee.chat.ComponentSerializer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Pings a Minecraft server using the status protocol and returns its MOTD.
 */
public class PingClient {

    public static String pingAndUpdate(String hostname, int port) throws IOException, ParseException {
        try (Socket socket = new Socket(hostname, port)) {
            // A read that waits more than five seconds throws SocketTimeoutException, an
            // IOException, so attemptConnect logs it and moves on to the next server.
            socket.setSoTimeout(5000);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            int version = 47;
            String pingAdress = "localhost";
            short pingPort = 25565;
            int nextState = 1;

            int handshakePacketId = 0x00;
            // The length prefix covers the id, version, address string, 2 bytes for the port
            // short, and next state; nextState 1 asks for the status state.
            PacketUtils.writeVarInt(out, PacketUtils.getVarIntSize(version) + PacketUtils.getStringSize(pingAdress) +
                    2 + PacketUtils.getVarIntSize(nextState) + PacketUtils
                    .getVarIntSize(handshakePacketId));
            PacketUtils.writeVarInt(out, handshakePacketId);
            PacketUtils.writeVarInt(out, version);
            PacketUtils.writeString(out, pingAdress);
            out.writeShort(pingPort);
            PacketUtils.writeVarInt(out, nextState);

            int writePacketId = 0x00;
            // The status request has no fields, so its length is just the size of its id.
            PacketUtils.writeVarInt(out, PacketUtils.getVarIntSize(writePacketId));
            PacketUtils.writeVarInt(out, writePacketId);

            // The response length is read and discarded; the id and the JSON string are then read
            // field by field.
            PacketUtils.readVarInt(in);
            int id = PacketUtils.readVarInt(in);

            // A wrong id is only logged, and reading continues as if this were the status
            // response.
            if (id != 0x00) {
                System.out.println("IWSorter - Server didn't not respond as expected. Probably because of a protocol update on the server side.");
            }

            String jsonData = PacketUtils.readString(in);

            int pingPacketId = 0x01;
            long time = System.currentTimeMillis();
            // The length is the id size plus 8 bytes for the long timestamp, which the server
            // echoes back in its pong.
            PacketUtils.writeVarInt(out, PacketUtils.getVarIntSize(pingPacketId) + 8);
            PacketUtils.writeVarInt(out, pingPacketId);
            out.writeLong(time);

            PacketUtils.readVarInt(in);
            id = PacketUtils.readVarInt(in);
            if (id != 0x01) {
                System.out.println("IWSorter - Ping packet didn't have the format expected. Probably because of a protocol update on the server side.");
            }

            // The echoed timestamp is read to drain the pong and is otherwise ignored.
            in.readLong();
            String MOTD = stripJson(jsonData);
            System.out.println("IWSorter - Recieved ping message: " + MOTD);

            return MOTD;
        }
    }

    /**
     * Gets message from server ping, removing JSON
     *
     * @param jsonData Raw JSON data from ping
     * @return MOTD as a String
     */
    private static String stripJson(String jsonData) throws ParseException {
        JSONParser parser = new JSONParser();
        Object obj = null;
        try {
            obj = parser.parse(jsonData);
        } catch (org.json.simple.parser.ParseException e) {
            // Rethrown as java.text.ParseException with the error position kept, so callers catch
            // a single checked type.
            throw new ParseException(e.toString(), e.getPosition());
        }
        JSONObject jsonObject = (JSONObject) obj;
        // The description is a plain string, a chat component object, or missing when there is no
        // MOTD.
        Object description = jsonObject.get("description");
        if (description instanceof JSONObject) {
            // The component is serialized again and flattened to plain text, so colours and
            // formatting are dropped before the comparison.
            return ComponentSerializer.deserialize(((JSONObject) description).toJSONString()).toPlainText();
        }
        return description == null ? "" : (String) description;
    }
}
