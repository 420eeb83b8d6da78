// Stand-in for the in-app billing library, as Google Play's billing service does not run here:
// one in-memory store for every BillingProcessor, answering later on the main looper, unpaid unless a test sets paid.
package com.anjlab.android.iab.v3

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingProcessor(context: Context, licenseKey: String?, merchantId: String?, private val handler: IBillingHandler) {
    private val main = Handler(Looper.getMainLooper())

    init {
        main.post { handler.onBillingInitialized() }
        main.post { handler.onPurchaseHistoryRestored() }
    }

    fun getPurchaseListingDetailsAsync(productId: String, listener: ISkuDetailsResponseListener) {
        val products = prices[productId]?.let { listOf(SkuDetails(it)) } ?: emptyList()
        main.post { listener.onSkuDetailsResponse(products) }
    }

    fun purchase(activity: Activity, productId: String) {
        val bought = paid && productId in prices
        if (bought) owned.add(productId)
        main.post {
            if (bought) handler.onProductPurchased(productId, PurchaseInfo()) else handler.onBillingError(BILLING_ERROR, null)
        }
    }

    fun consumePurchaseAsync(productId: String, listener: IPurchasesResponseListener) {
        val consumed = owned.remove(productId)
        main.post { if (consumed) listener.onPurchasesSuccess() else listener.onPurchasesError() }
    }

    fun listOwnedProducts(): List<String> = owned.toList()

    fun listOwnedSubscriptions(): List<String> = emptyList()

    /**
     * Does nothing here, whereas the library's release unbinds from the billing service.
     */
    fun release() {}

    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: PurchaseInfo?)
        fun onPurchaseHistoryRestored()
        fun onBillingError(errorCode: Int, error: Throwable?)
        fun onBillingInitialized()
    }

    interface IPurchasesResponseListener {
        fun onPurchasesSuccess()
        fun onPurchasesError()
    }

    interface ISkuDetailsResponseListener {
        fun onSkuDetailsResponse(products: List<SkuDetails>?)
        fun onSkuDetailsError(error: String)
    }

    companion object {
        private const val BILLING_ERROR = 6
        val prices = mutableMapOf("com.diamondpay.daily_one_month" to "$0.99")
        val owned = mutableSetOf<String>()
        var paid = false

        /**
         * Always true here whatever the device, unlike the library, which checks whether the
         * billing service is available.
         */
        fun isIabServiceAvailable(context: Context) = true
    }
}

class PurchaseInfo

class SkuDetails(val priceText: String)
