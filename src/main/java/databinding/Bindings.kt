/*
 * View bindings for three layouts, each built by bind from an inflated root that must be a
 * LinearLayout. Every lookup goes through req, so a missing id fails at bind time rather than at
 * first use.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.eldarel.mitraaqua.R

/**
 * requireViewById throws IllegalArgumentException when no view has the id.
 */
private fun <T : View> View.req(id: Int): T = ViewCompat.requireViewById(this, id)

class FragmentLockedUserBinding private constructor(
    val root: LinearLayout, val btnClose: Button, val btnWhatsApp: Button, val btnCall: Button
) {
    companion object {
        fun bind(view: View) = FragmentLockedUserBinding(
            view as LinearLayout, view.req(R.id.btnClose),
            view.req(R.id.btnWhatsApp), view.req(R.id.btnCall)
        )
    }
}

class FragmentSessionExpiredBinding private constructor(val root: LinearLayout, val btnLogin: Button) {
    companion object {
        fun bind(view: View) = FragmentSessionExpiredBinding(view as LinearLayout, view.req(R.id.btnLogin))
    }
}

class FragmentLoadingBinding private constructor(
    val root: LinearLayout, val tvLoadModule: TextView, val progressBar: ProgressBar, val featureContainer: FrameLayout
) {
    companion object {
        fun bind(view: View) = FragmentLoadingBinding(
            view as LinearLayout, view.req(R.id.tvLoadModule),
            view.req(R.id.progressBar), view.req(R.id.featureContainer)
        )

        /**
         * Inflated with no parent, so the root's layout_ attributes from XML are not applied; the
         * caller attaches the root itself.
         */
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.fragment_loading, null, false))
    }
}
