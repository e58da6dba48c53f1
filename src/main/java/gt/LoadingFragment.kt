/*
 * Hosts a feature screen that must be loaded first. It shows a progress view while
 * FeatureLoaderViewModel loads the Feature from the arguments. Once the state is Installed, it
 * hides the progress and adds the feature's fragment as a child. newInstance stores the Feature
 * and an optional Bundle, which is later handed to the feature fragment as its arguments.
 */
package gt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.commit

import com.eldarel.mitraaqua.R
import com.eldarel.wallet.base.BaseFragment
import com.eldarel.wallet.base.FeatureFragment

import databinding.FragmentLoadingBinding

import helpers.gone

import features.Feature
import features.FeatureLoaderViewModel

import kotlin.reflect.KClass

import org.koin.android.ext.android.inject

class LoadingFragment : BaseFragment(R.layout.fragment_loading) {

    private val viewModel by inject<FeatureLoaderViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentLoadingBinding.inflate(inflater)
        // The Feature must be in the arguments, which newInstance puts there; without it this
        // throws.
        val feature = arguments?.getParcelable<Feature>(ARG_FEATURE)!!

        // Only Installed acts; every other state is printed and leaves the progress visible.
        viewModel.load(feature).observe(viewLifecycleOwner) { state ->
            when (state) {
                FeatureLoaderViewModel.State.Installed -> {
                    binding.run {
                        tvLoadModule.gone()
                        progressBar.gone()
                    }

                    showFeature(binding, feature)
                }
                else -> println("TODO state ${state::class.simpleName}")
            }
        }
        return binding.root
    }

    private fun showFeature(binding: FragmentLoadingBinding, feature: Feature) {
        val tag = feature.tag
        // A recreated view finds the screen that the child manager restored, and keeps it.
        if (childFragmentManager.findFragmentByTag(tag) != null) return
        // A null argument Bundle, which newInstance allows, becomes an empty one.
        val featureFragment = feature.fragmentClass.createFeatureFragment(
            requireArguments().getBundle(ARG_FEATURE_ARG) ?: Bundle()
        )

        childFragmentManager.commit {
            // Only the enter animation is set; the zeros mean no animation for exit and for the
            // back stack.
            setCustomAnimations(
                R.animator.anim_for_child,
                0,
                0,
                0
            )
            add(binding.featureContainer.id, featureFragment, tag)
        }
    }

    companion object {
        private const val ARG_FEATURE = "arg-feature"
        private const val ARG_FEATURE_ARG = "arg-feature_arg"

        // Instantiates the feature screen through its first constructor
        fun <T : FeatureFragment<*>> KClass<T>.createFeatureFragment(arg: Bundle): T {
            // call() passes no arguments, so this works only when the first constructor takes
            // none; otherwise it throws.
            val fragment = constructors.first().call()
            fragment.arguments = arg
            return fragment
        }

        fun newInstance(feature: Feature, arg: Bundle?): LoadingFragment {
            return LoadingFragment().apply {
                arguments = bundleOf(
                    ARG_FEATURE to feature,
                    ARG_FEATURE_ARG to arg
                )
            }
        }
    }
}
