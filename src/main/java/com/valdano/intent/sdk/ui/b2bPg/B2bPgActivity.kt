/*
 * Reads the flow's factory and request from the launching intent and posts them to the flow's
 * primer endpoint on an IO coroutine. It then either opens the returned URL for a result or
 * finishes cancelled, and passes the opened app's result back unchanged.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import core.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.Endpoints
import network.HeadersProvider
import network.NetworkClientFactory
import oohtx.B2bPgV2RequestInternal
import org.json.JSONObject

/** Asks the primer API where to pay, opens that URL, and hands the payment's result back. */
class B2bPgActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are required: a missing factory or request throws before any call is made.
        val objectFactory = intent.getParcelableExtra<ObjectFactory>("data_factory")!!
        val request = intent.getParcelableExtra<B2bPgV2RequestInternal>("request")!!
        val targetApp = intent.getStringExtra("openIntentWithApp")
        // The flow name is lowercased into the path, so "V2" gives /apis/sdk/v2/primer.
        val flow = intent.getStringExtra("KEY_B2B_PG_FLOW").orEmpty().lowercase()
        val url = "${Endpoints.Environment.current().baseUrl}/apis/sdk/$flow/primer"
        val body = JSONObject()
            .put("token", objectFactory.get("KEY_PRIMER_TOKEN"))
            .put("paymentModeType", request.paymentModeType)
            .put("paymentMode", request.paymentMode)
            .toString()
        // The shown HeadersProvider calls back at once, adding Content-Type and the merchant id to
        // a copy of the request's headers.
        HeadersProvider.addCommonHeaders(objectFactory, request.headers.orEmpty().toMutableMap()) { headers ->
            CoroutineScope(Dispatchers.IO).launch {
                val response = NetworkClientFactory.create(objectFactory).post(url, headers, body, true)
                // A failed post, even after its one retry, or a body without url gives an empty
                // string, which cancels the payment.
                val payUrl = if (response.success) JSONObject(response.body).optString("url") else ""
                // Starting an activity and finishing must happen on the main thread, so the
                // outcome is posted back from the coroutine.
                runOnUiThread {
                    if (payUrl.isEmpty()) finishWith(RESULT_CANCELED, null)
                    else startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)).setPackage(targetApp), PAY_REQUEST_CODE)
                }
            }
        }
    }

    /**
     * Results for any other request code are ignored, and the activity stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PAY_REQUEST_CODE) finishWith(resultCode, data)
    }

    private fun finishWith(resultCode: Int, data: Intent?) {
        setResult(resultCode, data)
        finish()
    }

    private companion object {
        const val PAY_REQUEST_CODE = 1001
    }
}
