/*
 * Names of SDK calls; the test expects PG_PAY_V2 for a typed transaction.
 */
package util

enum class SdkApiName {
    PG_PAY_V2,
    PG_PAY_V2_SIMPLE
}
