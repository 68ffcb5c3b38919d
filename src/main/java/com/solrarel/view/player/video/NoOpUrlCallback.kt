/*
 * A shared string callback that ignores the URL it is given and returns nothing.
 */
package com.solrarel.view.player.video

object NoOpUrlCallback : (String) -> Unit {
    override fun invoke(url: String) = Unit
}
