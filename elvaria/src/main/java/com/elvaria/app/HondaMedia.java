/*
 * Turns a little-endian media configuration request into a Negotiated size, frame rate, encoder
 * type and extension byte, and encodes the 9-byte reply from that record. parse rejects sizes
 * outside 240–1920, fills in defaults for short or out-of-range fields, makes both edges even and
 * shrinks the size to fit the landscape or portrait bound, and response writes the result back.
 */
package com.elvaria.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 仪表媒体配置的协商与应答编码。
 */
public final class HondaMedia {
    private static final int DATA_TYPE_AVC = 2;

    private static final int SHORT_EDGE = 720;
    private static final int LONG_EDGE = 1280;

    private HondaMedia() {}

    public record Negotiated(int width, int height, int fps, int encoder, byte extension) {}

    public static Negotiated parse(byte[] payload) {
        if (payload == null || payload.length < 4)
            throw new IllegalArgumentException("仪表媒体配置缺少完整尺寸");
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // Masked so each edge is read as unsigned, and values above 32767 reach the range check
        // instead of going negative.
        int requestedWidth = buffer.getShort() & 0xffff;
        int requestedHeight = buffer.getShort() & 0xffff;
        if (requestedWidth < 240 || requestedWidth > 1920
            || requestedHeight < 240 || requestedHeight > 1920)
            throw new IllegalArgumentException("仪表媒体尺寸超出安全范围："
                + requestedWidth + "×" + requestedHeight);
        // Frame rate sits at absolute offset 4 and is read only when present; a short payload or a
        // rate outside 1–60 becomes 30.
        int requestedFps = payload.length >= 8 ? buffer.getInt(4) : 0;
        if (requestedFps < 1 || requestedFps > 60) requestedFps = 30;
        int encoder = payload.length >= 12 ? buffer.getInt(8) : DATA_TYPE_AVC;
        if (encoder == 0) encoder = DATA_TYPE_AVC;
        byte extension = payload.length >= 30 ? payload[29] : 0;

        // 方向按请求的原始宽高判断；宽向下取偶、高向上取偶，再等比缩入 1280×720（或竖向 720×1280）以内。
        boolean landscape = requestedWidth >= requestedHeight;
        requestedWidth &= ~1;
        if (requestedHeight % 2 != 0) requestedHeight++;

        double limit = landscape ? LONG_EDGE : SHORT_EDGE;
        double shortLimit = landscape ? SHORT_EDGE : LONG_EDGE;
        // Example: 1001×801 becomes 1000×802, and scale is min(1280/1000, 720/802) ≈ 0.898, giving
        // 898×720. A ratio of 1 or more is capped below, so nothing is upscaled.
        double scale = Math.min(limit / requestedWidth, shortLimit / requestedHeight);
        scale = Math.min(1.0, scale);
        if (scale < 1.0) {
            requestedWidth = Math.max(64, ((int) Math.round(requestedWidth * scale)) & ~1);
            requestedHeight = Math.max(64, ((int) Math.round(requestedHeight * scale)) & ~1);
        }
        return new Negotiated(requestedWidth, requestedHeight, requestedFps, encoder, extension);
    }

    /** 应答：小端编码器类型、宽、高，后接扩展字节。 */
    public static byte[] response(Negotiated negotiated) {
        return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(negotiated.encoder())
            .putShort((short) negotiated.width())
            .putShort((short) negotiated.height())
            .put(negotiated.extension())
            .array();
    }
}
