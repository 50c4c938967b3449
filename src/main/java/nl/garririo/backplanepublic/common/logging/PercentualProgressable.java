package nl.garririo.backplanepublic.common.logging;

/**
 * It's best to think of this interface as percentual and not incremental: it 
 * is up to the user to correctly indicate what percentage of completion a 
 * described task has reached.
 *
 */
public interface PercentualProgressable {
    
    /**
     * @param message a message describing the transactions this 
     * Progressable represents
     * @param pct the percentage of completion in [0,100]
     */
    void setProgress(String message, int pct);
}
