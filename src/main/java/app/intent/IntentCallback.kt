package app.intent

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

class IntentCallback {

    class CallbackFragment (private val intent: Intent? = null,
                            private val requestCode: Int = DEFAULT_REQUEST_CODE,
                            private val callback: (Result)-> Unit = {}) : Fragment() {


        companion object{
            const val DEFAULT_REQUEST_CODE = 13579;
        }

        override fun onDestroyView() {
            super.onDestroyView()

        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)

            // Removes itself before calling back, so each fragment serves exactly one launch.
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()

            // Results carrying another request code are dropped without calling back.
            if(requestCode == this.requestCode) {

                callback(Result(requestCode, resultCode, data))
            }

        }

        override fun onAttach(context: Context) {
            super.onAttach(context)

            // Launches as soon as it is attached, so adding the fragment starts the activity. One
            // re-created with its host has no intent: the activity it launched is already open.
            intent?.let { startActivityForResult(it, requestCode) }
        }
    }

    data class Result(val requestCode:Int, val resultCode: Int, val data: Intent?)
}
