package positioning.core.impl.engine;

/**
 * Marker interface for engine components.
 */
public interface Component {}
