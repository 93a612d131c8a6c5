package app.lock.ui;

/**
 * Marker interface with no members; implementers are recognised by type alone.
 */
public interface Tag {
}
