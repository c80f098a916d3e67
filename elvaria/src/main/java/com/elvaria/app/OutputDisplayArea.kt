package com.elvaria.app

data class OutputDisplayArea(
    val left: Int = 0,
    val right: Int = 0,
    val top: Int = 0,
    val bottom: Int = 0,
) {
    fun encode(): String = "$left,$right,$top,$bottom"

    // Clamps the insets so that at least MIN_SIZE pixels remain in each direction.
    fun bounded(
        width: Int,
        height: Int,
    ): OutputDisplayArea {
        val boundedWidth = width.coerceAtLeast(MIN_SIZE)
        val boundedHeight = height.coerceAtLeast(MIN_SIZE)
        // Left and top are clamped first and keep priority; right and bottom get only what
        // remains. Width 100, left 50: left becomes 36, right becomes 0.
        val boundedLeft = left.coerceIn(0, boundedWidth - MIN_SIZE)
        val boundedTop = top.coerceIn(0, boundedHeight - MIN_SIZE)
        return OutputDisplayArea(
            left = boundedLeft,
            right = right.coerceIn(0, boundedWidth - boundedLeft - MIN_SIZE),
            top = boundedTop,
            bottom = bottom.coerceIn(0, boundedHeight - boundedTop - MIN_SIZE),
        )
    }

    fun isEmpty(): Boolean = left == 0 && right == 0 && top == 0 && bottom == 0

    companion object {
        const val MIN_SIZE = 64

        fun decode(value: String?): OutputDisplayArea {
            // Null, or input that doesn't yield exactly four integers, decodes to the all-zero
            // area.
            val values = value?.split(",")?.mapNotNull { it.toIntOrNull() }
            if (values == null || values.size != 4) return OutputDisplayArea()
            return OutputDisplayArea(values[0], values[1], values[2], values[3])
        }
    }
}
