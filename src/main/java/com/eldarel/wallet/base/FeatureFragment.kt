/*
 * The base for card detail sections: each subclass picks its piece of the card in part and shows
 * it through render. The view renders once when it is created, and again whenever any of four
 * repository observables changes, always from the latest card.
 */
package com.eldarel.wallet.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import yr.CardDetailRepository

/** A section of the card detail screen: its title over a plain view of [part], its piece of the card. */
abstract class FeatureFragment<T>(private val title: String = "") : Fragment(R.layout.fragment_section) {

    /**
     * Looked up in the Koin scope "card_detail" on every access, so that scope must already be
     * open whenever a section reads it.
     */
    val repository: CardDetailRepository get() = getKoin().getScope("card_detail").get()
    protected val body: TextView get() = requireView().findViewById<TextView>(R.id.sectionBody)!!

    abstract fun part(card: CardDetail): T?

    open fun render(part: T?) {
        // A list shows one item per line, so [a, b] puts a and b on two lines; a null part leaves
        // the body empty.
        body.text = if (part is List<*>) part.joinToString("\n") else part?.toString().orEmpty()
    }

    fun show() {
        // Does nothing until the repository holds a card.
        repository.cardDetail.value?.let { render(part(it)) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.sectionTitle)!!.text = title
        show()
        val r = repository
        for (data in listOf(r.cardDetail, r.perks, r.vouchers, r.redeemItems)) {
            // A change in perks, vouchers or redeem items also re-renders from cardDetail; because
            // they are tied to viewLifecycleOwner, the observers end with the view.
            data.observe(viewLifecycleOwner, Observer<Any?> { show() })
        }
    }

    companion object {
        fun qualifier(): Qualifier = named("card_number")
    }
}
