package im.common.jobs;

/**
 * A unit of work run by the JobManager.
 */
public interface Job extends Runnable {
	CancelToken cancelToken();
	
	String id();
	
	/**
	 * Higher priority jobs are run first.
	 */
	int priority();
	
	@Override
	void run();
}
