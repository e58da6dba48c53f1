/*
 * A horizontal row of two buttons, cancel then continue, each reached through its own listener
 * setter.
 */
package com.eldarel.wallet.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

/** Cancel and continue buttons for a reward on hold. */
class OnHoldButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Public, so callers can also style or hide either button directly.
     */
    val cancelButton = Button(context).apply { text = "Cancel" }
    val continueButton = Button(context).apply { text = "Continue" }

    init {
        addView(cancelButton)
        addView(continueButton)
    }

    /**
     * Each call replaces the previous listener of that button.
     */
    fun setCancelClickListener(block: () -> Unit) = cancelButton.setOnClickListener { block() }

    fun setContinueClickListener(block: () -> Unit) = continueButton.setOnClickListener { block() }
}
