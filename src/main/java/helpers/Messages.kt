/*
 * Turns failed server results into UI. showError ignores anything but errors, opens activity-level
 * dialogs for 401 and 423, and toasts the rest. showOffline toasts the no-connection string.
 */
package helpers

import android.widget.Toast
import androidx.fragment.app.Fragment
import app.screens.LockedUserFragment
import app.screens.SessionExpiredFragment
import com.eldarel.mitraaqua.R
import vr.Resource

/** 401 shows the session-expired screen, 423 the locked-user screen (each once), any other error a toast. */
fun Fragment.showError(resource: Resource<*>) {
    if (resource !is Resource.ResourceError) return
    val fm = requireActivity().supportFragmentManager
    when (resource.code) {
        // The tag lookup keeps several failing calls from stacking copies of the same dialog.
        401 -> if (fm.findFragmentByTag("session_expired") == null) SessionExpiredFragment().show(fm, "session_expired")
        423 -> if (fm.findFragmentByTag("locked_user") == null) LockedUserFragment().show(fm, "locked_user")
        else -> Toast.makeText(requireContext(), resource.message ?: "Something went wrong", Toast.LENGTH_SHORT).show()
    }
}

fun Fragment.showOffline() {
    Toast.makeText(requireContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
}
