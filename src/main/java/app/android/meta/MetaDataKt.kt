/*
 * Exposes MetaDataReader's manifest meta-data lookup as an extension on Context.
 */
package app.android.meta

import android.content.Context

fun Context.getMetaData(key: String) = MetaDataReader.getMetaData(this, key)
