package nl.garririo.backplanepublic.common.ges;

/**
 * An executor pool a container exposes for CPU-bound work.
 */
public interface GroupExecutorService {
}
