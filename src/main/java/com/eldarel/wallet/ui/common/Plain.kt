/*
 * Shared plain screens: an activity or a fragment fills the section layout with its class name and
 * what it was given, through showGiven.
 */
package com.eldarel.wallet.ui.common

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.eldarel.mitraaqua.R

/** Fills the shared section layout with a title and what the screen was given, one "key: value" a line. */
@Suppress("DEPRECATION")
fun View.showGiven(title: String, given: Bundle?) {
    findViewById<TextView>(R.id.sectionTitle)!!.text = title
    findViewById<TextView>(R.id.sectionBody)!!.text =
        given?.run { keySet().sorted().joinToString("\n") { "$it: ${get(it)}" } }.orEmpty()
}

/** A plain screen that shows its intent extras. */
open class PlainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_section)
        // android.R.id.content holds the inflated layout, so showGiven finds both text views
        // inside it; javaClass gives the subclass's name, such as WebViewActivity.
        findViewById<View>(android.R.id.content)!!.showGiven(javaClass.simpleName, intent.extras)
    }
}

/** A plain destination that shows its arguments. */
open class PlainFragment : Fragment(R.layout.fragment_section) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = view.showGiven(javaClass.simpleName, arguments)
}
