/*
 * A card detail section that keeps one food order button on its root while the card's order is
 * enabled, and removes it otherwise; callers may queue a block for when the view exists.
 */
package buttons

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

class ButtonsFragment : FeatureFragment<CardDetail.FoodOrder>() {

    private var ready: (() -> Unit)? = null

    /**
     * A disabled order becomes null, so it renders like a missing one.
     */
    override fun part(card: CardDetail) = card.foodOrder?.takeIf { it.isEnabled }

    override fun render(part: CardDetail.FoodOrder?) {
        val button = getViewByTag("food-order")
        val root = requireView() as ViewGroup
        // Checking the tag first keeps at most one button however often render runs; body text
        // stays unset because super.render is not called.
        if (part == null) button?.let(root::removeView)
        else if (button == null) root.addView(Button(requireContext()).apply { text = "Food order"; tag = "food-order" })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super has rendered, so the block finds the button already in place; clearing
        // it makes the block run once.
        ready?.invoke()
        ready = null
    }

    /** Runs [block] now if the view exists, else once it does. */
    fun onReady(block: () -> Unit) {
        if (view != null) block() else ready = block
    }

    fun getViewByTag(tag: String): View? = view?.findViewWithTag(tag)
}
