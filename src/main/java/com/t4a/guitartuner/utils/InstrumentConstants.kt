package com.t4a.guitartuner.utils

/**
 * Where the tuning keys and the strings stand on each instrument's head (the placeholder art:
 * an oval head, keys in two columns, strings straight down).
 */
object Constants {
    private val STRINGS = mapOf(
        "guitar6" to 6, "guitar7" to 7, "guitar8" to 8, "bass4" to 4, "bass5" to 5, "bass6" to 6,
        "banjo4" to 4, "banjo5" to 5, "ukulele" to 4, "mandolin" to 4, "violin" to 4, "balalaika" to 3,
        "charango" to 5
    )

    /** Per string: horizontal position (0 left to 1 right), top as a fraction of the height, key size. */
    val BUTTON_COORDINATES: Map<String, Array<FloatArray>> = STRINGS.mapValues { (_, n) ->
        val rows = (n + 1) / 2
        Array(n) { i -> floatArrayOf(if (i < rows) 0f else 1f, 0.1f + 0.7f * (i % rows) / rows, 1f) }
    }

    /** Per string: an SVG path in the 700 x 900 viewport of the head. */
    val OVERLAY_PATHS: Map<String, List<String>> = STRINGS.mapValues { (_, n) ->
        List(n) { i -> "M${250 + 200 * i / (n - 1)},100 L${250 + 200 * i / (n - 1)},900" }
    }
}
