/*
 * Adds an extension so any String can call md5() directly.
 */
package app.hash

fun String.md5() = Md5Hasher.md5(this)
