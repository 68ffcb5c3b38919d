// Stand-in for Umeng push's PushAgent (com.umeng.message), written from
// com.solrarel.ui.account.login.LoginActivity, which reads the device's registration id. No push
// service registers this device here, so the id is empty.
package com.umeng.message

import android.content.Context

class PushAgent private constructor() {
    val registrationId: String = ""

    companion object {
        private val instance = PushAgent()

        fun getInstance(context: Context): PushAgent = instance
    }
}
