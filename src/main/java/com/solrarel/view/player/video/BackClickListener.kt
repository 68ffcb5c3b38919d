/*
 * Finishes the hosting Activity when clicked; with a non-Activity context the click does nothing.
 */
package com.solrarel.view.player.video

import android.app.Activity
import android.content.Context
import android.view.View

class BackClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        (context as? Activity)?.finish()
    }
}
