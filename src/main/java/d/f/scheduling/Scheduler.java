package d.f.scheduling;

/**
 * Common interface of the request schedulers.
 */
public interface Scheduler {
	/**
	 * Closes this {@link Scheduler} and releases its resources.
	 */	
	void close();
}
