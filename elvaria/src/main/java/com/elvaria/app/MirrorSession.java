/*
 * Runs one mirroring session from start to finish. run() opens a PxcConnection for the route and
 * sizes an H.264 Baseline encoder to the media size and frame rate the connection reports. It then
 * loops: it draws frames from the FrameSource, encodes them, and sends each complete access unit
 * until stop() is called or an error occurs. Encoder input goes through a GPU surface when the
 * codec accepts one, or else through YUV buffers filled by writeYuv. stop() may come from another
 * thread; it works through the volatile stopped and connection fields. The finally block releases
 * the codec, surface, bitmap, source and connection, and then calls finished.
 */
package com.elvaria.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

/** Owns one route session: connects, encodes frames and sends them until stopped. */
public final class MirrorSession {
    /**
     * Supplies the pictures to encode. During one run, layout is called once with the negotiated
     * profile. On each due tick the loop calls hasFreshFrame, then draw, then freshFrame (surface
     * path only), then submitted once a frame is queued. close is called during cleanup.
     */
    public interface FrameSource {
        default void layout(StreamProfile profile) {}
        default boolean hasFreshFrame() { return true; }
        /**
         * frame is the number of frames encoded so far, starting at 0; returning false skips this
         * tick and leaves pacing unchanged.
         */
        boolean draw(Canvas canvas, Paint paint, int frame);
        default boolean freshFrame() { return true; }
        default void submitted() {}
        default void close() {}
    }

    public interface TouchSink {
        void touch(int action, float x, float y);
    }

    /**
     * log and stats are called from the thread that runs run(); finished is called once, from its
     * finally block.
     */
    public interface Listener {
        void log(String message);
        void stats(String text);
        default void learned(int width, int height, String huid, String name) {}
        default void negotiated(int width, int height) {}
        void finished();
    }

    private final Context context;
    private final Route route;
    private final StreamProfile profile;
    private final Listener listener;
    private final FrameSource source;
    /**
     * Volatile so stop() on another thread sees the connection run() set and can close it; it is
     * null before connecting and after cleanup.
     */
    private volatile PxcConnection connection;
    /**
     * Never reset to false, so a stopped session cannot be run again.
     */
    private volatile boolean stopped;
    /**
     * The connection's touch lambda reads this field on every event, so swapping the sink takes
     * effect without reconnecting.
     */
    private volatile TouchSink touchSink;

    public MirrorSession(Context context, Route route, StreamProfile profile, FrameSource source,
                         Listener listener) {
        // Holding the application context means the session never retains a shorter-lived context
        // passed by the caller.
        this.context = context.getApplicationContext();
        this.route = route;
        this.profile = profile;
        this.listener = listener;
        // With a null source, a default draws solid black every tick, so the encoder still
        // receives frames.
        this.source = source != null ? source : new FrameSource() {
            @Override
            public boolean draw(Canvas canvas, Paint paint, int frame) {
                canvas.drawColor(Color.BLACK);
                return true;
            }
        };
    }

    public void touchSink(TouchSink sink) { this.touchSink = sink; }

    /**
     * Setting the flag ends the send loop at its next check; closing the live connection also
     * interrupts connection work that is in progress.
     */
    public void stop() {
        stopped = true;
        PxcConnection active = connection;
        if (active != null) active.close();
    }

    public void run() {
        // This early return skips the finally block, so in this case neither the source is closed
        // nor finished is called.
        if (stopped) return;
        PxcConnection connection = new PxcConnection(context, route, listener);
        connection.touchSink((action, x, y) -> {
            TouchSink sink = touchSink;
            if (sink != null) sink.touch(action, x, y);
        });
        // Published before start(), so a stop() issued while start() is running can close it.
        this.connection = connection;
        MediaCodec codec = null;
        GpuEncoderSurface gpuSurface = null;
        Bitmap frame = null;
        try {
            connection.start();
            // The encoder is sized to the receiver's media size; the frame rate is capped to 5..30.
            int width = connection.mediaWidth();
            int height = connection.mediaHeight();
            // A reported 60 becomes 30, a reported 2 becomes 5, and a non-positive report falls
            // back to the profile's fps before clamping.
            int fps = Math.max(5, Math.min(30, connection.mediaFps() > 0
                    ? connection.mediaFps() : profile.fps()));
            // Width, height and fps come from the connection; bitrate and scale are carried over
            // from the requested profile.
            StreamProfile actualProfile = new StreamProfile(width, height, fps, profile.bitrate(), 0, 0,
                    profile.scale());
            // layout runs before any draw, so the source can arrange content for the real encoder
            // size.
            source.layout(actualProfile);
            listener.log("编码器按车机尺寸创建：" + width + "×"
                    + height + " / " + fps + "fps / "
                    + (profile.bitrate() / 1000) + "kbps Baseline（不做二次缩放外框）");
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, profile.bitrate());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // A one-second I-frame interval backs up the explicit sync-frame requests the loop
            // issues every 1000 ms.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            format.setInteger(MediaFormat.KEY_LATENCY, 1);
            // KEY_MAX_B_FRAMES exists from API 29; zero B-frames matches Baseline, which has none,
            // and keeps output order equal to input order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            // A level of 30 maps to AVC Level 3, 31 maps to Level 3.1, and any other value maps to
            // Level 4.
            int avcLevel = StreamProfile.avcLevel(width, height, fps);
            format.setInteger(MediaFormat.KEY_LEVEL, avcLevel == 30 ? MediaCodecInfo.CodecProfileLevel.AVCLevel3
                    : avcLevel == 31 ? MediaCodecInfo.CodecProfileLevel.AVCLevel31
                    : MediaCodecInfo.CodecProfileLevel.AVCLevel4);
            String codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .findEncoderForFormat(format);
            boolean surfaceInput = true;
            try {
                if (codecName == null) throw new IllegalStateException("没有 Surface H.264 编码器");
                codec = MediaCodec.createByCodecName(codecName);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // MediaCodec requires createInputSurface after configure and before start, which
                // is the order used here.
                gpuSurface = new GpuEncoderSurface(codec.createInputSurface(), width, height);
                codec.start();
                listener.log("输入路径：OpenGL → 编码器 Surface");
            } catch (Exception surfaceError) {
                // Surface input failed: fall back to feeding YUV buffers.
                if (gpuSurface != null) { gpuSurface.close(); gpuSurface = null; }
                if (codec != null) { codec.release(); codec = null; }
                surfaceInput = false;
                listener.log("Surface 初始化不可用，回退 YUV 输入：" + surfaceError.getMessage());
                // The same format is reused with only the color format changed, so size, bitrate,
                // profile and level stay the same.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                        .findEncoderForFormat(format);
                if (codecName == null) throw new IllegalStateException("手机没有支持此配置的 H.264 编码器");
                codec = MediaCodec.createByCodecName(codecName);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            }
            // isHardwareAccelerated is available from API 29 only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                listener.log("编码器 " + codecName + "，硬件加速="
                        + codec.getCodecInfo().isHardwareAccelerated());
            // The bitmap backs the canvas on both paths: the surface path hands it to gpuSurface,
            // while the YUV path reads its pixels into argb.
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            int[] argb = surfaceInput ? null : new int[width * height];
            byte[] yuvRow = surfaceInput ? null : new byte[width];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteArrayOutputStream assembly = new ByteArrayOutputStream();
            // Holds the latest SPS/PPS in Annex B form; it is prepended to key frames that lack
            // them.
            byte[] headers = new byte[0];
            int encodedFrames = 0;
            int sent = 0;
            long startedAt = SystemClock.elapsedRealtime();
            // Both clocks start at the start time, so the first tick is due at once and requests a
            // sync frame.
            long nextFrameAt = startedAt;
            long nextIdrAt = startedAt;
            long nextStatsAt = startedAt + 1000;
            long lastPts = -1;
            long lastVideoSubmitAt = -1;
            // Collects the key-frame flag across all fragments of one access unit; it is cleared
            // once the unit is handled.
            boolean pendingSyncFrame = false;
            long statsMoment = startedAt;
            int statsSent = 0;
            long lastSendAt = 0;
            while (!stopped) {
                // Submit a frame when the pacing clock or a fresh source frame calls for one.
                long submitAt = SystemClock.elapsedRealtime();
                boolean videoDue = FramePacing.shouldSubmit(submitAt, nextFrameAt, lastVideoSubmitAt,
                        source.hasFreshFrame(), fps);
                if (videoDue) {
                    // At most once per second of submit time, a sync frame is requested on top of
                    // the interval setting.
                    if (submitAt >= nextIdrAt) {
                        Bundle idr = new Bundle();
                        idr.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        codec.setParameters(idr);
                        nextIdrAt = submitAt + 1000;
                    }
                    if (source.draw(canvas, paint, encodedFrames)) {
                        // The surface path has no input buffers, so 0 only lets the shared check
                        // pass. On the YUV path, a negative index means no buffer is free: the
                        // drawn frame is dropped and pacing is left unchanged, so the next pass
                        // retries.
                        int inputIndex = surfaceInput ? 0 : codec.dequeueInputBuffer(0);
                        if (inputIndex >= 0) {
                            // Microseconds since start: a frame submitted 40 ms after startedAt
                            // gets a pts of 40000.
                            long pts = (submitAt - startedAt) * 1000L;
                            if (surfaceInput) {
                                gpuSurface.submit(frame, pts, source.freshFrame());
                            } else {
                                frame.getPixels(argb, 0, width, 0, 0, width, height);
                                Image image = codec.getInputImage(inputIndex);
                                if (image == null) throw new IllegalStateException(
                                        "编码器未提供 YUV 输入图像，需适配此手机输入格式");
                                try { writeYuv(image, argb, width, height, yuvRow); }
                                finally { image.close(); }
                                // The YUV 4:2:0 byte count: 1280×720 gives 921600 luma plus 460800
                                // chroma bytes, which is 1382400.
                                codec.queueInputBuffer(inputIndex, 0, width * height * 3 / 2,
                                        pts, 0);
                            }
                            encodedFrames++;
                            source.submitted();
                            // Pacing advances only after a frame is actually queued.
                            nextFrameAt = FramePacing.nextDeadline(submitAt, nextFrameAt, fps);
                            lastVideoSubmitAt = submitAt;
                        }
                    }
                }
                int outputIndex;
                // Every output that is ready is drained with a zero timeout, so the loop never
                // blocks on the codec.
                while ((outputIndex = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // For AVC, csd-0 and csd-1 carry the SPS and PPS; headers is rebuilt from
                    // scratch so stale parameter sets are dropped.
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat outputFormat = codec.getOutputFormat();
                        headers = new byte[0];
                        for (String key : new String[]{"csd-0", "csd-1"}) {
                            if (outputFormat.containsKey(key))
                                headers = Avc.join(headers, Avc.annexB(Avc.bytes(outputFormat.getByteBuffer(key))));
                        }
                    } else if (outputIndex >= 0) {
                        byte[] data = null;
                        try {
                            // The bytes are copied out before the buffer is released, because the
                            // codec may reuse it right after releaseOutputBuffer; the finally
                            // block releases it even if the copy throws.
                            ByteBuffer output = codec.getOutputBuffer(outputIndex);
                            if (output != null && info.size != 0) {
                                output.position(info.offset);
                                output.limit(info.offset + info.size);
                                data = Avc.bytes(output);
                            }
                        } finally {
                            codec.releaseOutputBuffer(outputIndex, false);
                        }
                        if (data == null) continue;
                        // Codec-config buffers replace headers and are never sent on their own.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            headers = Avc.annexB(data);
                            continue;
                        }
                        // BUFFER_FLAG_PARTIAL_FRAME means more fragments of the same access unit
                        // follow, so fragments are buffered in assembly until it is clear.
                        boolean endOfAccessUnit = (info.flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) == 0;
                        // All fragments of one access unit must share a presentation time; a
                        // mismatch ends the session through the catch block.
                        if (assembly.size() > 0 && lastPts != info.presentationTimeUs)
                            throw new IllegalStateException("编码器分片 PTS 不一致");
                        lastPts = info.presentationTimeUs;
                        pendingSyncFrame |= (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        assembly.write(data, 0, data.length);
                        if (!endOfAccessUnit) continue;
                        byte[] frameData = Avc.annexB(assembly.toByteArray());
                        assembly.reset();
                        // In H.264, NAL type 5 is an IDR slice, 7 is an SPS and 8 is a PPS; a unit
                        // counts as a key frame by codec flag or by carrying an IDR slice.
                        boolean keyFrame = pendingSyncFrame || Avc.hasNal(frameData, 5);
                        if (keyFrame && (!Avc.hasNal(frameData, 7) || !Avc.hasNal(frameData, 8))) {
                            frameData = Avc.join(headers, frameData);
                        }
                        // If headers are still empty or incomplete after prepending, the key frame
                        // cannot be decoded on its own, so the session ends.
                        if (keyFrame && (!Avc.hasNal(frameData, 7) || !Avc.hasNal(frameData, 8)))
                            throw new IllegalStateException("关键帧缺少 SPS/PPS");
                        // After stop, the assembled unit is dropped and draining ends; the outer
                        // loop then exits on its flag check.
                        if (!stopped) {
                            connection.sendFrame(frameData);
                            sent++;
                            lastSendAt = SystemClock.elapsedRealtime();
                            pendingSyncFrame = false;
                        } else {
                            pendingSyncFrame = false;
                            break;
                        }
                    }
                }
                long statsNow = SystemClock.elapsedRealtime();
                if (statsNow >= nextStatsAt) {
                    // Math.max guards against division by zero. For example, 27 frames sent over
                    // 1000 ms shows as 27.0.
                    long elapsed = Math.max(1, statsNow - statsMoment);
                    listener.stats("投屏中 · " + String.format(Locale.US, "%.1f",
                            (sent - statsSent) * 1000.0 / elapsed) + " 帧/秒"
                            + (connection.pushing() ? " · 主动推送" : " · 按请求发送")
                            + "\n编码 " + encodedFrames + " 帧 · 已送 " + sent + " 帧");
                    nextStatsAt = statsNow + 1000;
                    statsSent = sent;
                    statsMoment = statsNow;
                }
                // Parks for about 1 ms per pass so the loop does not spin between pacing checks.
                LockSupport.parkNanos(1_000_000L);
            }
            listener.log("发送结束：编码 " + encodedFrames + " 帧，"
                    + "仪表拉取 " + sent + " 帧"
                    + (lastSendAt > 0 ? "（最后一次 " + (SystemClock.elapsedRealtime() - lastSendAt)
                    + "ms 前）" : ""));
        } catch (Exception failure) {
            // Failures after stop usually come from the connection being closed, so they are not
            // logged.
            if (!stopped) listener.log("投屏失败："
                    + failure.getClass().getSimpleName() + " / " + failure.getMessage());
        } finally {
            connection.close();
            this.connection = null;
            if (codec != null) {
                // stop() may throw if the codec is in an error state; the exception is ignored so
                // release() still runs.
                try { codec.stop(); } catch (Exception ignored) {}
                codec.release();
            }
            if (gpuSurface != null) gpuSurface.close();
            if (frame != null) frame.recycle();
            source.close();
            // Called last, after every resource from this run has been released.
            listener.finished();
        }
    }

    /**
     * Converts ARGB pixels into a three-plane YUV 4:2:0 image using integer BT.601 studio-range
     * coefficients, honoring each plane's row and pixel strides. Chroma is the average of each 2×2
     * block, written once at the block's top-left pixel. Luma rows with pixel stride 1 are
     * gathered in rowBuffer and bulk-written after each row; other strides are written pixel by
     * pixel.
     */
    private static void writeYuv(Image image, int[] argb, int width, int height, byte[] rowBuffer) {
        Image.Plane[] planes = image.getPlanes();
        if (planes.length != 3) throw new IllegalStateException("不是三平面 YUV420 图像");
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        // Writes are absolute and relative to each buffer's starting position; absolute put does
        // not move the position.
        int yBase = y.position();
        int uBase = u.position();
        int vBase = v.position();
        int yRow = planes[0].getRowStride();
        int yPixel = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride();
        int uPixel = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride();
        int vPixel = planes[2].getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int color = argb[row * width + column];
                int red = color >> 16 & 0xff;
                int green = color >> 8 & 0xff;
                int blue = color & 0xff;
                // White (255,255,255) gives (56100+128)>>8 = 219, plus 16 = 235; black gives 0 +
                // 16 = 16.
                byte luma = (byte) (clamp(((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16));
                if (yPixel == 1) rowBuffer[column] = luma;
                else y.put(yBase + row * yRow + column * yPixel, luma);
                if ((row & 1) == 0 && (column & 1) == 0) {
                    int redSum = 0, greenSum = 0, blueSum = 0;
                    for (int dy = 0; dy < 2; dy++) for (int dx = 0; dx < 2; dx++) {
                        int sample = argb[(row + dy) * width + column + dx];
                        redSum += sample >> 16 & 0xff;
                        greenSum += sample >> 8 & 0xff;
                        blueSum += sample & 0xff;
                    }
                    red = redSum / 4;
                    green = greenSum / 4;
                    blue = blueSum / 4;
                    int chromaRow = row / 2;
                    int chromaColumn = column / 2;
                    u.put(uBase + chromaRow * uRow + chromaColumn * uPixel,
                            (byte) clamp((((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128)));
                    v.put(vBase + chromaRow * vRow + chromaColumn * vPixel,
                            (byte) clamp((((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128)));
                }
            }
            if (yPixel == 1) {
                // Only this bulk write moves y's position, which the absolute puts do not depend
                // on.
                y.position(yBase + row * yRow);
                y.put(rowBuffer, 0, width);
            }
        }
    }

    /**
     * Keeps results in the 0..255 byte range before the cast; for example, 300 becomes 255 and −5
     * becomes 0.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
