package nl.garririo.backplanepublic.common.logging;

/**
 * Dummy implementation of the Progressable interface that ignores all 
 * progress reports.
 *
 */
public class DummyProgressable implements PercentualProgressable {

    /**
     * Doesn't do anything.
     */
    @Override
    public void setProgress(String label, int pct) {
    }
}
