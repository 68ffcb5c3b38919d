/*
 * Classifies the device's connection as validated Wi-Fi, cellular or unknown. The companion's
 * getCurrentState queries the active network once, using capabilities on API 23+ and NetworkInfo
 * below. An instance registers a NetworkCallback, maps each capabilities change to a State and
 * invokes the constructor callback only when the state differs from the previous one.
 * unregisterCallback must be passed the same lazily created callback object that registerCallback
 * used.
 */
package app.network

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresPermission
import app.log.info

class NetworkState (context:Context, private val callback: (State)->Unit){


    /**
     * Resolved on the first register or unregister call, not at construction.
     */
    private val connectivityManagerLazy = lazy{ context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager}

    private val connectivityManager: ConnectivityManager get() = connectivityManagerLazy.value

    enum class State{
        unknown,
        mobile,
        wifi;


    }

    companion object{


        @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        fun getCurrentState(context:Context): State {

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // activeNetwork needs API 23, so older devices use the NetworkInfo path.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

                // Unvalidated networks fall through to unknown, and Wi-Fi is tested first, so a
                // network with both transports reports wifi.
                if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> State.wifi
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> State.mobile
                        else -> State.unknown
                    }
                }

            }
            else {

                val networkInfo = connectivityManager.activeNetworkInfo
                // This path checks only isConnected, not validation.
                if (networkInfo != null && networkInfo.isConnected) {

                    when (networkInfo.type) {
                        ConnectivityManager.TYPE_WIFI -> return State.wifi
                        ConnectivityManager.TYPE_MOBILE -> return State.mobile
                        else -> return State.unknown
                    }
                }

            }

            // Reached when there is no active network, or it is unvalidated or not connected.
            return State.unknown

        }
    }

    private val networkCallbackLazy = lazy {
        object : ConnectivityManager.NetworkCallback() {

            /**
             * Starts at unknown, so an initial unknown is never reported, while a first validated
             * Wi-Fi change is.
             */
            var lastState = State.unknown

            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                info( "onAvailable", "NetworkCallback")
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)

                val state = stateFromCapabilities(networkCapabilities)
                info("onCapabilitiesChanged:$state", "NetworkCallback")
                // Example: lastState mobile and new state wifi fires the callback once; further
                // wifi changes fire nothing.
                if(lastState != state){
                    lastState = state
                    callback(state)
                }
            }

            /**
             * lastState is left unchanged here, so losing a network alone does not notify the
             * callback.
             */
            override fun onLost(network: Network) {
                super.onLost(network)

                info("onLost", "NetworkCallback")
            }

        }
    }

    /**
     * The same object is returned on every access, which lets unregister match the earlier
     * register.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback get() = networkCallbackLazy.value

    private fun stateFromCapabilities(capabilities:NetworkCapabilities):State{
        return if(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){
            when{
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)-> State.wifi
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)-> State.mobile
                else-> State.unknown
            }
        } else State.unknown
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun registerCallback(){
        // The builder's defaults add no transport filter, so both Wi-Fi and cellular networks can
        // match.
        val request = NetworkRequest.Builder().build()

        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    /**
     * Unregistering a callback that was never registered throws IllegalArgumentException.
     */
    fun unregisterCallback(){
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
