/*
 * Contract every keypad implements, so a lock screen can set its listener, feedback and clearing
 * without knowing the keypad type.
 */
package app.lock.ui;

/**
 * What every unlock keypad (pattern or PIN) offers the screen that hosts it.
 */
public interface PasswordView {
    /**
     * The listener gets each entry through onResult.
     */
    void setOnValidatePasswordListener(ResultCallback listener);

    /**
     * Turns touch feedback on or off for the keypad's input.
     */
    void setTactileFeedbackEnabled(boolean enabled);

    /**
     * Drops the current entry.
     */
    void clear();

    /**
     * Shows that the entry was wrong, then clears it.
     */
    void showWrongPasswordAnimation();
}
