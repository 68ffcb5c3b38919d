/*
 * Kotlin extensions on MultipartBody.Builder that add file and text form parts, with a file's MIME
 * type looked up from its file name.
 */
package app.http

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.net.URLConnection

fun MultipartBody.Builder.addFile(name: String, file: File) =
    addFormDataPart(
        name,
        file.name,
        RequestBody.create(MediaType.parse(guessContentType(file.name)), file)
    )

/**
 * Builds the body only to return the part just added, which sits last in the list.
 */
fun MultipartBody.Builder.addFilePart(name: String, file: File) =
    addFile(name, file).build().parts().last()

/**
 * A null value adds nothing and returns the builder for chaining.
 */
fun MultipartBody.Builder.addField(name: String, value: Any?) =
    value?.let { addFormDataPart(name, it.toString()) } ?: this


/**
 * Looks up by file name; names the map doesn't recognize fall back to application/octet-stream.
 */
fun guessContentType(filename: String): String =
    URLConnection.getFileNameMap().getContentTypeFor(filename) ?: "application/octet-stream"
