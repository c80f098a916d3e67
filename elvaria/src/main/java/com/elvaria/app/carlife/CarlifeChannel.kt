package com.elvaria.app.carlife

/**
 * The Car+ TCP channels, each with its port, header size and maximum body size.
 */
enum class CarlifeChannel(
    @JvmField val port: Int,
    @JvmField val headerSize: Int,
    @JvmField val maxBody: Int
) {
    /**
     * The 8-byte-header channels cap bodies at 32767 bytes (Short.MAX_VALUE). The 12-byte ones
     * allow 2 × 1024 × 1024 = 2,097,152 bytes.
     */
    CMD(7240, 8, 32767),
    VIDEO(8240, 12, 2 * 1024 * 1024),
    MEDIA(9240, 12, 2 * 1024 * 1024),
    TTS(9241, 12, 2 * 1024 * 1024),
    VR(9242, 12, 2 * 1024 * 1024),
    TOUCH(9340, 8, 32767),
    DATA(9440, 8, 32767);

    /**
     * This is derived only from headerSize, so it follows any change to the sizes above.
     */
    val isEightByteHeader: Boolean get() = headerSize == 8

    companion object {
        /** Message id carried by VIDEO chunks. */
        const val MSG_VIDEO_CHUNK: Int = 0x20001

        /**
         * Ports are unique across entries, so the first match is the only one. An unknown port
         * gives null.
         */
        @JvmStatic
        fun ofPort(port: Int): CarlifeChannel? = entries.firstOrNull { it.port == port }
    }
}
