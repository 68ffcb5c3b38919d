/*
 * Gson-mapped downloadable resource whose fileUrl is kept encrypted and decrypted on each read;
 * size and type stay raw strings.
 */
package learn.bean

import app.common.Constants
import com.google.gson.annotations.SerializedName

class ResourceFile {

    @SerializedName("name")
    var name: String = ""

    @SerializedName("fileUrl")
    var fileUrl: String = ""
    get() {
        return Constants.TextDecryptor.getDecryptor().decrypt(field)
    }

    @SerializedName("fileSize")
    var fileSize: String = ""

    @SerializedName("fileType")
    var fileType: String = ""
}
