/*
 * Adds a random-keyboard switch to the shared PasswordView contract.
 */
package app.lock.ui;

/**
 * A PIN keypad. A random keyboard puts the digits on the keys in a shuffled order.
 */
public interface PasswordKeypad extends PasswordView {
    void setRandomKeyboard(boolean enabled);
}
