package com.elvaria.app

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject

/**
 * Asks the dash for its display size.
 *
 * Opens a listening media port, sends the phone-info message to the dash's
 * probe port, checks the acknowledgement, then waits for the dash to connect
 * back on the media port and report its size in the auxiliary bytes.
 */
object PxcSizeProbe {

    data class Result(val width: Int, val height: Int)

    private const val MEDIA_PORT = 10921   // dash connects back here with its size
    private const val PROBE_PORT = 10930   // dash's control port

    /**
     * Reads the display size. Throws IOException with a readable reason on any
     * wire failure. [timeoutMs] bounds how long we wait for the dash to connect
     * back and send its size.
     */
    fun probe(localIP: String, targetIP: String, packageName: String,
              timeoutMs: Int = 8000): Result {
        // The media port is bound and listening before the probe goes out, so the dash's
        // connect-back cannot arrive before there is a listener.
        ServerSocket().use { server ->
            server.reuseAddress = true
            server.bind(InetSocketAddress(localIP, MEDIA_PORT))
            // After timeoutMs, accept() throws SocketTimeoutException, which is an IOException, so
            // this matches the documented failure mode.
            server.soTimeout = timeoutMs

            Socket().use { socket ->
                // Bind to the local IP on any port before connecting; failure here is ignored.
                runCatching { socket.bind(InetSocketAddress(localIP, 0)) }
                socket.connect(InetSocketAddress(targetIP, PROBE_PORT), 3000)
                // Bounds the wait for the acknowledgement to 4 s, separately from timeoutMs.
                socket.soTimeout = 4000

                // Phone info message (0x70000010) carrying the phone type and our package.
                val info = JSONObject()
                    .put("phoneType", "Android")
                    .put("packageName", packageName)
                socket.getOutputStream().apply {
                    write(PxcProtocol.message(1879048208, info.toString()))
                    flush()
                }
                // The dash must answer with 0x70000011.
                val ack = PxcProtocol.read(socket.getInputStream(), true)
                // 1879048209 is 0x70000011, and 1879048208 above is 0x70000010.
                if (ack.command() != 1879048209) {
                    throw IOException("仪表拒绝了探测（0x" +
                        Integer.toHexString(ack.command()) + "）")
                }
                // Fail fast if the peer explicitly refused (status:false).
                val ackText = String(ack.payload(), Charsets.UTF_8)
                val ackJson = runCatching { JSONObject(ackText) }.getOrNull()
                // A missing status field, or a payload that is not JSON, counts as accepted. Only
                // an explicit false fails.
                if (ackJson != null && !ackJson.optBoolean("status", true)) {
                    throw IOException("仪表拒绝了探测："+ ackText.take(120))
                }
            }

            // The dash connects to us on the media port and sends command 0x10
            // with the size as two little-endian 16-bit values.
            return server.accept().use { accessory ->
                accessory.soTimeout = timeoutMs
                val aux = PxcProtocol.readAuxiliary(accessory.getInputStream())
                if (aux.command() != 16) {
                    throw IOException("仪表未上报媒体配置（收到 " + aux.command() + "）")
                }
                val p = aux.payload()
                if (p.size < 4) throw IOException("仪表媒体配置缺少尺寸")
                // Masking with 0xff stops bytes of 0x80 and above from sign-extending. For
                // example, bytes 0x80 0x07 give 0x0780 = 1920.
                val w = (p[0].toInt() and 0xff) or ((p[1].toInt() and 0xff) shl 8)
                val h = (p[2].toInt() and 0xff) or ((p[3].toInt() and 0xff) shl 8)
                // Both bounds are inclusive, so 240 and 1920 pass.
                if (w !in 240..1920 || h !in 240..1920) {
                    throw IOException("仪表上报尺寸异常：$w×$h")
                }
                Result(w, h)
            }
        }
    }
}
