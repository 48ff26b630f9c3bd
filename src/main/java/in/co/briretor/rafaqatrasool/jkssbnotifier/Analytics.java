/*
 * Subclasses Application with an empty body, so it adds no behaviour of its own.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.app.Application;

public class Analytics extends Application {
}
