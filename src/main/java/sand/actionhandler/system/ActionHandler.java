package sand.actionhandler.system;

/**
 * Request-thread state that DBPool reads and sets.
 */
public class ActionHandler {
	private static ThreadLocal connectionSession = new ThreadLocal();
	public static boolean limit_access = false;
	public static boolean con_log = false;

	/**
	 * The ThreadLocal holding the request thread's tool.dao.JDO.
	 */
	public static ThreadLocal getConnectionSession() {
		return connectionSession;
	}
}
