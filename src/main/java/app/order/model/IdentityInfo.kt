/*
 * Holds an identity number and user name read by Gson, both defaulting to empty strings.
 */
package app.order.model

import com.google.gson.annotations.SerializedName

class IdentityInfo {
        @SerializedName("IDNumber")
        var idNumber: String = ""
        @SerializedName("username")
        var username: String = ""
    }
