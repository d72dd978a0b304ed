package tool.dao;

import com.mongodb.DB;
import com.mongodb.DBAddress;
import com.mongodb.Mongo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;

import sand.actionhandler.system.ActionHandler;
import sand.depot.job.BaseJob;
import sand.mail.Email;
import sand.mail.MailServer;

/**
 * Singleton over one or two Tomcat JDBC data sources. It tracks handed-out connections together
 * with the stack trace that took them, and holds a static Mongo handle.
 */
public class DBPool {
	private static Logger logger = Logger.getLogger(DBPool.class);

	int maxopen = 0;

	public int getMaxopen() {
		return maxopen;
	}

	private static Logger poolLogger = Logger.getLogger("DBPOOL");

	private DataSource ds;

	public static Mongo _mg =null;
	public static DB _db =null;
	public static final String _DBNAME ="fst";
	/**
	 * Key is Connection.hashCode(); value is the time plus caller frames from curStackTrace.
	 */
	private static Map conlist;// record connections
	/**
	 * Copy of conlist taken when the active count reached a new maxopen.
	 */
	private static Map snapconlist = new ConcurrentHashMap();// snapshot of connections at peak usage
	static int threshold = 50;
	static int access_threshold = 50;
	static int retry_times = 1000;
	private static DBPool dp;
	private DataSource ds2;
	long lastsendtime;

	/**
	 * conlist is static and created once, then shared by every instance. A null data source leaves
	 * its field unset.
	 */
	private DBPool(DataSource ds) {
		if (conlist == null) {
			conlist = new ConcurrentHashMap();
		}

		if (ds != null) {
			this.ds = ds;
		}
	}

	private DBPool(DataSource ds, DataSource ds2) {
		if (conlist == null) {
			conlist = new ConcurrentHashMap();
		}
		if (ds != null) {
			this.ds = ds;
		}
		if (ds2 != null) {
			this.ds2 = ds2;
		}
	}

	private void setMySelfDBPool(String uri) {
		this.ds2 = setupDataSource(uri);
	}

	public DataSource setupDataSource(String connectURI) {
		DataSource ds = new DataSource();
		ds.setDriverClassName("oracle.jdbc.driver.OracleDriver");
		ds.setUsername("depot");
		ds.setPassword("CHANGE_ME");
		ds.setUrl(connectURI);
		return ds;
	}

	public static void printDataSourceStats(DataSource ds) throws SQLException {
		System.out.println("NumActive: " + ds.getNumActive());
		System.out.println("NumIdle: " + ds.getNumIdle());
	}

	public static void shutdownDataSource(DataSource ds) throws SQLException {
		ds.close();
	}

	/**
	 * @return the numActive
	 */
	public int getNumActive() {
		return ds.getNumActive();
	}

	/**
	 * @return the numIdle
	 */
	public int getNumIdle() {
		return ds.getNumIdle();
	}

	/**
	 * @return the numTestsPerEvictionRun
	 */
	public int getNumTestsPerEvictionRun() {
		return ds.getNumTestsPerEvictionRun();
	}

	/**
	 * Retrieve database pool
	 * 
	 * @return Database Pool;
	 */
	public static DBPool getInstance() {
		// No lazy creation: init must run first.
		if (dp == null) {
			throw new IllegalStateException("Pool not initialized");
		}
		return dp;
	}
	public static boolean isMongoReady(){
		if (_db!=null){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Any failure leaves both _db and _mg null, so isMongoReady returns false. The handle from
	 * getDB is replaced by the one from Mongo.connect.
	 */
	public static void initMongoDB(String ip){
		try {
			DBAddress mip = new DBAddress(ip);
			_mg = new Mongo(ip);
			_db = _mg.getDB(_DBNAME);
			_db = Mongo.connect(mip);
			logger.info("_db is "+_db+"   "+_mg.getVersion()+_mg.isLocked()  );
		} catch (Exception e) {
			logger.error("mongo exception",e);
			e.printStackTrace();
			_db = null;
			_mg = null;
		}
		
	}

	/**
	 * Initialize database pool with the given data source
	 * 
	 * @param ds
	 *            data source backing the pool
	 */
	public static void init(DataSource ds) {
		// Only the first call takes effect until release() clears dp.
		logger.info("Initializing DBPool....");
		if (dp == null) {
			dp = new DBPool(ds);
		}
	}

	public static void init(DataSource ds, DataSource ds2) {
		logger.info("Initializing DBPool....");
		if (dp == null) {
			dp = new DBPool(ds, ds2);
		}
	}

	/**
	 * Retrieve a new connection from the second data source
	 * 
	 * @return New Connection
	 * @throws SQLException
	 *             connection sql exception
	 */

	public Connection getMySelfConnection() throws SQLException {
		return this.ds2.getConnection();
	}

	/**
	 * Gives the current time followed by at most 20 frames; frame 0 is this method.
	 */
	public static String curStackTrace() {
		String stacktrace = Calendar.getInstance().getTime() + "";
		Throwable t = new Throwable();
		int depth = 20;
		if (t.getStackTrace().length < depth) {
			depth = t.getStackTrace().length;
		}
		for (int i = 0; i < depth; i++) {
			stacktrace += t.getStackTrace()[i].toString() + "\n";
		}
		return stacktrace;
	}

	/**
	 * Runs at most once per 10 s. It shares lastsendtime with sendEmergeMail, so either one can
	 * suppress the other.
	 */
	private void printConnections(int i) {
		if (System.currentTimeMillis() - lastsendtime < 10000) {
			return;
		}
		Map m = getConlist();
		int x = 0;
		for (Object key : m.keySet()) {
			x++;
			logger.info(x + " :  key=" + key + " value=" + m.get(key));

		}
		lastsendtime = System.currentTimeMillis();

	}

	/**
	 * Rate limited to once per 30 s.
	 */
	private void sendEmergeMail(int i) {
		if (System.currentTimeMillis() - lastsendtime < 30000) {
			return;
		}
		Email email = new Email();
		email.setToAddress("alerts@mail.example");

		email
				.setContent("when get connection from pool, the active connection number " + i + " is close to the pool max size  " + curStackTrace());

		email.setSubject("DBPool notify");
		MailServer.sendMailAsyn(email);
		lastsendtime = System.currentTimeMillis();
	}

	public Connection getConnectionAsync() {
		return getConnectionAsyncImpl(0);
	}

	/**
	 * i counts attempts, so with retry_times 1000 there are at most 1001. Each retry adds a stack
	 * frame. Once they are used up, or the thread is interrupted, null is returned.
	 */
	private Connection getConnectionAsyncImpl(int i) {
		i++;
		Connection con = null;
		try {
			Future<Connection> future = ds.getConnectionAsync();
			while (!future.isDone()) {
				System.out.println("Connection is not yet available. Do some background work");
				logger.info("Connection is not yet available. Do some background work");
				try {
					Thread.sleep(100);
				} catch (java.lang.InterruptedException x) {
					logger.error("error", x);
					// Keeps the interrupt, hands the pending connection back to the pool and stops
					// waiting; no retry follows.
					Thread.currentThread().interrupt();
					future.cancel(true);
					throw x;
				}
			}
			con = future.get(); // Get the connection
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("error", e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			logger.error("error", e);
		} catch (ExecutionException e) {
			e.printStackTrace();
			logger.error("error", e);
		}

		if (con == null && i <= retry_times && !Thread.currentThread().isInterrupted()) {
			logger.error("error when get connection ,  retrying  " + i);
			return getConnectionAsyncImpl(i);
		} else {
			return con;
		}
	}

	public Connection getConnection2() throws SQLException {
		return this.ds2.getConnection();
	}

	String log = "";

	/**
	 * A thread with a JDO session (request thread first, then job thread) reuses that session's
	 * connection and skips all tracking below.
	 */
	public Connection getConnection() throws SQLException {
		JDO s = (JDO) ActionHandler.getConnectionSession().get();
		if (s == null) {
			s = (JDO) BaseJob.session.get();
		}

		if (s != null) {
			return s.getCon();// return cache con

		} else {
			Connection con = getConnectionAsync();
			if (con == null) {
				throw new SQLException("no connection from the pool");
			}

			int active = getNumActive();
			logger.info("get con is " + con.hashCode());
			// Active counts accumulate until the text reaches 150 characters. It is then printed
			// and cleared, and the current count is dropped.
			if (log.length() < 150) {
				log += active + "  ";
			} else {
				System.out.println(log);
				log = "";
			}
			// Ratchets upward and is never lowered. Starting at 50, active 51 prints and raises it
			// to 60, so the next print needs 61.
			if (active > threshold) {
				printConnections(active);
				threshold += 10;
			}
			// Recomputed on every untracked call: on above 50, off otherwise.
			if (active > access_threshold) {
				ActionHandler.limit_access = true;
				System.out.println("limit_access  set to true .!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			} else {
				ActionHandler.limit_access = false;
			}
			if(ActionHandler.con_log){
				poolLogger.info(curStackTrace() + " get " + con);
			}
			
			// Connections with equal hash codes share one entry.
			conlist.put(con.hashCode(), curStackTrace());
			poolLogger.info("+1=" + conlist.size() + ",");
			logger.info("after get con  " + conlist.size() + "." + active);
			// Copied only on a new high, giving the tracked set at that moment.
			if (getNumActive() > maxopen) {
				maxopen = getNumActive();
				snapconlist.clear();
				for (Object o : conlist.keySet()) {
					snapconlist.put(o, conlist.get(o));
				}
			}
			return con;
		}

	}

	// kills the database sessions that hold locked objects
	public static void unlock(Connection con) throws SQLException {
		System.out.println("begin unlock ..............");

		// Each row is formatted as 'sid,serial#', ordered by logon time, and killed through the
		// given connection.
		List<BizObject> v = QueryFactory
				.executeQuerySQL(
						"select ''''||trim(t2.sid)||','||trim(t2.serial#)||'''' as sessionid from v$locked_object t1,v$session t2 where t1.session_id=t2.sid order by t2.logon_time",
						con);
		for (BizObject b : v) {
			String unlocksql = "alter system kill session " + b.getString("sessionid");
			QueryFactory.executeUpdateSQL(unlocksql, con);
		}
	}

	public Map getConlist() {
		return conlist;
	}

	public Map getSnapConlist() {
		return snapconlist;
	}

	public void setConlist(Map conlist) {
		DBPool.conlist = conlist;
	}

	/**
	 * Untracks and closes regardless of any thread session. Errors are logged, not thrown.
	 */
	public void forceReleaseConnection(Connection o) throws SQLException {
		try {
			if (o != null) {
				conlist.remove(o.hashCode());
				poolLogger.info("-1f= " + conlist.size() + ",");
				logger.info("force close con is " + o.hashCode());
				o.close();
				logger.info("after force close con  " + conlist.size() + "." + getNumActive());
				o = null;
			}

		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}

	}

	public void releaseConnection(Connection o) throws SQLException {
		try {

			if (o != null) {
				JDO s = (JDO) ActionHandler.getConnectionSession().get();
				if (s == null) {
					s = (JDO) BaseJob.session.get();
				}

				// The thread session's own connection stays open; it is closed through the
				// session, not here.
				if (s == null || (o != s.getCon())) {
					logger.info("close con is " + o.hashCode());
					conlist.remove(o.hashCode());
					if (!o.isClosed()) {
						o.close();
					}
					logger.info("after close con  " + conlist.size() + "." + getNumActive());
					poolLogger.info("-1= " + conlist.size() + ",");
					o = null;
				}
			}

		} catch (Exception e) {
			logger.error("error", e);

			// Closing again here can throw, and that exception propagates.
			if (o != null) {
				o.close();
			}
			o = null;
			e.printStackTrace();
		}

	}

	public static void release() {
		try {
			// ds closes before ds2. dp is cleared last so init can run again; if a close throws,
			// dp stays set.
			if (dp != null) {
				shutdownDataSource(dp.ds);
				dp.ds = null;

				if (dp.ds2 != null) {
					shutdownDataSource(dp.ds2);
				}

				dp = null;
			}
		} catch (Exception e) {
			poolLogger.error("error:", e);
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		int sum = 0;
		for (int i = 0; i <= 10000; i++) {
			sum += i;
		}
		System.out.println(sum);
	}

	public static int getOpensession() {
		// Counts tracked connections, not the pool's active count.
		return conlist.size();
	}

}
