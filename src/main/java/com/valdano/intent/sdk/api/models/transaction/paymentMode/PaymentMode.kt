package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject

enum class PaymentModeType {
    PAY_PAGE,
    UPI_INTENT
}

/** How the payment is made; its JSON form is {"type": ..., and the mode's own fields}. */
sealed class PaymentMode(val type: PaymentModeType) {
    open fun getJsonRepresentation(): JSONObject = JSONObject().put("type", type.name)
}

data object PayPagePaymentMode : PaymentMode(PaymentModeType.PAY_PAGE)

data class UpiIntentPaymentMode(val targetApp: String) : PaymentMode(PaymentModeType.UPI_INTENT) {
    /**
     * For example, UpiIntentPaymentMode("com.example.upi") gives
     * {"type":"UPI_INTENT","targetApp":"com.example.upi"}.
     */
    override fun getJsonRepresentation(): JSONObject = super.getJsonRepresentation().put("targetApp", targetApp)
}
