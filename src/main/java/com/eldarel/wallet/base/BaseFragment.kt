/*
 * A fragment base that inflates the given layout and adds the host activity, a lazily built
 * blocking loader, and navigation.
 */
package com.eldarel.wallet.base

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.ProgressBar
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment

abstract class BaseFragment(@LayoutRes layout: Int) : Fragment(layout) {

    /**
     * Null when the fragment is detached or the host is not an AppCompatActivity.
     */
    val hostActivity get() = activity as? AppCompatActivity

    /** A blocking progress dialog, created on first use. */
    val loader: Dialog? by lazy {
        // Built with requireContext on first access, so that access must happen while attached; it
        // cannot be cancelled, so only code dismisses it.
        Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(ProgressBar(context))
            setCancelable(false)
        }
    }

    fun navigate(actionId: Int, bundle: Bundle? = null) =
        NavHostFragment.findNavController(this).navigate(actionId, bundle)
}
