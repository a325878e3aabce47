/*
 * Encodes and decodes the length-prefixed fields of Minecraft packets: writeVarInt and readVarInt
 * handle the integers, and writeString and readString put a VarInt byte count before UTF-8 bytes.
 * The size methods count bytes without writing anything, so a caller can write a packet's length
 * before its body.
 */
package ca.melsatia.iwsorter.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The Minecraft protocol's VarInts and VarInt-length-prefixed UTF-8 strings.
 */
public class PacketUtils {

    /**
     * Writes seven bits a byte, lowest first, with the high bit set while more bytes follow.
     */
    public static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Example: 300 is written as 0xAC (the low seven bits 0x2C plus the high bit) and then
        // 0x02. Because the shift is unsigned, a negative value always takes five bytes.
        while ((value & ~0x7F) != 0) {
            out.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /**
     * This is the inverse of writeVarInt: reading AC 02 gives 0x2C | (2 << 7) = 300.
     */
    public static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = in.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    /**
     * Counts the bytes that writeVarInt would emit: 1 up to 127, 2 up to 16383, and 5 for any
     * negative value.
     */
    public static int getVarIntSize(int value) {
        int size = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    public static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    public static String readString(DataInputStream in) throws IOException {
        // If the stream ends before the given byte count, readFully throws EOFException rather
        // than returning a short string.
        byte[] bytes = new byte[readVarInt(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The size of the length VarInt plus the UTF-8 bytes.
     */
    public static int getStringSize(String s) {
        int length = s.getBytes(StandardCharsets.UTF_8).length;
        return getVarIntSize(length) + length;
    }
}
