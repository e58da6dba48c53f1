/*
 * A dialog that changes the user's PIN. Each Save click reads both fields at that moment and sends
 * them through safeApiCall on the IO dispatcher. Back on the main thread, it either dismisses or
 * writes the error into tvError, with "PIN not changed" when the server gave no message.
 */
package pin

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.eldarel.common.model.network.request.ChangePinRequest
import com.eldarel.mitraaqua.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import vr.Resource
import vr.WalletApi
import vr.safeApiCall

/** Old and new PIN; Save sends them and closes on success, or shows the server's message. */
class ChangePinDialog : DialogFragment(R.layout.dialog_change_pin) {

    private val api: WalletApi by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val error = view.findViewById<TextView>(R.id.tvError)
        view.findViewById<View>(R.id.bSave).setOnClickListener {
            val request = ChangePinRequest(
                view.findViewById<EditText>(R.id.etOldPin).text.toString(),
                view.findViewById<EditText>(R.id.etNewPin).text.toString()
            )
            // lifecycleScope cancels the call if the dialog is destroyed first, so the result
            // isn't applied to a destroyed view.
            lifecycleScope.launch {
                // safeApiCall returns only success or error, so the else branch only completes the
                // when.
                when (val result = withContext(Dispatchers.IO) { safeApiCall { api.changePin(request) } }) {
                    is Resource.ResourceSuccess -> dismiss()
                    is Resource.ResourceError -> error.text = result.message ?: "PIN not changed"
                    else -> Unit
                }
            }
        }
    }
}
