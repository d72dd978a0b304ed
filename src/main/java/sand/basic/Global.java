package sand.basic;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import sand.security.MyEclipseGen;

import tool.cache.SandCacheFlue;
import tool.crypto.Crypto;
import tool.dao.BizObject;
import tool.dao.InitialConn;
import tool.dao.QueryFactory;

/**
 * Process-wide static state: registration details, module switches, memcached pools, online and
 * session maps, and per-IP request counters.
 */
public class Global {
	static Logger logger = Logger.getLogger(Global.class);
	public static boolean enableModuleAuth = false;
	public static long startmili = 0L;
	public static long clicks = 0L;
	public static int registed = 0;
	public static String regname = "";
	public static int maxonline = 5;
	public static Date regdate = null;
	private static Map attackMap = new ConcurrentHashMap();
	public static int atk_max = 50;
	public static int interval_max = 30;
	public static int wechat_timeout = 5;// wechat timeout
	public static int app_timeout = 20;
	public static int wz_timeout = 50;
	public static MemCachedClient mcc = null;
	public static String sso_url = "";
	public static String sso_key = "";
	public static String[] servers = { "172.16.250.2:11211" };
	public static String[] sessionservers = { "172.16.250.2:11311" };
	public static String[] modules = { "basic", "product", "workflow", "meeting", "taskta", "project", "require", "test", "system", "kbm" };
	static SockIOPool pool;
	static SockIOPool sessionpool;
	Integer[] weights = { 3, 2 };
	public static Map SSoCenter = new ConcurrentHashMap();
	public static Map<String, String> blackList = new ConcurrentHashMap();
	public static Map onlineMap = new ConcurrentHashMap();
	public static Map sessionMap = new ConcurrentHashMap();
	public static Map moduleMap = new ConcurrentHashMap();

	/**
	 * Gating applies only once enableModuleAuth is on; until then every module reports active.
	 * When it is on, a module is active only if its moduleMap value is exactly "1", so an absent
	 * key counts as inactive.
	 */
	public static boolean isModuleActive(String moduleid) {
		if (enableModuleAuth) {
			if (moduleMap.containsKey(moduleid) && moduleMap.get(moduleid).equals("1")) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Has two paths. Stored properties are reloaded when "registed" is "1". Otherwise the "des"
	 * property is decrypted, checked, applied and written back.
	 */
	public static void reg() {
		logger.info("开始注册");
		String regged = GlobalConfig.readProperty("registed");
		if (regged != null && regged.equals("1")) {
			maxonline = Integer.parseInt(GlobalConfig.readProperty("maxonline"));
			long regdatelong = Long.parseLong(GlobalConfig.readProperty("regdate"));
			regdate = new Date(regdatelong);
			registed = Integer.parseInt(GlobalConfig.readProperty("registed"));
			regname = GlobalConfig.readProperty("regname");
			sso_url = GlobalConfig.readProperty("sso_url");
			sso_key = GlobalConfig.readProperty("sso_key");
			// The i-th character maps to modules[i]. For example, "1101..." makes basic and
			// product "1" and workflow "0". The string needs at least one character per module
			// (10), or the index throws.
			char[] moduleVs = GlobalConfig.readProperty("modules").toCharArray();
			int i = 0;
			for (String m : modules) {
				logger.info(m + "  " + moduleVs[i] + "");
				moduleMap.put(m, moduleVs[i] + "");
				i++;
			}
			logger.info("已经注册 ，返回");
			// Set only on this path. The decrypt path below leaves enableModuleAuth unchanged.
			enableModuleAuth = true;
			return;
		}
		String des = GlobalConfig.readProperty("des");// 读取注册信息
		if (des == null || des.equals("")) {
			//if not reg , always set basic active 
		} else {
			logger.info("注册信息  " + des.trim());
			Crypto c = new Crypto();
			String reginfo = c.deDes(des.trim());
			logger.info("注册解密信息  " + reginfo);
			// Expected as five comma-separated fields: maxonline, module flags, time in ms, name,
			// code. Any other count returns before anything more is applied.
			String[] params = reginfo.trim().split("\\,");
			logger.info("params ,  length is " + params.length);
			for (String s : params) {
				logger.info(s);
			}
			if (params.length != 5) {
				return;
			}
			registed = 1;
			maxonline = Integer.parseInt(params[0]);
			long regdatelong = Long.parseLong(params[2]);
			regdate = new Date(regdatelong);
			regname = params[3];
			String regcode = params[4];
			String regcode2 = MyEclipseGen.getSerial(regname, "4");
			logger.info("checking regcode");
			// Only the first 18 characters of the code and of the serial from regname are
			// compared, so a code shorter than 18 throws. On mismatch, date and name are cleared
			// and nothing is written.
			if (!regcode.substring(0, 18).equals(regcode2.substring(0, 18))) {
				regdate = null;
				regname = "";
				return;
			}
			int maxonline = Integer.parseInt(params[0]);
			char[] moduleVs = params[1].toCharArray();
			int i = 0;
			for (String m : modules) {
				logger.info(m + "  " + moduleVs[i] + "");
				moduleMap.put(m, moduleVs[i] + "");
				i++;
			}

			// These writes are what let the next reg() take the reload path, which is keyed on
			// registed "1".
			GlobalConfig.writeProperty("regname", regname);
			GlobalConfig.writeProperty("regdate", regdatelong + "");
			GlobalConfig.writeProperty("registed", registed + "");
			GlobalConfig.writeProperty("maxonline", maxonline + "");
			GlobalConfig.writeProperty("modules", params[1]);
		}
		// basic is forced to "1" unless an earlier return skipped this.
		if ((!moduleMap.containsKey("basic")) || (!moduleMap.get("basic").toString().equals("1"))) {
			moduleMap.put("basic", "1");
		}
	}

	public static void resetServer(String s) {
		String[] ss = { s };
		resetServers(ss);
	}

	/**
	 * servers is replaced before the restart. shutdown acts only on an initialized pool, so a
	 * first call also works.
	 */
	public static void resetServers(String[] s) {
		servers = s;
		shutdown();
		init(s);
	}

	public static void shutdown() {
		if (pool != null && pool.isInitialized()) {
			try {
				pool.shutDown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void shutdownSession() {
		if (sessionpool != null && sessionpool.isInitialized()) {
			try {
				sessionpool.shutDown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void initSession() {
		initSession(sessionservers);
	}

	public static void initSession(String[] s) {

		// The named instance keeps "session" separate from "erp". Max idle is 1000*60*60*6 =
		// 21,600,000 ms (6 hours). Read and connect timeouts are 100 ms.
		sessionpool = SockIOPool.getInstance("session");
		sessionpool.setServers(s);

		sessionpool.setInitConn(5);
		sessionpool.setMinConn(5);
		sessionpool.setMaxConn(250);
		sessionpool.setMaxIdle(1000 * 60 * 60 * 6);
		sessionpool.setMaintSleep(30);
		sessionpool.setNagle(false);
		sessionpool.setSocketTO(100);
		sessionpool.setSocketConnectTO(100);
		sessionpool.initialize();

	}

	public static void init(String[] s) {// can resetServer

		pool = SockIOPool.getInstance("erp");
		pool.setServers(s);
		pool.setInitConn(5);
		pool.setMinConn(5);
		pool.setMaxConn(250);
		pool.setMaxIdle(1000 * 60 * 60 * 6);
		pool.setMaintSleep(30);
		pool.setNagle(false);
		pool.setSocketTO(100);
		pool.setSocketConnectTO(100);
		pool.initialize();

	}

	public static List<BizObject> testCache() throws SQLException {
		BizObject a = new BizObject("employee");
		QueryFactory qf = a.getQF();
		List<BizObject> v = QueryFactory.executeQuerySQL("select * from basic.employee");

		v = qf.query();
		a.setID("ANNE7852935");
		a.set("annexname", "ok");

		return v;
	}

	public static boolean isUserOnline(String userid) {
		if (onlineMap != null) {
			return onlineMap.containsKey(userid);
		}
		return false;
	}

	/**
	 * Attributes are removed before invalidate. An already-invalidated session throws
	 * IllegalStateException, which is caught so the map cleanup below still runs.
	 */
	public static void exit(String userid, String token) {
		logger.info("session map is " + sessionMap);
		HttpSession session = (HttpSession) sessionMap.get(userid);
		logger.info("session is " + session);
		if (session != null) {
			try {
				session.removeAttribute("user");
				session.removeAttribute("employee");
				session.removeAttribute("module");
				session.removeAttribute("curuser");
				session.removeAttribute("userInfo");
				session.invalidate();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}
		sessionMap.remove(userid);
		SSoCenter.remove(token);
		onlineMap.remove(userid);
	}

	/**
	 * Per-IP counter stored as "count,lastMillis", starting at "1,now". A hit within interval_max
	 * seconds (30 -> 30,000 ms) of the previous hit increments the count; a slower hit keeps the
	 * count and refreshes the time. When a fast hit finds the count above atk_max (50), the IP is
	 * blacklisted and its counter dropped.
	 */
	public static synchronized void defAttack(String ip) {
		if (attackMap.get(ip) == null) {
			attackMap.put(ip, "1," + System.currentTimeMillis());
		} else {
			String s = attackMap.get(ip).toString();
			String[] ss = s.split(",");
			int n = 0;
			// A stored value that does not split into exactly two parts is left unchanged.
			if (ss.length == 2) {
				n = Integer.parseInt(ss[0]);
				long time = Long.parseLong(ss[1]);
				long interval = System.currentTimeMillis() - time;

				logger.info("find attack  " + n + "  from " + ip + "   interval  " + interval);
				if (interval < 1000 * interval_max) {

					logger.info("confirm  attack  " + n);
					if (n > atk_max) {
						if (!blackList.containsKey(ip)) {
							blackList.put(ip, System.currentTimeMillis() + "");
							attackMap.remove(ip);
							logger.info("add to black list ,  blacklist size is " + blackList.size());
							return;
						}
					}

					n++;
				}
				attackMap.put(ip, n + "," + System.currentTimeMillis());
			}
		}

	}

	public static void main(String[] args) throws SQLException {
		// test memcache
		SandCacheFlue.CACHE_PROVIDER = "MEM";
		List v = new ArrayList();
		v.add("employee");
		v.add("department");
		v.add("FUNCTION");
		v.add("RE_USER_ROLE");
		v.add("role");
		v.add("module");
		v.add("re_fun_role");
		v.add("annex");
		List schemaList = new ArrayList();

		schemaList.add("DEPOT");
		schemaList.add("BASIC");
		InitialConn.initial(v, schemaList);

		BizObject emp = new BizObject("employee");
		emp = emp.getQF().getByID("user01");

		System.out.println(emp.getString("remark"));
	}

}
