/*
 * Draws a one-time hint as an overlay on android.R.id.content and records each shown type in its
 * own preferences file. show does not check isShown, so callers must check it first. isShowing
 * turns true only once the delayed overlay is added, so isFinished is true during the delay.
 */
package com.eldarel.wallet.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import showcase.Showcase

/** Shows a one-time hint over an anchor view; which hints were shown is kept in SharedPreferences. */
class ShowcaseHelper(activity: Activity) {

    enum class Type { SHOWCASE_FOOD_ORDER }

    private val prefs = activity.getSharedPreferences("showcase", Context.MODE_PRIVATE)

    var isShowing = false
        private set

    fun isShown(type: Type) = prefs.getBoolean(type.name, false)

    fun isFinished() = !isShowing

    /** After [delay] ms scrolls [anchor] to the top of [scrollView] and covers the screen with the text below it; a tap closes it. */
    fun show(activity: Activity, anchor: View, type: Type, showcase: Showcase, radius: Float, delay: Long, scrollView: NestedScrollView) {
        Handler(Looper.getMainLooper()).postDelayed({
            // A detached anchor or a finishing activity skips the hint without recording it, so it
            // can still show later.
            if (!anchor.isAttachedToWindow || activity.isFinishing) return@postDelayed
            val at = IntArray(2).also(anchor::getLocationInWindow)[1]
            // Scrolls by the gap between the anchor's top and the scroll view's top: with the
            // anchor at 900 and the scroll view at 200, it scrolls by 700.
            scrollView.scrollBy(0, at - IntArray(2).also(scrollView::getLocationInWindow)[1])
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            // Read again after scrolling, because the scroll view may stop short of the full
            // distance; measured against content, because the overlay is laid out there.
            val top = IntArray(2).also(anchor::getLocationInWindow)[1] - IntArray(2).also(content::getLocationInWindow)[1]
            val text = TextView(activity).apply {
                text = showcase.text
                setPadding(32, 24, 32, 24)
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    // radius is in dp: 8 at density 2.0 gives 16 px.
                    cornerRadius = radius * resources.displayMetrics.density
                }
            }
            val overlay = FrameLayout(activity).apply {
                // The ARGB literal is a Long in Kotlin, so toInt keeps its bits as an Int color.
                setBackgroundColor(0xAA000000.toInt())
                addView(text, FrameLayout.LayoutParams(-2, -2).apply { setMargins(32, top + anchor.height, 32, 0) })
                setOnClickListener {
                    content.removeView(this)
                    isShowing = false
                }
            }
            content.addView(overlay, -1, -1)
            isShowing = true
            // Recorded as soon as the hint appears, even if it is closed at once.
            prefs.edit().putBoolean(type.name, true).apply()
        }, delay)
    }
}
