/*
 * Ignores the card and shows the last value of repository.vouchers, which is null until that
 * LiveData is first set.
 */
package voucher

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.datasource.db.cache.entity.VoucherEntity

class VoucherListFragment : FeatureFragment<List<VoucherEntity>>("Vouchers") {
    override fun part(card: CardDetail): List<VoucherEntity>? = repository.vouchers.value
}
