/*
 * Binds the empty-list placeholder row. It sets nothing on the view.
 */
package app.download.ui

import android.view.View

object EmptyItemBinder {

    fun bind(view: View, item: DirectoryListFragment.EmptyItem) {


    }

}
