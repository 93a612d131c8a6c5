/*
 * Empty shown and hidden ad callbacks, for subclasses to override selectively.
 */
package app.lock.ui;

public abstract class AbstractAdHooks {
    public void onAdShown() {

    }

    public void onAdHidden() {

    }
}
