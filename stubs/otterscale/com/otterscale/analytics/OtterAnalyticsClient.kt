// Stand-in for the OtterScale analytics and billing SDK, which can't be had here. It has only the
// member the app calls and answers unpaid; only a test's own call sets paid access.
package com.otterscale.analytics

class OtterAnalyticsClient private constructor() {

    /** Set by tests alone; the app never sets it. */
    internal var paidAccess = false

    fun isPaidAccessAvailable() = paidAccess

    companion object {
        val instance = OtterAnalyticsClient()
    }
}
