/*
 * Collects the card detail layout's views into one object, looking each up once by id in bind so
 * the screen reads it as a typed property. The root itself must be a LinearLayout.
 */
package com.eldarel.wallet.databinding

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.common.widget.CarouselBanner
import com.eldarel.wallet.common.widget.OnHoldButton
import com.eldarel.wallet.common.widget.RewardButton
import io.supercharge.shimmerlayout.ShimmerLayout
import loading.PromoLoadingView

/** Hand-written in the shape of a generated binding for fragment_card_detail. */
class FragmentCardDetailBinding private constructor(
    val root: LinearLayout,
    val bBack: ImageButton,
    val bContact: Button,
    val bHistory: Button,
    val bNotification: ImageButton,
    val bOption: Button,
    val bRegister: Button,
    val bShowCode: Button,
    val banner: CarouselBanner,
    val cardView: CardView,
    val clCardStatus: FrameLayout,
    val clPromoContent: LinearLayout,
    val flContainer: LinearLayout,
    val ivCardImage: ImageView,
    val ivPromoImage: ImageView,
    val llContact: LinearLayout,
    val nestedScrollView: NestedScrollView,
    val onHoldButton: OnHoldButton,
    val pbTop: ContentLoadingProgressBar,
    val promoLoading: PromoLoadingView,
    val shimmerLayout: ShimmerLayout,
    val swipeRefresh: SwipeRefreshLayout,
    val tvNotifCount: TextView,
    val tvToolbarTitle: TextView,
    val useRewardButton: RewardButton,
) {
    companion object {
        /**
         * Arguments are positional, so a new view goes into the constructor and into this call at
         * the same place; swapping two views of one type, such as bContact and bHistory, would
         * still compile. Each lookup is cast to its parameter's type, so a view of another class
         * in the layout throws ClassCastException here. Call bind with the inflated root.
         */
        fun bind(view: View) = FragmentCardDetailBinding(
            view as LinearLayout,
            view.findViewById(R.id.bBack),
            view.findViewById(R.id.bContact),
            view.findViewById(R.id.bHistory),
            view.findViewById(R.id.bNotification),
            view.findViewById(R.id.bOption),
            view.findViewById(R.id.bRegister),
            view.findViewById(R.id.bShowCode),
            view.findViewById(R.id.banner),
            view.findViewById(R.id.cardView),
            view.findViewById(R.id.clCardStatus),
            view.findViewById(R.id.clPromoContent),
            view.findViewById(R.id.flContainer),
            view.findViewById(R.id.ivCardImage),
            view.findViewById(R.id.ivPromoImage),
            view.findViewById(R.id.llContact),
            view.findViewById(R.id.nestedScrollView),
            view.findViewById(R.id.onHoldButton),
            view.findViewById(R.id.pbTop),
            view.findViewById(R.id.promoLoading),
            view.findViewById(R.id.shimmerLayout),
            view.findViewById(R.id.swipeRefresh),
            view.findViewById(R.id.tvNotifCount),
            view.findViewById(R.id.tvToolbarTitle),
            view.findViewById(R.id.useRewardButton),
        )
    }
}
