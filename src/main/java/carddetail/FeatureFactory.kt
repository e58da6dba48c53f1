/*
 * Hands a feature and its arguments to LoadingFragment.newInstance and returns that fragment.
 */
package carddetail

import android.os.Bundle
import features.Feature
import gt.LoadingFragment

object FeatureFactory {
    fun newInstance(feature: Feature, bundle: Bundle?) = LoadingFragment.newInstance(feature, bundle)
}
