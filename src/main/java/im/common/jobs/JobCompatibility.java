package im.common.jobs;

/**
 * Decides whether a new job may run while another one is running.
 */
public interface JobCompatibility<T> {
	boolean isCompatible(T jobNew, T jobRunning);
}
