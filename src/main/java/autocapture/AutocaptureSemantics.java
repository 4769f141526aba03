/*
 * Holds one shared Compose semantics property key, exposed both as a public static field and
 * through a static getter.
 */
package autocapture;

import androidx.compose.ui.semantics.SemanticsPropertyKey;

public abstract class AutocaptureSemantics {
    public static final SemanticsPropertyKey noCaptureKey = new SemanticsPropertyKey("PostHogAutocaptureNoCapture", null, 2, null);

    public static final SemanticsPropertyKey getNoCaptureKey() {
        return noCaptureKey;
    }
}
