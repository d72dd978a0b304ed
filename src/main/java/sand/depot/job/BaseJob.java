package sand.depot.job;

public class BaseJob {
	/**
	 * The job thread's tool.dao.JDO.
	 */
	public static ThreadLocal session = new ThreadLocal();
}
