package com.valdano.intent.sdk.api.models.transaction.primitive

/** A transaction request whose payment mode is given as JSON: {"paymentMode": {"type": ...}}. */
data class TransactionRequest(
    val orderId: String,
    val token: String,
    val requestJSON: String,
    val targetAppPackageName: String? = null,
    val headers: Map<String, String>? = null
)
