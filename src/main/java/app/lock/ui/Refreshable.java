/*
 * Single-method callback for anything that can reload its state on request.
 */
package app.lock.ui;

public interface Refreshable {
    void refresh();
}
