/*
 * The layout takes the clicks, not the inner button: the button neither clicks nor takes focus,
 * and it copies the layout's drawable state.
 */
package com.eldarel.wallet.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible

/** The use-reward button with an optional label under it; clicks reach the listener only while enabled. */
class RewardButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val button = Button(context).apply {
        text = "Use reward"
        isClickable = false
        isFocusable = false
        isDuplicateParentStateEnabled = true
    }
    private val label = TextView(context).apply { isVisible = false }

    init {
        orientation = VERTICAL
        isClickable = true
        addView(button)
        addView(label)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Keeps the inner button's own enabled flag in step with the layout.
        button.isEnabled = enabled
    }

    /**
     * While disabled it returns false without calling the listener, and this also covers calls
     * made from code.
     */
    override fun performClick() = isEnabled && super.performClick()

    fun setLabel(text: String?) {
        label.text = text
        // Null hides the label; an empty string still shows it.
        label.isVisible = text != null
    }
}
