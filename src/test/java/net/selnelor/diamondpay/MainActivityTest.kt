/*
 * Robolectric tests that drive MainActivity against the in-memory billing stub, checking the shown
 * price and day count, refused and paid purchases, the back button and logging of owned products.
 * The tests expect the stub's posted callbacks to have run by the time open returns. The stub's
 * store is static and shared by every test, so resetStore puts it back after each one.
 */
package net.selnelor.diamondpay

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val default = "com.diamondpay.daily_one_month"
    private val other = "com.diamondpay.daily_one_week"

    @After
    fun resetStore() {
        // Every test after this one would otherwise see the purchase succeed or find products
        // still owned; only the added week price is removed, so the default month price stays.
        BillingProcessor.paid = false
        BillingProcessor.owned.clear()
        BillingProcessor.prices.remove(other)
    }

    private fun open(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Matches the exact message under the CheckPayment tag, so a change in wording fails the
     * check.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("CheckPayment").any { it.msg == message }

    @Test
    fun offersTheAskedProductWithItsPriceAndDays() {
        val screen = open()
        assertEquals("$0.99", screen.text(R.id.tvPrice))
        assertEquals("30", screen.text(R.id.tvCoins))

        BillingProcessor.prices[other] = "$0.29"
        val week = open(Intent().putExtra(MainActivity.ID_PURCHASE, other).putExtra(MainActivity.COUNT_DAY, 7))
        assertEquals("$0.29", week.text(R.id.tvPrice))
        assertEquals("7", week.text(R.id.tvCoins))

        // A product missing from the stub's prices gets an empty detail list, which the activity
        // reports with this toast.
        open(Intent().putExtra(MainActivity.ID_PURCHASE, "com.diamondpay.unlisted"))
        assertEquals("Failed to load SKU details", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unpaidPurchaseIsRefusedAndTheScreenStays() {
        val screen = open()
        // Opening the screen attempts the purchase, and with paid false the stub answers with
        // onBillingError and a null throwable.
        assertTrue(logged("onBillingError: null"))
        assertFalse(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)

        // Only create() is run, so the stub's posted onBillingInitialized has not fired when the
        // button is clicked.
        val early = Robolectric.buildActivity(MainActivity::class.java).create().get()
        early.findViewById<View>(R.id.btnConfirmToPay).performClick()
        assertEquals("Billing not initialized.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun paidPurchaseIsConsumedAndReturned() {
        BillingProcessor.paid = true
        val screen = open()
        assertEquals("Payment Success!", ShadowToast.getTextOfLatestToast())
        // The bought product was added to owned and then removed by the consume call, which is how
        // success is reached.
        assertTrue(BillingProcessor.owned.isEmpty())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(default, shadowOf(screen).resultIntent.getStringExtra(MainActivity.ID_PURCHASE))
        assertEquals(30, shadowOf(screen).resultIntent.getIntExtra(MainActivity.COUNT_DAY, 0))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backClosesTheScreen() {
        val screen = open()
        screen.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun restoredHistoryLogsOwnedProducts() {
        // Seeded before open, so the posted history-restored callback finds it in
        // listOwnedProducts.
        BillingProcessor.owned.add(default)
        open()
        assertTrue(logged("Owned Managed Product: $default"))
    }
}
