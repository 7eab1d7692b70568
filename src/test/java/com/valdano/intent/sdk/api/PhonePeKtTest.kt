package com.valdano.intent.sdk.api

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import com.valdano.intent.sdk.api.models.PhonePeEnvironment.SANDBOX
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveTransactionRequest
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import core.FlowRegistry
import core.ObjectFactory
import events.EventApi
import network.Endpoints
import oohtx.B2bPgV2RequestInternal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import rmqfk.SdkConfigurator
import stubs.StandInBackend
import util.SdkUtils

@RunWith(RobolectricTestRunner::class)
class PhonePeKtTest {

    /**
     * Stays null for tests that need no backend; otherwise it is closed after the test.
     */
    private var backend: StandInBackend? = null
    /**
     * A bare Activity acts as the merchant, and its shadow records the intents the SDK starts.
     */
    private val merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val upiRequest = TransactionRequest("ORDER_1", "TOKEN_1", UpiIntentPaymentMode("com.example.upi"))

    @After
    fun stopBackend() {
        backend?.close()
    }

    /**
     * Sets the base-URL property so both environments resolve to this backend's random local port.
     */
    private fun startBackend(v4: Boolean) = StandInBackend(v4).also {
        backend = it
        System.setProperty(Endpoints.BASE_URL_PROPERTY, it.baseUrl)
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each round so posted UI work, such as the
     * payment activity's runOnUiThread, can run.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Waits until the config sync stores a version, which the event tests need before anything is
     * posted.
     */
    private fun initWithSync(v4: Boolean) = startBackend(v4).also {
        assertTrue(PhonePeKt.init(merchant, "MID_1", "APP_1", SANDBOX, true))
        waitUntil { FlowRegistry.getEventApiVersion() != null }
    }

    /**
     * True if SdkConfigurator's tag logged exactly this message, which requires logging to be
     * enabled at init.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag(SdkConfigurator.TAG).any { it.msg == message }

    @Test
    fun initStoresTheConfigurationAndSyncsOnlyWithAnAppId() {
        initWithSync(v4 = true)
        // Init generates the flow id, so only its FLOW prefix is checked.
        assertTrue((FlowRegistry.currentFactory().get("flowId") as String).startsWith("FLOW"))
        assertEquals("MID_1", ObjectFactory.getValue("merchantId"))
        assertEquals(true, ObjectFactory.getValue(EventApi.CONFIG_KEY_IS_UAT))

        // Re-init without an app id or environment: the UAT flag becomes false, the earlier sync's
        // version is gone, and the skipped sync is logged.
        assertTrue(PhonePeKt.init(merchant, "MID_2", enableLogging = true))
        assertEquals(false, ObjectFactory.getValue(EventApi.CONFIG_KEY_IS_UAT))
        assertNull(FlowRegistry.getEventApiVersion())
        assertTrue(logged("not syncing config and events in init"))
    }

    @Test
    fun initFailsForABlankMerchantId() {
        // A whitespace-only id counts as blank, so init returns false instead of throwing, and
        // logs the reason.
        assertFalse(PhonePeKt.init(merchant, " ", enableLogging = true))
        assertTrue(logged("merchant id must not be blank"))
    }

    @Test
    fun startCallsBeforeInitThrow() {
        // Clears FlowRegistry's private current factory by reflection, so the start call runs as
        // if init never had.
        FlowRegistry::class.java.getDeclaredField("current").apply { isAccessible = true }.set(FlowRegistry, null)
        assertThrows(PhonePeInitException::class.java) { PhonePeKt.startCheckoutPage(merchant, "TOKEN_1", "ORDER_1", 7) }
    }

    /**
     * Takes the merchant's next started activity and checks that it is the payment activity with
     * request code 7.
     */
    private fun startedPayment(): Intent {
        val started = shadowOf(merchant).nextStartedActivityForResult
        assertEquals(B2bPgActivity::class.java.name, started.intent.component?.className)
        assertEquals(7, started.requestCode)
        return started.intent
    }

    private fun paymentModeType(intent: Intent) = intent.getParcelableExtra<B2bPgV2RequestInternal>("request")!!.paymentModeType

    /**
     * Starts the backend, inits in SANDBOX and starts the transaction. It then creates the payment
     * activity from the captured intent, which fires the primer post.
     */
    private fun openPayment(request: TransactionRequest): B2bPgActivity {
        startBackend(v4 = true)
        PhonePeKt.init(merchant, "MID_1", phonePeEnvironment = SANDBOX)
        PhonePeKt.startTransaction(merchant, request, 7)
        return Robolectric.buildActivity(B2bPgActivity::class.java, startedPayment()).setup().get()
    }

    @Test
    fun checkoutPageStartsThePaymentActivityWithAPayPageRequest() {
        PhonePeKt.init(merchant, "MID_1")
        PhonePeKt.startCheckoutPage(merchant, "TOKEN_1", "ORDER_1", 7)
        val intent = startedPayment()
        assertEquals("PAY_PAGE", paymentModeType(intent))
        assertEquals("V2", intent.getStringExtra("KEY_B2B_PG_FLOW"))
    }

    @Test
    fun upiTransactionOpensTheTargetAppAndHandsItsResultBack() {
        val activity = openPayment(upiRequest)
        val payment = shadowOf(activity)
        waitUntil { payment.peekNextStartedActivityForResult() != null }
        val upi = payment.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, upi.action)
        assertEquals("com.example.upi", upi.`package`)
        assertEquals("upi://pay?tr=TOKEN_1", upi.dataString)

        val answer = Intent().putExtra("response", "Status=SUCCESS")
        // Returning the UPI app's result must finish the payment activity with the same code and
        // intent.
        payment.receiveResult(upi, Activity.RESULT_OK, answer)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, payment.resultCode)
        assertEquals(answer, payment.resultIntent)
    }

    @Test
    fun refusedPrimerCallCancelsThePayment() {
        val activity = openPayment(upiRequest.copy(token = ""))
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun primitiveTransactionWithMalformedJsonStillStartsThePaymentActivity() {
        PhonePeKt.init(merchant, "MID_1")
        // Malformed requestJSON still launches the activity: the mode type arrives empty, and the
        // target package travels as openIntentWithApp.
        PhonePeKt.startTransaction(merchant, PrimitiveTransactionRequest("ORDER_1", "TOKEN_1", "{not json", "com.example.upi"), 7)
        val intent = startedPayment()
        assertEquals("", paymentModeType(intent))
        assertEquals("com.example.upi", intent.getStringExtra("openIntentWithApp"))
    }

    /**
     * Starts a typed transaction and waits for the event post. It then checks the event's fields
     * and the sdkContext built from the shared configuration.
     */
    private fun postedEvent(backend: StandInBackend): StandInBackend.EventPost {
        PhonePeKt.startTransaction(merchant, upiRequest, 7)
        waitUntil { backend.events.isNotEmpty() }
        // single() fails if more than one event arrived.
        val post = backend.events.single()
        val body = JSONObject(post.body)
        val event = body.getJSONArray("events").getJSONObject(0)
        val context = body.getJSONObject("sdkContext")
        mapOf(
            "eventName" to "SDK_API_CALLED", "sdkApiName" to "PG_PAY_V2", "merchantRequest" to upiRequest.toString(),
            "packageName" to "com.example.upi", "paymentModeType" to "UPI_INTENT"
        ).forEach { (key, value) -> assertEquals(value, event.getString(key)) }
        mapOf(
            "merchantId" to "MID_1", "appId" to "APP_1", "merchantOrderId" to "ORDER_1",
            "flowId" to FlowRegistry.currentFactory().get("flowId")
        ).forEach { (key, value) -> assertEquals(value, context.getString(key)) }
        return post
    }

    @Test
    fun v4PostsThePlainEventsWithTheAuthToken() {
        val post = postedEvent(initWithSync(v4 = true))
        assertEquals("/apis/sdk/v4/event", post.path)
        assertEquals("auth-APP_1", post.headers.getFirst("Authorization"))
    }

    @Test
    fun v3PostsTheEncodedEventsWithTheirChecksum() {
        val post = postedEvent(initWithSync(v4 = false))
        assertEquals("/apis/sdk/v3/event", post.path)
        assertEquals("APP_1", post.headers.getFirst("X-APP-ID"))
        val payload = Base64.encodeToString(post.body.toByteArray(), Base64.NO_WRAP)
        // The expected checksum is the hex SHA-256 of that payload followed by the path, as
        // SdkUtils computes it.
        val checksum = SdkUtils.calculateChecksum(FlowRegistry.currentFactory(), "/apis/sdk/v3/event", payload)
        assertEquals(checksum, post.headers.getFirst("X-SDK-CHECKSUM"))
    }

    @Test
    fun withoutAnEventApiVersionNothingIsPosted() {
        // Init without an app id skips the sync, so no version exists and the transaction must
        // post nothing.
        val backend = startBackend(v4 = true)
        PhonePeKt.init(merchant, "MID_1")
        PhonePeKt.startTransaction(merchant, upiRequest, 7)
        // A fixed wait, since there is no event to poll for.
        Thread.sleep(500)
        assertTrue(backend.events.isEmpty())
    }
}
