/*
 * Gson model pairing a string value with a boolean state, both mutable and defaulting to empty and
 * false.
 */
package app.settings.model

import com.google.gson.annotations.SerializedName

class PreferenceItem {

    @SerializedName("value")
    var value = ""

    @SerializedName("state")
    var state = false
}
