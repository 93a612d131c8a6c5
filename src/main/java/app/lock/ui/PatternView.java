/*
 * Adds a stealth-mode switch to the shared PasswordView contract.
 */
package app.lock.ui;

/**
 * A pattern keypad. In stealth mode the drawn pattern is not shown.
 */
public interface PatternView extends PasswordView {
    void setInStealthMode(boolean inStealthMode);
}
