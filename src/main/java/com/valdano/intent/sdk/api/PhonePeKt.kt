package com.valdano.intent.sdk.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveTransactionRequest
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import java.util.UUID
import cynotro.SimpleTrackingSession
import cynotro.TrackingSession
import jmjou.ConfigSyncTask
import core.FlowRegistry
import core.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import oohtx.B2bPgV2RequestInternal
import org.json.JSONObject
import rmqfk.SdkConfigurator
import util.SdkApiName
import util.Logger

object PhonePeKt {

    @JvmField
    val logTag: String = PhonePeKt::class.java.simpleName

    /**
     * initializes the SDK
     * this API is mandatory for initializing SDK instance
     *
     * @param context (activity context)
     * @param merchantId unique identifier for merchant on PhonePe Checkout
     * @param appId is used to identify the merchant app on PhonePe Checkout; config and events are synced only when it is set
     * @param phonePeEnvironment environment the SDK runs against, [PhonePeEnvironment.RELEASE] by default
     * @param enableLogging to enable SDK logs
     * @return true if the SDK was initialized, false if a [PhonePeInitException] occurred
     */
    @MerchantAPI
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        merchantId: String,
        appId: String? = null,
        phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE,
        enableLogging: Boolean = false
    ): Boolean {
        try {
            // reset the logger
            Logger.loggingEnabled = enableLogging
            // A fresh output is installed on every init so a later init replaces the previous
            // logger state rather than adding to it.
            Logger.output = Logger.Output()
            Logger.d(
                SdkConfigurator.TAG,
                "initializing SDK with mid = $merchantId, env = $phonePeEnvironment"
            )

            // try to initialize the SDK with provided params
            val objectFactory = ObjectFactory(context)

            // set the current started factory also in flow registry
            FlowRegistry.setCurrent(objectFactory)

            // reset all the entries
            ObjectFactory.store.cache.clear()

            // register the new data factory under a fresh flow id
            FlowRegistry.register(objectFactory, "FLOW${UUID.randomUUID()}")

            SdkConfigurator.configure(objectFactory, merchantId, phonePeEnvironment, appId)
            // If configure did not store a flow id, the empty fallback is used only for this log
            // line.
            val flowId = objectFactory.get("flowId") as String? ?: ""
            Logger.d(SdkConfigurator.TAG, "SDK initialized, flow id = $flowId")

            SdkConfigurator.persist(objectFactory)

            // A null or empty appId skips the background sync entirely; init still returns true in
            // that case.
            if (!appId.isNullOrEmpty()) {
                // The sync runs on an unscoped IO coroutine, so init returns before it finishes
                // and its outcome never affects the returned value.
                CoroutineScope(Dispatchers.IO).launch {
                    ConfigSyncTask().invoke()
                }
            } else {
                Logger.d(SdkConfigurator.TAG, "not syncing config and events in init")
            }
            return true
        } catch (ex: PhonePeInitException) {
            Logger.e(SdkConfigurator.TAG, ex.message)
            return false
        }
    }

    /**
     * starts the checkout page on top of the activity
     * [B2bPgActivity] is launched over the activity and waits for the result of payment
     *
     * @throws [PhonePeInitException] if the SDK is not initialized properly
     * @param activity to launch the [B2bPgActivity] over it which waits for the result of payment
     * @param token unique token for the transaction acquired from merchant server
     * @param orderId unique ID for the transaction
     * @param requestCode request code provided by the merchant
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startCheckoutPage(
        activity: Activity,
        token: String,
        orderId: String,
        requestCode: Int
    ) {
        // The checkout page is the pay-page mode of the typed transaction flow, so it shares all
        // tracking and launch logic.
        val request = TransactionRequest(
            orderId = orderId,
            token = token,
            paymentMode = PayPagePaymentMode
        )
        startTransaction(activity, request, requestCode)
    }

    /**
     * starts the transaction on top of the activity
     * [B2bPgActivity] is launched over the activity and waits for the result of payment
     *
     * @throws [PhonePeInitException] if the SDK is not initialized properly
     * @param activity to launch the [B2bPgActivity] over it which waits for the result of payment
     * @param request transaction request for the transaction
     * @param requestCode request code provided by the merchant
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startTransaction(
        activity: Activity,
        request: TransactionRequest,
        requestCode: Int
    ) {

        Logger.d(logTag, "starting transaction with request = $request")
        // This depends on init having set a current factory; the KDoc states a
        // PhonePeInitException is thrown otherwise.
        val currentFactory = FlowRegistry.currentFactory()

        // save this token and use it while calling the primer API
        currentFactory.put("KEY_PRIMER_TOKEN", request.token)

        // track the api call
        val trackingSession = TrackingSession()

        trackingSession.trackApiCall(
            currentFactory,
            request.orderId,
            (request.paymentMode as? UpiIntentPaymentMode)?.targetApp,
            request.paymentMode.type.name,
            request.toString(),
            SdkApiName.PG_PAY_V2
        )

        Logger.d("B2bPgV2Impl", "preparing intent")
        val b2bPgV2RequestInternal = B2bPgV2RequestInternal(
            token = request.token,
            paymentMode = request.paymentMode.getJsonRepresentation().toString(),
            paymentModeType = request.paymentMode.type.name,
            headers = request.headers
        )
        val targetAppPackageName = (request.paymentMode as? UpiIntentPaymentMode)?.targetApp
        val extras = Bundle().apply {
            // The key names and the "V2" flow marker are what B2bPgActivity reads, so they must
            // match across both overloads.
            putParcelable("data_factory", currentFactory)
            putParcelable("request", b2bPgV2RequestInternal)
            putString("openIntentWithApp", targetAppPackageName)
            putString("KEY_B2B_PG_FLOW", "V2")
        }

        val b2bPgActivityIntent = Intent(activity, B2bPgActivity::class.java).apply {
            this.putExtras(extras)
            // CLEAR_TOP with SINGLE_TOP reuses an existing B2bPgActivity on top of the stack
            // instead of stacking a second payment screen.
            this.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        Logger.d(logTag, "starting activity with $requestCode request code")
        // The result returns to this activity's onActivityResult under the caller's requestCode.
        activity.startActivityForResult(b2bPgActivityIntent, requestCode)
    }

    /**
     * starts the transaction on top of the activity
     * [B2bPgActivity] is launched over the activity and waits for the result of payment
     * the request's targetAppPackageName opens the intent with a particular PSP
     *
     * @throws [PhonePeInitException] if the SDK is not initialized properly
     * @param activity to launch the [B2bPgActivity] over it which waits for the result of payment
     * @param request transaction request for the transaction
     * @param requestCode request code provided by the merchant
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startTransaction(
        activity: Activity,
        request: PrimitiveTransactionRequest,
        requestCode: Int
    ) {
        Logger.d(
            logTag,
            "starting transaction with order id = ${request.orderId} and targetAppPackageName = ${request.targetAppPackageName}"
        )
        val currentFactory = FlowRegistry.currentFactory()

        // save this token and use it while calling the primer API
        currentFactory.put("KEY_PRIMER_TOKEN", request.token)

        // track the api call
        val trackingSession = SimpleTrackingSession()
        // extract the paymentModeType from the requestJSON

        val paymentModeType = try {
            // The same parse runs again below for the intent payload; this copy only feeds
            // tracking, so a malformed requestJSON degrades to an empty type instead of aborting
            // the launch.
            JSONObject(request.requestJSON).optJSONObject("paymentMode").optString("type", "")
        } catch (ex: Exception) {
            Logger.e("B2bPgV2SimpleImpl", ex.message)
            ""
        }
        Logger.d("B2bPgV2SimpleImpl", "extracted paymentModeType = $paymentModeType")

        trackingSession.trackApiCall(
            currentFactory,
            request.orderId,
            request.targetAppPackageName,
            paymentModeType,
            request.toString(),
            SdkApiName.PG_PAY_V2_SIMPLE
        )

        Logger.d("B2bPgV2SimpleImpl", "preparing intent")
        val paymentMode = try {
            // optString on a nested object returns its JSON text, so the activity receives the
            // whole paymentMode object serialized as a string, matching the form built from
            // getJsonRepresentation in the typed overload.
            JSONObject(request.requestJSON).optString("paymentMode", "")
        } catch (ex: Exception) {
            Logger.e("B2bPgV2SimpleImpl", ex.message)
            ""
        }
        val intentPaymentModeType = try {
            // Unlike the paymentMode string read above, a missing "paymentMode" object makes
            // optJSONObject return null, so the chained optString throws and the catch yields an
            // empty type rather than a crash.
            JSONObject(request.requestJSON).optJSONObject("paymentMode").optString("type", "")
        } catch (ex: Exception) {
            Logger.e("B2bPgV2SimpleImpl", ex.message)
            ""
        }
        Logger.d("B2bPgV2SimpleImpl", "extracted paymentModeType = $intentPaymentModeType")
        val b2bPgV2RequestInternal = B2bPgV2RequestInternal(
            token = request.token,
            paymentMode = paymentMode,
            paymentModeType = intentPaymentModeType,
            headers = request.headers
        )

        val extras = Bundle().apply {
            putParcelable("data_factory", currentFactory)
            putParcelable("request", b2bPgV2RequestInternal)
            putString("openIntentWithApp", request.targetAppPackageName)
            putString("KEY_B2B_PG_FLOW", "V2")
        }


        val b2bPgActivityIntent = Intent(activity, B2bPgActivity::class.java).apply {
            this.putExtras(extras)
            this.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        Logger.d(logTag, "starting activity with $requestCode request code")
        activity.startActivityForResult(b2bPgActivityIntent, requestCode)

    }
}
