/*
 * A typed transaction request. The test expects its data-class toString as the event's
 * merchantRequest.
 */
package com.valdano.intent.sdk.api.models.transaction

import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode

data class TransactionRequest(
    val orderId: String,
    val token: String,
    val paymentMode: PaymentMode,
    val headers: Map<String, String>? = null
)
