/*
 * Tag subtype that supplies a display label through getLabel.
 */
package app.lock.ui;

public interface LabelProvider extends Tag{
    String getLabel();
}
