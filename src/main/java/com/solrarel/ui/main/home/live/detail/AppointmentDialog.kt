package com.solrarel.ui.main.home.live.detail

import android.app.Activity
import android.app.AlertDialog

/**
 * Tells the user the live lesson is booked.
 */
class AppointmentDialog(activity: Activity) : AlertDialog(activity) {
    init {
        setTitle("预约成功")
        setMessage("已为您预约本场直播")
        setButton(BUTTON_POSITIVE, "知道了") { _, _ -> dismiss() }
    }
}
