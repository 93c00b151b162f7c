package at.galriRel.universalModules.core.interfaces;

/**
 * Interface für den ProgressListener
 */
public interface IProgressListener {
    /**
     * @param percentage: Fortschritt
     * @description: Fortschrittsaenderung weitergeben.
     */
    public void progressChanged(int percentage);

    /**
     * @description: Weitergabe des Progressabschlusses.
     */
    public void progressCompleted();
}
