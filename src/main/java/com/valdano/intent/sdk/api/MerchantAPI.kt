/*
 * Declares MerchantAPI, a marker annotation with no parameters or targets set.
 */
package com.valdano.intent.sdk.api

annotation class MerchantAPI
