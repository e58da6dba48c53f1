// Stand-in for a third-party loading view; its obfuscated members c() and e() are kept as given.
package loading

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** c() and e() are not decoded: the screen calls them, and here they do nothing. */
class PromoLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun c() = Unit

    fun e() = Unit
}
