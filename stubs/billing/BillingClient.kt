// Stand-in for the store's billing service: every purchase answers unpaid unless a test sets `paid`.
package billing

object BillingClient {
    /** Set only by tests; the app never sets it. */
    @Volatile
    var paid = false

    fun purchase(plan: String?): Boolean = paid
}
