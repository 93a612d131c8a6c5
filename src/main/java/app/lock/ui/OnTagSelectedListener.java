/*
 * Callback interface with a single method that receives a Tag.
 */
package app.lock.ui;

/**
 * Told when a page hands back its result as a Tag (the first-run pattern page does).
 */
public interface OnTagSelectedListener {
    void onTagSelected(Tag tag);
}
