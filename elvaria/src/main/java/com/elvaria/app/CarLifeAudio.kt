/*
 * Plays the media and TTS audio channels from incoming frames. onFrame sends each frame by message
 * id to one of two ChannelPlayer instances. Each player keeps a lock-guarded queue of packets
 * tagged with a generation number. A daemon worker thread takes packets off the queue, decodes AAC
 * through MediaCodec when needed, and writes PCM to an AudioTrack built by createTrack. configure
 * and stop raise the generation, which flushes the queue and makes the worker drop its track and
 * decoder; an audio device callback raises a shared route version so tracks clear their preferred
 * device. close unregisters the callback and stops both workers.
 */
package com.elvaria.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong

/**
 * Both players and their worker threads start as soon as an instance is built. Diagnostic and
 * warning text goes to log, which may be called from the caller's thread or either worker thread.
 */
internal class CarLifeAudio(
    context: Context,
    private val log: (String) -> Unit,
) {
    /**
     * getSystemService can return null, so every later use of audioManager goes through a safe
     * call.
     */
    private val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)
    private val media = ChannelPlayer(navigation = false)
    private val tts = ChannelPlayer(navigation = true)
    /**
     * Any device added or removed raises routeVersion. Each player compares that value with the
     * one it saw when its track was built.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            routeVersion += 1
        }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            routeVersion += 1
        }
    }
    @Volatile private var closed = false
    /**
     * Both callbacks run on the main-looper handler, so only one thread writes this value. Worker
     * threads read it through the volatile field.
     */
    @Volatile private var routeVersion = 0L
    /**
     * Records whether registration succeeded, so close only unregisters when registration did not
     * throw.
     */
    private val observing = runCatching {
        audioManager?.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
    }.isSuccess

    /**
     * The when branches are expressions, so each id pair matches the channel chosen by isTts, and
     * the first matching branch wins. Unknown ids are ignored. MEDIA_PAUSE only acts on the media
     * channel.
     */
    fun onFrame(isTts: Boolean, messageId: Int, body: ByteArray) {
        if (closed) return
        val player = if (isTts) tts else media
        when (messageId) {
            if (isTts) TTS_INIT else MEDIA_INIT -> {
                val format = CarLifeAudioFormat.parse(body)
                if (format == null) {
                    // Logs the first 24 bytes at most, as hex. The null format is still passed to
                    // configure, so the player rejects audio until a valid init frame arrives.
                    val header = body.take(24).joinToString("") { String.format("%02x", it.toInt() and 0xff) }
                    log("CarLife 音频初始化无效：通道=${if (isTts) "TTS" else "MEDIA"} 长度=${body.size} 前缀=$header")
                }
                player.configure(format)
            }
            if (isTts) TTS_PCM else MEDIA_PCM -> player.offer(body, aac = false)
            if (isTts) TTS_AAC else MEDIA_AAC -> player.offer(body, aac = true)
            if (isTts) TTS_STOP else MEDIA_STOP -> player.stop()
            MEDIA_PAUSE -> if (!isTts) player.stop()
        }
    }

    /**
     * Clears the format of both channels, which also flushes their queues and makes both workers
     * drop their tracks and decoders.
     */
    fun reset() {
        media.configure(null)
        tts.configure(null)
    }

    fun diagnostics(): String = "${media.diagnostics()}\n${tts.diagnostics()}"

    fun close() {
        if (closed) return
        closed = true
        if (observing) runCatching { audioManager?.unregisterAudioDeviceCallback(deviceCallback) }
        media.close(); tts.close()
    }

    /**
     * generation is the player's generation at enqueue time. The worker discards any packet whose
     * generation no longer matches.
     */
    private data class Packet(val bytes: ByteArray, val aac: Boolean, val generation: Long)

    /**
     * One playback pipeline per channel. navigation selects the TTS audio attributes in
     * createTrack and the label used in logs.
     */
    private inner class ChannelPlayer(private val navigation: Boolean) {
        private val label = if (navigation) "TTS" else "MEDIA"
        private val lock = Object()
        private val queue = ArrayDeque<Packet>()
        /**
         * Sum of the byte sizes of the packets in queue. It is only changed while holding lock.
         */
        private var queuedBytes = 0
        /**
         * Only raised while holding lock. The worker reads it without the lock in isCurrent to
         * abandon stale work quickly.
         */
        @Volatile private var generation = 0L
        @Volatile private var running = true
        private val receivedPackets = AtomicLong()
        private val playedBytes = AtomicLong()
        /**
         * Lets close, on another thread, reach the track the worker may be blocked writing to.
         */
        @Volatile private var publishedTrack: AudioTrack? = null
        @Volatile private var routeDescription = "尚未输出"
        @Volatile private var lastProblem = "无"
        /**
         * Guarded by lock. The worker copies it into activeFormat only when it sees a new
         * generation.
         */
        private var configured: CarLifeAudioFormat? = null
        /**
         * The worker is a daemon thread, so it does not keep the process alive.
         */
        private val worker = Thread({ playLoop() }, "carlife-audio-$label").apply { isDaemon = true; start() }

        /**
         * Does nothing after close. Raising the generation makes queued audio of the old format go
         * away and forces the worker to rebuild its track and decoder.
         */
        fun configure(format: CarLifeAudioFormat?) {
            synchronized(lock) {
                if (!running) return
                configured = format; invalidateLocked()
            }
            if (format == null) warn("等待有效的音频初始化（格式不支持或会话已重置）")
            else log("CarLife 音频 $label 初始化：${format.rate}Hz ${format.channels}ch ${format.bits}bit")
        }

        fun stop() {
            synchronized(lock) { invalidateLocked() }
        }

        /**
         * Caller must hold lock. notifyAll wakes a waiting worker so it sees the new generation
         * without waiting out its 50 ms timeout.
         */
        private fun invalidateLocked() {
            generation += 1
            queue.clear(); queuedBytes = 0; lock.notifyAll()
        }

        fun diagnostics(): String =
            "音频 $label：收到=${receivedPackets.get()} 包，已写入=${playedBytes.get()} 字节，实际输出=$routeDescription，最近提示=$lastProblem"

        /**
         * The received counter counts every non-empty packet, including ones later rejected for
         * size or for having no format.
         */
        fun offer(bytes: ByteArray, aac: Boolean) {
            if (bytes.isEmpty()) return
            receivedPackets.incrementAndGet()
            if (bytes.size > MAX_PACKET) { warn("音频包过大，忽略"); return }
            synchronized(lock) {
                if (!running) return
                val format = configured ?: run { warn("收到音频，但尚无有效初始化"); return }
                // AAC gets the full 128 KiB budget. PCM gets a quarter second of audio, at least
                // the packet size and at most 128 KiB. If frameBytes is 4 at 44,100 Hz, the budget
                // is 44,100 bytes.
                val budget = if (aac) MAX_QUEUED_BYTES
                else maxOf(bytes.size, format.rate * format.frameBytes / 4).coerceAtMost(MAX_QUEUED_BYTES)
                var dropped = false
                // Drop the oldest packets once the queue exceeds its packet count or byte budget.
                while (queue.isNotEmpty() && (queue.size >= 24 || queuedBytes + bytes.size > budget)) {
                    // The loop stops when the queue is empty, so a single packet larger than the
                    // budget is still queued on its own.
                    queuedBytes -= queue.removeFirst().bytes.size; dropped = true
                }
                queue.addLast(Packet(bytes, aac, generation))
                queuedBytes += bytes.size
                if (dropped) warn("音频队列积压，丢弃旧包")
                lock.notifyAll()
            }
        }

        /**
         * running is cleared under lock so offer and configure stop accepting input. interrupt
         * makes a pending lock.wait throw InterruptedException, which ends playLoop.
         */
        fun close() {
            synchronized(lock) { running = false; invalidateLocked() }
            runCatching { publishedTrack?.pause() }
            worker.interrupt()
        }

        /**
         * Synchronized on the player itself, not on lock. lastProblem always changes, but log is
         * called at most once per 5 seconds.
         */
        @Synchronized
        private fun warn(message: String) {
            lastProblem = message
            val now = SystemClock.elapsedRealtime()
            if (now < nextWarning) return
            nextWarning = now + 5_000L
            log("CarLife 音频 $label：$message")
        }

        private var nextWarning = 0L
        /**
         * Reads both volatile fields without the lock, so a stop or close seen mid-write ends the
         * current work.
         */
        private fun isCurrent(expected: Long): Boolean = running && generation == expected

        /**
         * All locals below belong to the worker thread alone. Only publishedTrack,
         * routeDescription, lastProblem and the counters are read from other threads.
         */
        private fun playLoop() {
            var trackFormat: CarLifeAudioFormat? = null
            var track: AudioTrack? = null
            var decoder: MediaCodec? = null
            var decoderAdts: Boolean? = null
            var decoderFormat: CarLifeAudioFormat? = null
            var trackRouteVersion = -1L
            // Int.MIN_VALUE never equals a routed device id or the -1 used for an unknown route,
            // so the first write on each new track always logs.
            var deviceId = Int.MIN_VALUE
            var nextDeviceCheck = 0L
            var writtenBytes = 0L
            var activeGeneration = -1L
            var seenUnderruns = 0
            var activeFormat: CarLifeAudioFormat? = null

            // References are cleared before the track is paused and released, so close does not
            // reach a track that is being torn down. Underrun and device state reset because a new
            // track starts its own counts.
            fun releaseTrack() {
                val old = track
                track = null; publishedTrack = null; trackFormat = null
                runCatching { old?.pause() }
                runCatching { old?.flush() }
                runCatching { old?.release() }
                deviceId = Int.MIN_VALUE; seenUnderruns = 0
            }

            fun releaseCodec() {
                val old = decoder
                decoder = null; decoderAdts = null; decoderFormat = null
                runCatching { old?.stop() }
                runCatching { old?.release() }
            }

            // The track is built lazily and rebuilt whenever the packet format differs from the
            // track's format.
            fun play(bytes: ByteArray, format: CarLifeAudioFormat, expectedGeneration: Long) {
                if (!isCurrent(expectedGeneration)) return
                if (bytes.isEmpty()) return
                // A packet that does not hold a whole number of frames is dropped rather than
                // written.
                if (bytes.size % format.frameBytes != 0) { warn("PCM 长度未按声道/位深对齐"); return }
                if (track == null || trackFormat != format) {
                    releaseTrack()
                    val next = this@CarLifeAudio.createTrack(format, navigation)
                    track = next; publishedTrack = next; trackFormat = format
                    trackRouteVersion = routeVersion
                }
                val current = track ?: return
                // After any device change, the preferred device is cleared so the system chooses
                // the route again.
                if (trackRouteVersion != routeVersion) {
                    current.setPreferredDevice(null); trackRouteVersion = routeVersion
                }
                var written = 0
                // written keeps the last value returned by write so the warning can show it. An
                // incomplete write releases the track so the next packet builds a fresh one; no
                // warning is given when the write stopped because of stop, configure or close.
                val completed = writeCarLifeAudio(bytes, { isCurrent(expectedGeneration) }) { offset, length ->
                    current.write(bytes, offset, length, AudioTrack.WRITE_BLOCKING).also { written = it }
                }
                if (!completed) {
                    if (isCurrent(expectedGeneration)) {
                        warn("写入未完成，返回=$written，重建音轨")
                    }
                    releaseTrack(); return
                }
                writtenBytes += bytes.size.toLong()
                playedBytes.addAndGet(bytes.size.toLong())
                val now = SystemClock.elapsedRealtime()
                val device = current.routedDevice
                val routeText = device?.let { typeName(it.type) } ?: "路由尚未确认"
                routeDescription = routeText
                // Logs the route, format and media volume when the routed device changes, and at
                // most every 10 seconds otherwise.
                if ((device?.id ?: -1) != deviceId || now >= nextDeviceCheck) {
                    nextDeviceCheck = now + 10_000L
                    deviceId = device?.id ?: -1
                    val volume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: -1
                    val maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: -1
                    val muted = audioManager?.isStreamMute(AudioManager.STREAM_MUSIC) == true
                    log("CarLife 音频 $label 实际输出=$routeText · ${format.rate}Hz ${format.channels}ch ${format.bits}bit · 媒体音量=$volume/$maxVolume 静音=$muted · 累计写入=$writtenBytes")
                }
                // underrunCount keeps growing for the life of a track, so a warning is only given
                // when it goes past the last value seen.
                val underruns = current.underrunCount
                if (underruns > seenUnderruns) {
                    seenUnderruns = underruns; warn("播放欠载 $underruns 次")
                }
            }

            // Uses a zero timeout, so it returns as soon as the codec has no output ready; any
            // negative status other than a format change ends the call. A format change accepts
            // only 16-bit mono or stereo between 7,350 and 96,000 Hz; otherwise check throws and
            // the caller releases the codec.
            fun drainAac(codec: MediaCodec, expectedGeneration: Long, encoded: CarLifeAudioFormat) {
                val info = MediaCodec.BufferInfo()
                while (isCurrent(expectedGeneration)) {
                    val output = codec.dequeueOutputBuffer(info, 0)
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val format = codec.outputFormat
                        val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) format.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
                        check(rate in 7350..96000 && channels in 1..2 && encoding == AudioFormat.ENCODING_PCM_16BIT) {
                            "AAC 输出格式不支持：$rate/$channels/$encoding"
                        }
                        decoderFormat = CarLifeAudioFormat(rate, channels)
                        log("CarLife AAC $label 实际格式：${rate}Hz ${channels}ch")
                        continue
                    }
                    if (output < 0) return
                    try {
                        // Skips empty buffers and codec config buffers, which hold no PCM.
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val pcm = checkNotNull(codec.getOutputBuffer(output))
                            pcm.position(info.offset); pcm.limit(info.offset + info.size)
                            val bytes = ByteArray(info.size)
                            pcm.get(bytes)
                            // Until the codec reports its output format, the encoded format forced
                            // to 16 bits is used for playback.
                            play(bytes, decoderFormat ?: encoded.copy(bits = 16), expectedGeneration)
                        }
                    } finally {
                        // Done in finally so the buffer goes back to the codec even when play
                        // throws.
                        codec.releaseOutputBuffer(output, false)
                    }
                }
            }

            try {
                while (running) {
                    val changed: Boolean
                    val packet: Packet?
                    synchronized(lock) {
                        // Waits at most 50 ms, and only when nothing is queued and the generation
                        // is unchanged. The timeout lets the loop keep draining decoder output
                        // when no new input arrives.
                        if (queue.isEmpty() && activeGeneration == generation && running) lock.wait(50)
                        changed = activeGeneration != generation
                        if (changed) {
                            activeGeneration = generation; activeFormat = configured
                        }
                        packet = if (queue.isNotEmpty()) {
                            queue.removeFirst().also { queuedBytes -= checkNotNull(it).bytes.size }
                        } else {
                            null
                        }
                    }
                    // Track and decoder are released outside the lock so offer is not blocked
                    // while they are torn down.
                    if (changed) {
                        releaseTrack(); releaseCodec()
                    }
                    if (packet == null) {
                        val d = decoder
                        val format = activeFormat
                        if (d != null && format != null && isCurrent(activeGeneration)) {
                            try {
                                drainAac(d, activeGeneration, format)
                            } catch (error: Exception) {
                                warn("AAC 输出失败：${error.message ?: error.javaClass.simpleName}")
                                releaseTrack(); releaseCodec()
                            }
                        }
                        continue
                    }
                    val packetGeneration = packet.generation
                    // With no valid format for this generation, the packet is discarded.
                    val format = activeFormat ?: continue
                    if (!isCurrent(packetGeneration)) continue
                    try {
                        if (!packet.aac) {
                            // Switching from AAC to PCM drops the decoder, so a later AAC packet
                            // builds a fresh one.
                            if (decoder != null) releaseCodec()
                            play(packet.bytes, format, packetGeneration)
                            continue
                        }
                        // ADTS frames start with the 0xFFF sync word.
                        val adts = packet.bytes.size >= 2 && packet.bytes[0].toInt().and(0xff) == 0xff &&
                            packet.bytes[1].toInt().and(0xf6) == 0xf0
                        // The decoder is rebuilt whenever packets switch between ADTS and raw AAC.
                        // The track is also dropped, because the decoded format may differ.
                        if (decoder == null || decoderAdts != adts) {
                            releaseCodec(); releaseTrack()
                            val index = RATES.indexOf(format.rate)
                            check(index >= 0) { "不支持 AAC 采样率 ${format.rate}" }
                            // RATES order gives the AAC sampling index. For 44,100 Hz stereo the
                            // index is 4, so csd-0 becomes the two bytes 0x12 and 0x10.
                            val description = MediaFormat.createAudioFormat("audio/mp4a-latm", format.rate, format.channels).apply {
                                setInteger("is-adts", if (adts) 1 else 0)
                                // AudioSpecificConfig: AAC-LC object type, sampling index, channel configuration.
                                setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(
                                    ((index shr 1) or (2 shl 3)).toByte(),
                                    (((index and 1) shl 7) or (format.channels shl 3)).toByte())))
                            }
                            val codec = MediaCodec.createDecoderByType("audio/mp4a-latm")
                            decoder = codec
                            codec.configure(description, null, null, 0); codec.start()
                            decoderAdts = adts; log("CarLife AAC $label：${if (adts) "ADTS" else "raw AAC-LC"}")
                        }
                        val d = checkNotNull(decoder)
                        var input = -1
                        // Up to four tries of 5 ms each, draining output before each try so the
                        // codec can free input buffers.
                        repeat(4) {
                            if (input < 0 && isCurrent(packetGeneration)) {
                                drainAac(d, packetGeneration, format)
                                input = d.dequeueInputBuffer(5_000)
                            }
                        }
                        if (!isCurrent(packetGeneration)) continue
                        // With no input buffer free, the packet is lost and the decoder is rebuilt
                        // on the next AAC packet.
                        if (input < 0) {
                            warn("AAC 输入积压，重建解码器")
                            releaseCodec()
                            continue
                        }
                        val buffer = checkNotNull(d.getInputBuffer(input))
                        buffer.clear()
                        check(buffer.remaining() >= packet.bytes.size) { "AAC 包超过解码器输入容量" }
                        buffer.put(packet.bytes)
                        // The presentation time is the current monotonic time in microseconds.
                        d.queueInputBuffer(input, 0, packet.bytes.size, System.nanoTime() / 1_000L, 0)
                        drainAac(d, packetGeneration, format)
                    } catch (error: Exception) {
                        // Any failure releases both track and decoder so the next packet starts
                        // fresh. No warning is given when the packet was already stale.
                        if (isCurrent(packetGeneration)) warn("播放失败：${error.message ?: error.javaClass.simpleName}")
                        releaseTrack(); releaseCodec()
                    }
                }
            } catch (interrupted: InterruptedException) {
                // Restores the interrupt flag before the finally block releases the track and
                // decoder.
                Thread.currentThread().interrupt()
            } finally {
                releaseTrack()
                releaseCodec()
            }
        }

    }

    /**
     * Builds a streaming track and starts it playing. Any bit depth other than 8 is treated as
     * 16-bit. The buffer is the larger of four times the platform minimum and a fifth of a second;
     * if frameBytes is 4 at 48,000 Hz, the fifth of a second is 38,400 bytes.
     */
    private fun createTrack(format: CarLifeAudioFormat, navigation: Boolean): AudioTrack {
        val channelMask = if (format.channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val encoding = if (format.bits == 8) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT
        val minimum = AudioTrack.getMinBufferSize(format.rate, channelMask, encoding)
        if (minimum <= 0) throw IllegalStateException("音频格式不支持：$format")
        val usage = if (navigation) AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE else AudioAttributes.USAGE_MEDIA
        val contentType = if (navigation) AudioAttributes.CONTENT_TYPE_SPEECH else AudioAttributes.CONTENT_TYPE_MUSIC
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(encoding).setSampleRate(format.rate).setChannelMask(channelMask).build())
            .setBufferSizeInBytes(maxOf(minimum * 4, format.rate * format.frameBytes / 5))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // If the track fails to initialize or play, it is released before the error is rethrown.
        try {
            if (track.state != AudioTrack.STATE_INITIALIZED) throw IllegalStateException("AudioTrack 未初始化")
            track.play()
        } catch (error: Exception) {
            track.release()
            throw error
        }
        return track
    }

    /**
     * Names the routed device for diagnostics. Unknown device types are shown with their numeric
     * code.
     */
    private fun typeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "手机扬声器"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "有线耳机"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "蓝牙通话通道"; AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "蓝牙 A2DP"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 耳机"; AudioDeviceInfo.TYPE_BLE_HEADSET -> "蓝牙 LE 耳机"
        AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "系统虚拟混音输出（非实体耳机）"
        else -> "音频设备($type)"
    }

    companion object {
        /**
         * Packets larger than MAX_PACKET are ignored. MAX_QUEUED_BYTES caps each channel's queue.
         */
        const val MAX_PACKET = 65_536
        const val MAX_QUEUED_BYTES = 131_072
        const val MEDIA_INIT = 0x30001
        const val MEDIA_STOP = 0x30002
        const val MEDIA_PAUSE = 0x30003
        const val MEDIA_PCM = 0x30006
        const val MEDIA_AAC = 0x30007
        const val TTS_INIT = 0x40001
        const val TTS_STOP = 0x40002
        const val TTS_PCM = 0x40003
        const val TTS_AAC = 0x40004
        /**
         * This order matches the AAC sampling frequency index that the decoder setup looks up.
         */
        val RATES = listOf(96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000, 22_050, 16_000, 12_000, 11_025, 8_000, 7_350)
    }
}
