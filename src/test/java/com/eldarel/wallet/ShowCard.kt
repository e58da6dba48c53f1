/*
 * Opens the card screen for one wallet id and prints its toolbar title, the labels of the buttons
 * on screen, and the names of the section fragments in flContainer, without asserting anything.
 */
package com.eldarel.wallet

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.eldarel.mitraaqua.R
import org.junit.Test

/**
 * The README's example, the host's part: starts the wallet server stand-in and the app for the card
 * with wallet id -Dcard (1 to 7 in stubs/server/wallet-data.json), and prints what the screen shows.
 */
class ShowCard : AppTest() {

    /**
     * Walks the view tree depth first. A view that is not shown drops its whole subtree, so only
     * buttons a user could see are listed.
     */
    private fun buttons(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is Button -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun show() {
        // A -Dcard value that is not a whole number throws NumberFormatException before anything
        // opens.
        open(System.getProperty("card", "1").toLong())
        println("Toolbar: " + text(R.id.tvToolbarTitle))
        println("Buttons: " + buttons(screen.requireView()))
        // A section added without a tag is printed by its class's simple name instead.
        println("Sections: " + screen.childFragmentManager.fragments.filter { it.id == R.id.flContainer }
            .map { it.tag ?: it.javaClass.simpleName })
    }
}
