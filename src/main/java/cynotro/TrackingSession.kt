/*
 * Declares two internal tracker classes, one for each transaction request model: the typed one and
 * the JSON-based primitive one.
 */
package cynotro

import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveTransactionRequest

internal class TrackingSession : ApiCallTracker<TransactionRequest>

internal class SimpleTrackingSession : ApiCallTracker<PrimitiveTransactionRequest>
