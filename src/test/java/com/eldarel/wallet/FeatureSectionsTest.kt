/*
 * Checks that each feature section on a card screen is hosted in a LoadingFragment tagged with the
 * feature's name, and that a feature whose fragment class cannot be loaded leaves its loader
 * showing progress with no child. The first test opens card 1 and finds each loader's feature
 * fragment by the loader's own tag. It then checks that fragment's arguments and rendered text.
 * The second test adds a loader straight to an AuthenticationActivity and captures standard output
 * around a synchronous commit.
 */
package com.eldarel.wallet

import android.view.View
import androidx.core.view.isVisible
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.ui.activities.AuthenticationActivity
import features.Feature
import gt.LoadingFragment
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class FeatureSectionsTest : AppTest() {

    @Test
    fun cardFeaturesLoadThroughLoadingFragment() {
        open(1)
        val loaders = screen.childFragmentManager.fragments.filterIsInstance<LoadingFragment>()
        // The tags come in the order the loaders sit in the child fragment manager.
        // "lead-generation" appears twice because card 1 has two lead-generation sections, ids 1
        // and 2 below, sharing one tag.
        assertEquals(listOf("lead-generation", "lead-generation", "ambassador", "redeem-items"), loaders.map { it.tag })
        // Each loader adds its feature fragment under the same tag it carries itself. The !! makes
        // the test fail if a loader has not attached its feature yet.
        val features = loaders.map { it.childFragmentManager.findFragmentByTag(it.tag)!! }
        assertEquals(listOf(1, 2), features.take(2).map { (it.requireArguments().getSerializable("arg-mgl") as CardDetail.LeadGeneration).id })
        // The ambassador section gets no arguments, unlike the lead-generation ones, which receive
        // their CardDetail.LeadGeneration under "arg-mgl".
        assertTrue(features[2].requireArguments().isEmpty)
        assertTrue(text(R.id.sectionBody, features[0].requireView()).contains("Refer a friend"))
        assertTrue(text(R.id.sectionBody, features[3].requireView()).contains("Tumbler"))
        // Once its feature has loaded, a loader hides its progress bar.
        assertFalse(loaders[0].requireView().findViewById<View>(R.id.progressBar).isVisible)
    }

    @Test
    fun absentFeatureModuleIsReportedAndNotShown() {
        val host = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        val loader = LoadingFragment.newInstance(Feature("absent", "features.absent.AbsentFragment"), null)
        val out = ByteArrayOutputStream()
        val console = System.out
        // System.out is swapped only around commitNow. That call runs the add synchronously, so
        // the loader's output lands in out, and finally restores the console even if the commit
        // throws.
        System.setOut(PrintStream(out))
        try {
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, loader).commitNow()
        } finally {
            System.setOut(console)
        }
        assertTrue(out.toString().contains("TODO state Failed"))
        // A failed load leaves the progress bar visible and adds no child fragment, which is the
        // reverse of the loaded case above.
        assertTrue(loader.requireView().findViewById<View>(R.id.progressBar).isVisible)
        assertTrue(loader.childFragmentManager.fragments.isEmpty())
    }
}
