/*
 * A reusable dialog fragment whose content comes from its Builder: create or createBare fills the
 * builder, show adds the dialog, and onViewCreated copies the builder into the views.
 */
package dialog

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.eldarel.mitraaqua.R

/** A plain dialog: icon, title, message and two buttons; the positive one runs its action, both close it. */
open class AppDialog : DialogFragment(R.layout.dialog_app) {

    /**
     * What the dialog shows. Not a fragment, so the caller's block runs with the caller's own
     * resources and fragment extensions.
     */
    class Builder {
        /**
         * 0 means no icon, and the icon view is then hidden.
         */
        var icon = 0
            private set
        var title: String? = null
            private set
        var message: String? = null
            private set
        var positive: String? = null
            private set
        var negative: String? = null
            private set
        var onPositive: () -> Unit = {}
            private set

        fun setIcon(@DrawableRes res: Int) {
            icon = res
        }

        fun setTitle(text: String?) {
            title = text
        }

        fun setMessage(text: String?) {
            message = text
        }

        fun setPositiveButton(text: String) {
            positive = text
        }

        fun setNegativeButton(text: String) {
            negative = text
        }

        fun onPositiveClick(block: () -> Unit) {
            onPositive = block
        }

        /**
         * Same as onPositiveClick: both set onPositive, and the last call wins.
         */
        fun onPrimaryClick(block: () -> Unit) {
            onPositive = block
        }
    }

    val builder = Builder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate because the style must be set before the dialog is created.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = builder.run {
        view.findViewById<ImageView>(R.id.ivIcon).run {
            isVisible = icon != 0
            if (icon != 0) setImageResource(icon)
        }
        view.findViewById<TextView>(R.id.tvTitle).setOrHide(title)
        view.findViewById<TextView>(R.id.tvMessage).setOrHide(message)
        view.findViewById<TextView>(R.id.bPositive).run {
            setOrHide(positive)
            setOnClickListener {
                onPositive()
                dismiss()
            }
        }
        view.findViewById<TextView>(R.id.bNegative).run {
            setOrHide(negative)
            setOnClickListener { dismiss() }
        }
    }

    private fun TextView.setOrHide(value: String?) {
        // Null hides the view; an empty string keeps it visible with no text.
        text = value
        isVisible = value != null
    }

    /**
     * Every dialog uses the tag "app_dialog", so a lookup by that tag finds only one of several
     * shown at once.
     */
    fun show(fm: FragmentManager) = show(fm, "app_dialog")

    companion object {
        fun create(title: String, block: Builder.() -> Unit) = AppDialog().apply {
            // The title is set before block runs, so a setTitle inside block overrides it.
            builder.setTitle(title)
            builder.block()
        }

        // With no title given, the title view is hidden unless block sets one.
        fun createBare(block: Builder.() -> Unit) = AppDialog().apply { builder.block() }
    }
}
