// Example: a merchant app that pays with a UPI app through the SDK, run under Robolectric against the
// stand-in backend (stubs/). Not a test: it asserts nothing, and the README gives its command.
package example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import core.FlowRegistry
import network.Endpoints
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInBackend

class MerchantActivity : Activity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println("merchant's result: requestCode=$requestCode resultCode=$resultCode ${data?.extras}")
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleMerchantApp {

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each time, so it waits
     * about 10 s at most. It returns without complaint if the condition never holds.
     */
    private fun await(done: () -> Boolean) {
        repeat(500) { if (!done()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(20) } }
    }

    @Test
    fun run() = StandInBackend(v4 = true).use { backend ->
        System.setProperty(Endpoints.BASE_URL_PROPERTY, backend.baseUrl)
        val merchant = buildActivity(MerchantActivity::class.java).setup().get()
        PhonePeKt.init(merchant, "MERCHANT_1", "APP_1", PhonePeEnvironment.SANDBOX, true)
        // The tests show that no event is posted until the config sync has set an event API
        // version, so this waits for it before paying.
        await { FlowRegistry.getEventApiVersion() != null }
        PhonePeKt.startTransaction(merchant, TransactionRequest("ORDER_1", "TOKEN_1", UpiIntentPaymentMode("com.example.upi")), 7)

        // Robolectric records the activity the SDK starts instead of launching it, so the payment
        // activity is built by hand from the same intent.
        val paymentIntent = shadowOf(merchant).nextStartedActivityForResult.intent
        val payment = shadowOf(buildActivity(B2bPgActivity::class.java, paymentIntent).setup().get())
        await { payment.peekNextStartedActivityForResult() != null }
        val upiIntent = payment.nextStartedActivityForResult.intent
        // the UPI app answers, and the payment activity's result goes back to the merchant
        payment.receiveResult(upiIntent, Activity.RESULT_OK, Intent().putExtra("response", "Status=SUCCESS"))
        // Robolectric does not pass results between activities, so the payment's result is handed
        // to the merchant here.
        shadowOf(merchant).receiveResult(paymentIntent, payment.resultCode, payment.resultIntent)

        await { backend.events.isNotEmpty() }
        backend.events.forEach { println("stand-in received at ${it.path}: ${it.body}") }
    }
}
