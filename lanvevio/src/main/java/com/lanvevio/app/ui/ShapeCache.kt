package com.lanvevio.app.ui

/** Cache of decoded outlines (lists of coordinate rings), keyed by string. */
internal object ShapeCache {
    /**
     * Plain HashMap with no eviction or locking, so callers share one thread.
     */
    val map = HashMap<String, List<List<Pair<Double, Double>>>>()
}
