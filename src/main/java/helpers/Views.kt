/*
 * Small view helpers: visibility toggles, and Glide image loading tied to the view's lifecycle.
 */
package helpers

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun ImageView.loadImage(url: String?) {
    Glide.with(this).load(url).into(this)
}
