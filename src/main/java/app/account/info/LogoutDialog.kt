/*
 * Shows a title-less dialog on a transparent window with the inflated logout layout. The close
 * button, a back press or a tap outside only dismisses it; the log-out button calls onLogout and
 * then dismisses.
 */
package app.account.info

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import com.solrarel.R

class LogoutDialog(context: Context, onLogout: () -> Unit) :
    Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Without a transparent window background, the default dialog frame would show around the
        // layout.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        val contentView =
            layoutInflater.inflate(R.layout.account_user_info_activity_logout_dialog, null)
        setContentView(contentView, ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        setCancelable(true)
        // 事件
        setCanceledOnTouchOutside(true)
        contentView.findViewById<View>(R.id.btnClose)
            .setOnClickListener { dismiss() }
        contentView.findViewById<View>(R.id.btnLogoutDialogLogOut)
            .setOnClickListener {
                // The callback runs while the dialog is still showing, and dismiss follows whether
                // or not the callback returns quickly.
                onLogout()
                dismiss()
            }

    }


}
