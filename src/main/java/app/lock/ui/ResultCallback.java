/*
 * Callback that receives one result message as a string through onResult.
 */
package app.lock.ui;

public interface ResultCallback {
    void onResult(String message);
}
