package com.valdano.intent.sdk.api

/** Thrown when the SDK is given a bad configuration, or is used before init. */
class PhonePeInitException(message: String) : Exception(message)
