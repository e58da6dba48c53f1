/*
 * All state lives on the main thread: setBanners resets to the first banner, startAutoScroll posts
 * a task that advances and reposts itself, and a touch can stop it.
 */
package com.eldarel.wallet.common.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import helpers.loadImage

/** Shows one banner at a time; auto-scroll advances to the next, a click (when enabled) reports the current one. */
class CarouselBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface ActionListener {
        fun onBannerClick(data: CardDetail.Banner)
    }

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val ticker = Handler(Looper.getMainLooper())
    private var banners = listOf<CardDetail.Banner>()
    private var listener: ActionListener? = null
    private var stopOnTouch = false
    var current = 0
        private set

    init {
        // -1 is MATCH_PARENT for both width and height.
        addView(image, -1, -1)
        // getOrNull covers an index left over from a longer list, because setBanners with an empty
        // list leaves current unchanged.
        setOnClickListener { if (isEnabled) banners.getOrNull(current)?.let { listener?.onBannerClick(it) } }
    }

    fun setBanners(list: List<CardDetail.Banner>) {
        banners = list
        showAt(0)
    }

    fun setActionListener(l: ActionListener) {
        listener = l
    }

    fun setStopScrollWhenTouch(stop: Boolean) {
        stopOnTouch = stop
    }

    fun startAutoScroll(ms: Long) {
        // Clearing first keeps a single loop running however often this is called.
        stopAutoScroll()
        ticker.postDelayed(object : Runnable {
            override fun run() {
                showAt(current + 1)
                // Reposting itself keeps the loop going until stopAutoScroll removes it.
                ticker.postDelayed(this, ms)
            }
        }, ms)
    }

    fun stopAutoScroll() = ticker.removeCallbacksAndMessages(null)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Auto-scroll is not restarted here; the event still goes on to super, so the click still
        // works.
        if (stopOnTouch && ev.action == MotionEvent.ACTION_DOWN) stopAutoScroll()
        return super.dispatchTouchEvent(ev)
    }

    private fun showAt(index: Int) {
        if (banners.isEmpty()) return
        // Wraps around: with 3 banners, advancing from index 2 gives 3 % 3 = 0.
        current = index % banners.size
        image.loadImage(banners[current].imageUrl)
    }
}
