/*
 * Shows a session-expired dialog that cannot be dismissed and whose only button logs the user out.
 * The view model's logout runs first. Only when it reports success is authManager cleared,
 * AuthenticationActivity started and the host activity finished.
 */
package app.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import auth.AuthManager

import com.urbanairship.UAirship
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.ui.activities.AuthenticationActivity

import databinding.FragmentSessionExpiredBinding

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import session.SessionViewModel

import viewbinding.viewBinding

class SessionExpiredFragment : DialogFragment() {

    private val authManager by inject<AuthManager>()

    private val sessionViewModel by viewModel<SessionViewModel>()

    private val binding by viewBinding(FragmentSessionExpiredBinding::bind)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme)
        // Back presses and outside touches do not close the dialog, so the button is the only way
        // out.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_session_expired, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.run {
            super.onViewCreated(view, savedInstanceState)
            btnLogin.setOnClickListener {
                onLogoutClick()
            }
        }
    }

    private fun onLogoutClick() {
        // On failure nothing happens and the dialog stays, so the user can tap again; the message
        // is not shown.
        sessionViewModel.logout { isSuccess, message ->
            if (isSuccess) {
                logout()
            }
        }
    }

    private fun logout() {
        authManager.clear()

        UAirship.J().t().x(null)
        startActivity(Intent(activity, AuthenticationActivity::class.java).apply {
            // Finishing the host activity right after starting the login screen keeps the back
            // button from returning to it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        activity?.finish()
    }
}
