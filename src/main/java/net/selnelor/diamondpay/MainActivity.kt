/*
 * Sells one consumable in-app product through the anjlab BillingProcessor and returns the product
 * id and a day count to the screen that opened it. The product id and day count come from the
 * launching intent's extras, with defaults. Control runs through billing callbacks: initialization
 * loads the product's price, which shows the price and day count and starts the purchase at once.
 * A successful purchase triggers an asynchronous consume, and when purchase details are present
 * the activity sets RESULT_OK with both values and finishes. The confirm button can restart the
 * purchase only after initialization has set the ready flag.
 */
package net.selnelor.diamondpay

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseInfo
import com.anjlab.android.iab.v3.SkuDetails

class MainActivity : FragmentActivity() {
    private var bp: BillingProcessor? = null
    /**
     * Becomes true only in onBillingInitialized and never resets, so the confirm button stays
     * disabled until billing is up.
     */
    private var readyToPurchase = false
    private var licenseKey: String = ""
    /**
     * Read once, on first use, from the launching intent; for example, an intent without extras,
     * or with extras lacking ID_PURCHASE, yields PRODUCT_CONSUMABLE_ONE_MONTH.
     */
    private val idPurchase : String by lazy {
        if (this@MainActivity.intent != null && this@MainActivity.intent.extras != null) {
            val bundle = this@MainActivity.intent.extras
            bundle?.getString(ID_PURCHASE, PRODUCT_CONSUMABLE_ONE_MONTH) ?: PRODUCT_CONSUMABLE_ONE_MONTH
        } else {
            PRODUCT_CONSUMABLE_ONE_MONTH
        }
    }
    /**
     * Like idPurchase, this is read once from the intent; extras without a COUNT_DAY key give
     * getInt's default, COUNT_DEFAULT (30).
     */
    private val countDay : Int by lazy {
        if (this@MainActivity.intent != null && this@MainActivity.intent.extras != null) {
            val bundle = this@MainActivity.intent.extras
            bundle?.getInt(COUNT_DAY, COUNT_DEFAULT) ?: COUNT_DEFAULT
        } else {
            COUNT_DEFAULT
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setEventOnClick()
        // 1. Lấy Publist Key Trong Google PlayConsole => Page Services Apis
        licenseKey = getString(R.string.license_key)
        // This check only warns the user; the BillingProcessor is still created below.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16")
        }
        // 2. Khởi tạo BillingProcessor với License Key
        bp = BillingProcessor(
            this,
            licenseKey,
            MERCHANT_ID,
            object : BillingProcessor.IBillingHandler {
                // The consume request for the same id is sent before the result is set, and its
                // outcome is only logged, so the result does not wait for the consume to finish.
                override fun onProductPurchased(productId: String, details: PurchaseInfo?) {
                    Log.d(LOG_TAG, "Thanh toán thành công " + productId)
                    showToast("Payment Success!")
                    // 6. Khi thanh toán thành công => Gọi Consume trên ID Consume Product ảo
                    bp?.consumePurchaseAsync(
                        idPurchase,
                        object : BillingProcessor.IPurchasesResponseListener {
                            override fun onPurchasesSuccess() {
                                Log.d(LOG_TAG, "Successfully consumed")
                            }

                            override fun onPurchasesError() {
                                Log.d(LOG_TAG, "Error consumed")
                            }
                        })
                    // With null details, no result is set and the activity stays open.
                    if (details != null) {
                        // 7. Trả kết quả (ID Product và số ngày) về màn hình gọi
                        setResult(RESULT_OK, Intent().putExtras(bundleOf(ID_PURCHASE to idPurchase, COUNT_DAY to countDay)))
                        finish()
                    }
                }

                // Owned products and subscriptions are logged only; no state changes.
                override fun onPurchaseHistoryRestored() {
                    for (sku in bp!!.listOwnedProducts()) {
                        Log.d(LOG_TAG, "Owned Managed Product: $sku")
                    }
                    for (sku in bp!!.listOwnedSubscriptions()) {
                        Log.d(LOG_TAG, "Owned Subscription: $sku")
                    }
                }

                override fun onBillingError(errorCode: Int, error: Throwable?) {
                    Log.e(LOG_TAG, "onBillingError: ${error?.let { it.printStackTrace() }}")
                }

                override fun onBillingInitialized() {
                    // The flag is set before the price lookup answers, so the button can start a
                    // purchase even if loading the listing details fails.
                    readyToPurchase = true
                    // 3. Khi Init Billing xong => Lấy Thông tin Price Product trên GG Play
                    bp?.getPurchaseListingDetailsAsync(
                        idPurchase,
                        object : BillingProcessor.ISkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(products: List<SkuDetails>?) {
                                if (products.isNullOrEmpty()) {
                                    showToast("Failed to load SKU details")
                                } else {
                                    // Only the first returned listing is shown, since the lookup
                                    // asks for the single id idPurchase.
                                    findViewById<TextView>(R.id.tvPrice).text = products[0].priceText
                                    findViewById<TextView>(R.id.tvCoins).text = countDay.toString()
                                    // 4. Tạo Giao Dich Thanh Toan khi Init sdk xong
                                    payMultiProduct(idPurchase)
                                }
                            }

                            override fun onSkuDetailsError(error: String) {
                                showToast(error)
                            }
                        })
                }
            })
    }

    override fun onDestroy() {
        // Releases the billing connection before the activity is torn down.
        if (bp != null) bp!!.release()
        super.onDestroy()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun setEventOnClick() {
        findViewById<TextView>(R.id.btnConfirmToPay).setOnClickListener {
            if (readyToPurchase) {
                payMultiProduct(idPurchase)
            } else {
                showToast("Billing not initialized.")
            }
        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * This requires bp to be non-null, which holds only after onCreate has built the
     * BillingProcessor.
     */
    fun payMultiProduct(idProductConsumable: String) {
        // 5. Bắt Đầu Giao Dich Intent Thanh Toán
        bp!!.purchase(this, idProductConsumable)
    }

    companion object {
        const val ID_PURCHASE = "ID_PURCHASE"
        const val COUNT_DAY = "COUNT_DAY"
        private const val LOG_TAG = "CheckPayment"
        private const val PRODUCT_CONSUMABLE_ONE_MONTH = "com.diamondpay.daily_one_month"
        private const val COUNT_DEFAULT = 30
        /**
         * Passed as the merchant id argument to the BillingProcessor constructor.
         */
        private val MERCHANT_ID : String? = null
    }
}
