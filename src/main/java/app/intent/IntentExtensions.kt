/*
 * Launches an intent for a result through a headless CallbackFragment, tagged by request code, and
 * returns the transaction's commit result.
 */
package app.intent

import android.content.Intent
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.startForResult(intent: Intent,
                                    requestCode: Int = IntentCallback.CallbackFragment.DEFAULT_REQUEST_CODE,
                                    callback: (IntentCallback.Result) -> Unit
): Int {

    // commit() returns a back stack identifier; without addToBackStack that value is negative.
    return supportFragmentManager.beginTransaction()
        .add(IntentCallback.CallbackFragment(intent, requestCode, callback), "intent_callback_fragment_${requestCode}")
        .commit()
}
