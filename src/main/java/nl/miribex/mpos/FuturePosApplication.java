/*
 * Declares the two application services AppLevelModule and crash handling need.
 */
package nl.miribex.mpos;

import android.content.Context;

import org.acra.ErrorReporter;

public interface FuturePosApplication {
    Context getApplicationContext();
    ErrorReporter getErrorReporter();
}
