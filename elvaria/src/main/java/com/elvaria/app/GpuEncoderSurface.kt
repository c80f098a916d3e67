/*
 * Setup runs in the constructor: EGL is initialised, a recordable ES 2 config is chosen, a context
 * and window surface are built over the encoder's input and made current, and then the shader
 * program and one texture are prepared. A setup failure releases whatever was built, including the
 * input Surface, and is rethrown as IllegalStateException. After that, submit runs once per frame
 * on the constructing thread and close runs at the end; these calls share the EGL handles,
 * program, texture and loaded flag.
 */
package com.elvaria.app

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.opengl.GLUtils
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Draws frame bitmaps onto an encoder's input surface through EGL/OpenGL ES 2, stamping each with
 * its presentation time. Built and used on one thread; a failure to set up throws, and the caller
 * then feeds YUV buffers instead.
 */
class GpuEncoderSurface(private val input: Surface, private val width: Int, private val height: Int) {
    /**
     * These start at the EGL "no object" values, so close can tell which handles were actually
     * created.
     */
    private var display = EGL14.EGL_NO_DISPLAY
    private var context = EGL14.EGL_NO_CONTEXT
    private var surface = EGL14.EGL_NO_SURFACE
    private var program = 0
    private var texture = 0
    /**
     * False until the first upload, so the first submit loads the bitmap even when it is not
     * fresh.
     */
    private var loaded = false
    // x, y, s, t for a full-screen strip; bitmap row 0 sits at the top.
    private val quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f))

    init {
        try {
            setUp()
        } catch (failure: Throwable) {
            // Releases the partial EGL state and the input Surface before the wrapped error leaves
            // the constructor.
            close()
            throw IllegalStateException("EGL 不可用：${failure.message ?: failure.javaClass.simpleName}", failure)
        }
    }

    private fun setUp() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        check(display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize" }
        // Asks for 8-bit RGB, ES 2 rendering and the Android recordable flag, which requests a
        // config an encoder surface can take.
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Only one matching config is requested; a count[0] of zero means none matched.
        check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) { "eglChooseConfig" }
        context = EGL14.eglCreateContext(
            display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        check(context != EGL14.EGL_NO_CONTEXT) { "eglCreateContext" }
        surface = EGL14.eglCreateWindowSurface(display, configs[0], input, intArrayOf(EGL14.EGL_NONE), 0)
        check(surface != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface" }
        // Binds the context to this thread, so every later GL call must run on it.
        check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "eglMakeCurrent" }
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(program)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        check(linked[0] != 0) { "glLinkProgram: " + GLES20.glGetProgramInfoLog(program) }
        texture = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // Linear filtering without mipmaps and clamp-to-edge wrapping let ES 2 sample textures
        // whose sizes are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // Set once here, so each frame fills the full width-by-height output.
        GLES20.glViewport(0, 0, width, height)
    }

    private fun shader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        check(compiled[0] != 0) { "glCompileShader: " + GLES20.glGetShaderInfoLog(shader) }
        return shader
    }

    /** Draws [frame] (uploaded again only when [fresh]) and hands it to the encoder at [ptsUs]. */
    fun submit(frame: Bitmap, ptsUs: Long, fresh: Boolean) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // A repeated frame reuses the texture already uploaded and skips the copy.
        if (fresh || !loaded) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0)
            loaded = true
        }
        GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "position")
        val coordinate = GLES20.glGetAttribLocation(program, "coordinate")
        quad.position(0)
        // The layout is interleaved: a 16-byte stride is four floats per vertex, with x and y read
        // from float 0 and s and t from float 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
        quad.position(2)
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glEnableVertexAttribArray(coordinate)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "image"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Converts microseconds to nanoseconds, so 33_333 us becomes 33_333_000 ns; it has to be
        // set before the swap that sends the frame.
        EGLExt.eglPresentationTimeANDROID(display, surface, ptsUs * 1_000)
        check(EGL14.eglSwapBuffers(display, surface)) { "eglSwapBuffers" }
    }

    fun close() {
        // Teardown errors are swallowed, so the handles are still reset and the Surface is still
        // released.
        runCatching {
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
                if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
                EGL14.eglTerminate(display)
            }
        }
        // Reset so that a second close makes no EGL calls.
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        surface = EGL14.EGL_NO_SURFACE
        input.release()
    }

    private companion object {
        const val EGL_RECORDABLE_ANDROID = 0x3142
        /**
         * Positions pass through unchanged, and the fragment shader samples texture unit 0, which
         * submit binds to image.
         */
        const val VERTEX = "attribute vec4 position; attribute vec2 coordinate; varying vec2 uv;" +
            "void main() { gl_Position = position; uv = coordinate; }"
        const val FRAGMENT = "precision mediump float; varying vec2 uv; uniform sampler2D image;" +
            "void main() { gl_FragColor = texture2D(image, uv); }"
    }
}
