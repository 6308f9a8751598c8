package com.t4a.guitartuner.models.tunings

import com.squareup.moshi.JsonClass

/**
 * List of tuning families, read from the "tuningCollection" JSON field.
 */
@JsonClass(generateAdapter = true)
class TuningCollection(val tuningCollection: List<Family>) {
    /**
     * Each family is followed by " \n". An empty list gives "".
     */
    override fun toString(): String {
        var dest = ""
        for (it in tuningCollection) {
            dest += "$it \n"
        }
        return dest
    }
}
