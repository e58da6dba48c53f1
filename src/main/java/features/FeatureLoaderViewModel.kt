/*
 * Checks synchronously whether a feature's fragment class exists, and returns a new LiveData that
 * already holds Installed or Failed.
 */
package features

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Loads a feature's module; every module ships in this build, so only an absent class fails. */
class FeatureLoaderViewModel : ViewModel() {

    fun load(feature: Feature): LiveData<State> = MutableLiveData(
        try {
            feature.fragmentClass
            State.Installed
        } catch (e: ClassNotFoundException) {
            // Example: for Feature.Ambassador the reason reads
            // "features.ambassador.AmbassadorFragment is not installed".
            State.Failed("${feature.className} is not installed")
        }
    )

    sealed class State {
        object Installed : State()
        class Failed(val reason: String) : State()
    }
}
