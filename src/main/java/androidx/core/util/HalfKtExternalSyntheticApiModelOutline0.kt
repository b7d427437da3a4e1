/*
 * Holds small static helpers that cast untyped values to platform listener and receiver types,
 * return a callback class object, and build text measurement parameters.
 */
package androidx.core.util

import android.graphics.ImageDecoder
import android.location.GnssMeasurementsEvent
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint

object HalfKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    public fun asHeaderDecodedListener(o: Any?): ImageDecoder.OnHeaderDecodedListener {
        // A null or wrong-typed argument makes this cast throw instead of returning null.
        return o as ImageDecoder.OnHeaderDecodedListener
    }

    @JvmStatic
    public fun asOutcomeReceiver(o: Any?): OutcomeReceiver<*, *> {
        return o as OutcomeReceiver<*, *>
    }

    @JvmStatic
    public fun callbackClass(): Class<*> {
        // Returns the class object itself, so no callback instance is created.
        return GnssMeasurementsEvent.Callback::class.java
    }

    @JvmStatic
    public fun createParamsBuilder(paint: TextPaint?): PrecomputedText.Params.Builder {
        // Each call creates a fresh builder from the given paint.
        return PrecomputedText.Params.Builder(paint)
    }
}
