/*
 * Encodes and decodes two little-endian frame kinds. Control frames have a 16-byte header
 * (command, total length, command XOR total, a fourth field) followed by UTF-8 text or raw
 * payload. Auxiliary frames have an 8-byte header (u16 command, u16 payload size, u32 token). Both
 * read paths use exact to block until the header and then the declared payload are fully read,
 * which keeps the stream on frame boundaries. Length limits are checked before any payload buffer
 * is allocated.
 */
package com.elvaria.app;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * PXC 控制帧与配套帧的编解码。
 */
public final class PxcProtocol {
    private static final int AUXILIARY_HEADER_SIZE = 8;
    private static final int AUXILIARY_MAX_PAYLOAD_SIZE = 8192;
    private static final int CONTROL_FRAME_MIN = 16;
    private static final int CONTROL_FRAME_MAX = 64 * 1024;

    private PxcProtocol() {}

    /** 配套帧：小端 u16 command、u16 payloadSize、u32 token，后接 payload。 */
    public static byte[] auxiliary(int command, int token, byte[] payload) {
        // A null payload is encoded like an empty one, giving size 0 and a header-only 8-byte
        // frame.
        int size = payload == null ? 0 : payload.length;
        if (size > AUXILIARY_MAX_PAYLOAD_SIZE)
            throw new IllegalArgumentException("配套帧过长");
        ByteBuffer buffer = ByteBuffer.allocate(AUXILIARY_HEADER_SIZE + size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putShort((short) command)
            .putShort((short) size)
            .putInt(token);
        if (size > 0) buffer.put(payload);
        return buffer.array();
    }

    /** 读取一帧配套帧，按 payloadSize 完整读取 payload。 */
    public static Auxiliary readAuxiliary(InputStream input) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(exact(input, AUXILIARY_HEADER_SIZE))
            .order(ByteOrder.LITTLE_ENDIAN);
        int command = header.getShort() & 0xffff;
        int payloadSize = header.getShort() & 0xffff;
        int token = header.getInt();
        // The size is checked before allocation, and because it was read as unsigned, every value
        // from 8193 to 65535 is rejected here.
        if (payloadSize > AUXILIARY_MAX_PAYLOAD_SIZE)
            throw new IOException("配套帧超出支持长度");
        return new Auxiliary(command, token, exact(input, payloadSize));
    }

    public static byte[] message(int command, String text) {
        byte[] data = text == null
            ? new byte[0]
            : text.getBytes(StandardCharsets.UTF_8);
        // total counts the 16-byte header plus the UTF-8 bytes, so "ok" gives 18.
        int total = CONTROL_FRAME_MIN + data.length;
        // The third field is command XOR total, which read verifies. The fourth field is written
        // as 0 so that a non-lenient read accepts it.
        return ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command)
            .putInt(total)
            .putInt(command ^ total)
            .putInt(0)
            .put(data)
            .array();
    }

    public static Message read(InputStream input) throws IOException {
        return read(input, false);
    }

    /**
     * 读取一帧控制帧。lenient 为 false 时要求头部第四个字段为 0，为 true 时不检查该字段。
     */
    public static Message read(InputStream input, boolean lenient) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(exact(input, CONTROL_FRAME_MIN))
            .order(ByteOrder.LITTLE_ENDIAN);
        int command = header.getInt();
        int total = header.getInt();
        int check = header.getInt();
        int unknown = header.getInt();
        // Rejecting totals below 16 keeps total - 16 non-negative for the payload read, and the 64
        // KiB cap bounds that allocation.
        if (total < CONTROL_FRAME_MIN || total > CONTROL_FRAME_MAX || check != (command ^ total)
            || (!lenient && unknown != 0)) {
            throw new IOException("PXC 控制帧格式不匹配，命令 0x"
                + Integer.toHexString(command));
        }
        byte[] payload = exact(input, total - CONTROL_FRAME_MIN);
        return new Message(command, payload);
    }

    /**
     * 读满 byteCount 字节；流提前结束时抛出 EOFException。
     */
    public static byte[] exact(InputStream input, int byteCount) throws IOException {
        byte[] bytes = new byte[byteCount];
        int got = 0;
        while (got < byteCount) {
            // read may return fewer bytes than asked, so the loop resumes at offset got until the
            // buffer is full. A byteCount of 0 returns an empty array without reading.
            int count = input.read(bytes, got, byteCount - got);
            if (count < 0) throw new EOFException("连接已关闭");
            got += count;
        }
        return bytes;
    }

    public record Auxiliary(int command, int token, byte[] payload) {}
    public record Message(int command, byte[] payload) {}
}
