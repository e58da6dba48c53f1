/*
 * A property delegate for fragments that binds on first read and caches the binding against the
 * exact View instance. It drops the binding when that view's lifecycle is destroyed, so a
 * recreated view gets a new binding instead of a stale one.
 */
package viewbinding

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Binds the fragment's view once per view; the binding is dropped when the view is destroyed. */
fun <T> Fragment.viewBinding(bind: (View) -> T): ReadOnlyProperty<Fragment, T> =
    object : ReadOnlyProperty<Fragment, T>, LifecycleEventObserver {
        private var cache: Pair<View, T>? = null

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
            val view = thisRef.requireView()
            // let is inline, so this return leaves getValue with the cached binding. A different
            // view falls through and is bound again.
            cache?.let { if (it.first === view) return it.second }
            return bind(view).also {
                cache = view to it
                thisRef.viewLifecycleOwner.lifecycle.addObserver(this)
            }
        }

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) cache = null
        }
    }
