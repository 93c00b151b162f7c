package at.galriRel.universalModules.core.interfaces;

import at.galriRel.universalModules.core.model.ConnectionState;

/**
 * Interface für den StateListener
 */
public interface IStateListener {
    /**
     * @param connectionState: Statuswechsel der Verbindungssoftware.
     * @description: Statuswechsel an die jeweilige Listener-Applikation uebergeben.
     */
    void stateChanged(ConnectionState connectionState);
}
