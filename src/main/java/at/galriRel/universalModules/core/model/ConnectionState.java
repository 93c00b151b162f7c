package at.galriRel.universalModules.core.model;

/**
 * Enum über mögliche Zustände der Schnittstelle.
 */
public enum ConnectionState {
    Opened, Closed
}
