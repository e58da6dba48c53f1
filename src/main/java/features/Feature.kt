/*
 * Names a card-detail section by a tag and the full name of its fragment class. The class is
 * loaded by reflection only when asked for, and the pair travels through Parcels as two strings
 * written and read in the same order.
 */
package features

import android.os.Parcel
import android.os.Parcelable
import com.eldarel.wallet.base.FeatureFragment
import kotlin.reflect.KClass

/** A feature section, found by the name of its module's fragment class. */
data class Feature(val tag: String, val className: String) : Parcelable {

    /**
     * Class.forName throws ClassNotFoundException when the class isn't in the build. The cast is
     * not checked against the type argument at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    val fragmentClass: KClass<out FeatureFragment<*>>
        get() = Class.forName(className).kotlin as KClass<out FeatureFragment<*>>

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tag)
        dest.writeString(className)
    }

    companion object {
        val LeadGeneration = Feature("lead-generation", "features.leadgeneration.LeadGenerationFragment")
        val Ambassador = Feature("ambassador", "features.ambassador.AmbassadorFragment")
        val RedeemItems = Feature("redeem-items", "features.redeem.RedeemItemsFragment")

        @JvmField
        val CREATOR = object : Parcelable.Creator<Feature> {
            // Reads tag then className, as writeToParcel wrote them. Both were non-null, so the !!
            // holds for Parcels written by this class.
            override fun createFromParcel(source: Parcel) = Feature(source.readString()!!, source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<Feature>(size)
        }
    }
}
