/*
 * Asks the server to end the session and reports the outcome through a callback.
 */
package session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vr.Resource
import vr.WalletApi
import vr.safeApiCall

class SessionViewModel(private val api: WalletApi) : ViewModel() {
    /** Calls back on the main thread with whether the server ended the session and its error message. */
    fun logout(callback: (Boolean, String?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = safeApiCall { api.logout() }
            // The callback may touch UI, so it runs on Main. Once the view model is cleared,
            // viewModelScope cancels the job and the callback is skipped. An error without a
            // message gives (false, null).
            withContext(Dispatchers.Main) {
                callback(result is Resource.ResourceSuccess, (result as? Resource.ResourceError)?.message)
            }
        }
    }
}
