/*
 * For each connection, skips the handshake and the status request, sends status JSON built from
 * the MOTD, echoes the ping back as the pong, then closes the socket.
 */
package ca.melsatia.iwsorter.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Minecraft game server, which is not rebuilt here: it listens on a loopback port
 * and answers status pings as a 1.8 server does, with the given MOTD as a plain-string
 * "description"; an MOTD that starts with { is sent as the whole status JSON. Run it with PORT
 * and MOTD.
 */
public class StubGameServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        Thread.currentThread().join();
    }

    /**
     * Starts answering on a thread of its own and returns the port; port 0 takes a free one.
     */
    public static int start(int port, String motd) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = listener.accept()) {
                    answer(socket, motd);
                } catch (IOException e) {
                    System.out.println("Game server: " + e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return listener.getLocalPort();
    }

    private static void answer(Socket socket, String motd) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        // The handshake and the status request are read whole and not looked into.
        in.readFully(new byte[readVarInt(in)]);
        in.readFully(new byte[readVarInt(in)]);
        byte[] json = (motd.startsWith("{") ? motd
                : "{\"version\":{\"name\":\"1.8.9\",\"protocol\":47},\"players\":{\"max\":20,\"online\":0},"
                + "\"description\":\"" + motd.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        status.write(0x00);
        writeVarInt(status, json.length);
        status.write(json);
        writeVarInt(out, status.size());
        status.writeTo(out);
        // The ping (length, ID 1, a long) comes back unchanged as the pong.
        byte[] ping = new byte[readVarInt(in)];
        in.readFully(ping);
        writeVarInt(out, ping.length);
        out.write(ping);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        for (; value > 0x7F; value >>>= 7) {
            out.write(value & 0x7F | 0x80);
        }
        out.write(value);
    }
}
