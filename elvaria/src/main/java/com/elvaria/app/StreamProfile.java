/*
 * Validates and carries the output parameters for an encoded stream, and derives a display label,
 * an H.264 level, and the destination rectangle for drawing a source frame under the chosen scale
 * mode. Because the compact constructor enforces every range, each instance has an even canvas of
 * at most 1920×1080 pixels, 5–30 fps and 250–8000 kbps. A static factory returns a fixed 768×432,
 * 30 fps, 3 Mbps FIT profile with automatic size.
 */
package com.elvaria.app;

/**
 * 统一输出参数：画布尺寸、帧率、码率、尺寸上限与缩放方式。
 */
public record StreamProfile(
    int width, int height, int fps, int bitrate,
    int capWidth, int capHeight, Scale scale
) {
    /** 画面缩放方式。 */
    public enum Scale {
        /** 等比完整容纳，余白补黑。 */
        FIT,
        /** 等比填满画布，居中裁切。 */
        CROP,
        /** 等比填满画布，靠左对齐裁切。 */
        CROP_LEFT,
        /** 等比填满画布，靠右对齐裁切。 */
        CROP_RIGHT,
        /** 直接拉伸填满画布。 */
        STRETCH
    }

    public StreamProfile {
        // Each edge is limited to 1920 but the area to 1920×1080, so 1920×1920 fails while
        // 1080×1920 passes.
        if (width < 64 || height < 64 || width > 1920 || height > 1920
            || (long) width * height > 1920L * 1080L || width % 2 != 0 || height % 2 != 0)
            throw new IllegalArgumentException("画布须为 64–1920 之间的偶数，总像素不超过 1920×1080");
        if (fps < 5 || fps > 30) throw new IllegalArgumentException("帧率须为 5–30");
        if (bitrate < 250_000 || bitrate > 8_000_000)
            throw new IllegalArgumentException("码率须为 250–8000 kbps");
        // Caps must be either both 0, meaning automatic, or both even and non-zero. One 0 with the
        // other set is rejected.
        if (capWidth < 0 || capHeight < 0 || capWidth % 2 != 0 || capHeight % 2 != 0
            || (capWidth == 0) != (capHeight == 0))
            throw new IllegalArgumentException("尺寸上限须同时为 0（自动）或偶数");
        if (capWidth > width || capHeight > height)
            throw new IllegalArgumentException("尺寸上限不能大于预设画布");
        if (scale == null) throw new IllegalArgumentException("缩放方式不能为空");
    }

    /** 参数标签：画布、帧率、码率，上限为零时附“自动尺寸”。 */
    public String label() {
        return width + "×" + height + " / " + fps + "fps / " + (bitrate / 1000) + "kbps"
            + (capWidth == 0 ? " / 自动尺寸" : "");
    }

    /**
     * 按宏块数与帧率取满足约束的最低 H.264 level（30、31 或 40）。
     */
    public static int avcLevel(int width, int height, int fps) {
        // Edges are rounded up to 16-pixel macroblocks. For example, 1280×720 gives 80×45 = 3600
        // per frame and 108000 per second at 30 fps, which is level 31. 768×432 at 30 fps gives
        // 1296 and 38880, which is level 30.
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        int frameMbs = mbWidth * mbHeight;
        // 依次检查每帧宏块数、每秒宏块数以及单边宏块数的上限
        if (frameMbs <= 1620 && frameMbs * fps <= 40500
            && mbWidth * mbWidth <= 12960 && mbHeight * mbHeight <= 12960) return 30;
        if (frameMbs <= 3600 && frameMbs * fps <= 108000
            && mbWidth * mbWidth <= 28800 && mbHeight * mbHeight <= 28800) return 31;
        // Larger sizes or rates return 40 without further checks.
        return 40;
    }

    /**
     * 计算源画面在本 profile 画布内的目标矩形 {left, top, right, bottom}。
     */
    public float[] rect(int srcWidth, int srcHeight) {
        return rect(srcWidth, srcHeight, width, height);
    }

    /**
     * 按给定画布尺寸计算源画面的目标矩形 {left, top, right, bottom}。
     */
    public float[] rect(int srcWidth, int srcHeight, int canvasWidth, int canvasHeight) {
        if (srcWidth <= 0 || srcHeight <= 0) throw new IllegalArgumentException("源尺寸无效");
        if (canvasWidth <= 0 || canvasHeight <= 0) throw new IllegalArgumentException("画布尺寸无效");
        if (scale == Scale.STRETCH) return new float[]{0, 0, canvasWidth, canvasHeight};
        boolean fill = scale != Scale.FIT;
        // Fill modes take the larger ratio so the canvas is fully covered, while FIT takes the
        // smaller so the whole source shows. Example: 1080×1920 into 768×432 with FIT scales by
        // 0.225 to 243×432, with left = 262.5.
        float factor = fill
            ? Math.max((float) canvasWidth / srcWidth, (float) canvasHeight / srcHeight)
            : Math.min((float) canvasWidth / srcWidth, (float) canvasHeight / srcHeight);
        float drawWidth = srcWidth * factor, drawHeight = srcHeight * factor;
        float left = (canvasWidth - drawWidth) / 2f, top = (canvasHeight - drawHeight) / 2f;
        if (scale == Scale.CROP_LEFT) left = 0;
        else if (scale == Scale.CROP_RIGHT) left = canvasWidth - drawWidth;
        return new float[]{left, top, left + drawWidth, top + drawHeight};
    }

    public static StreamProfile honda() {
        return new StreamProfile(768, 432, 30, 3_000_000, 0, 0, Scale.FIT);
    }
}
