// Stand-in for a third-party loading view; its obfuscated members c() and e() are kept as given.
package loading

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** c() and e() are not decoded: each is a no-op that only records that it was the last call. */
class PromoLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var lastCall: String? = null
        private set

    fun c() {
        lastCall = "c"
    }

    fun e() {
        lastCall = "e"
    }
}
