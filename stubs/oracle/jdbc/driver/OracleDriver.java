package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test stand-in for the Oracle JDBC driver, as no Oracle server can be had here. It takes
 * jdbc:oracle: URLs and connects to one H2 in-memory database in Oracle mode that holds V$SESSION
 * and V$LOCKED_OBJECT. "alter system kill session 'sid,serial#'" deletes that session, and with it
 * its locked objects; every other statement goes to H2 unchanged.
 */
public class OracleDriver extends org.h2.Driver {
	private static final Pattern KILL = Pattern.compile("\\s*alter\\s+system\\s+kill\\s+session\\s+'(\\d+),(\\d+)'\\s*", Pattern.CASE_INSENSITIVE);

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:oracle:");
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection con = super.connect("jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1", info);
		try (Statement st = con.createStatement()) {
			st.execute("create table if not exists V$SESSION (SID int primary key, SERIAL# int, LOGON_TIME timestamp)");
			st.execute("create table if not exists V$LOCKED_OBJECT (SESSION_ID int references V$SESSION (SID) on delete cascade, OBJECT_ID int)");
		}
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class }, (proxy, method, args) -> {
			Matcher kill = method.getName().equals("prepareStatement") ? KILL.matcher((String) args[0]) : null;
			if (kill != null && kill.matches()) {
				PreparedStatement ps = con.prepareStatement("delete from V$SESSION where SID = ? and SERIAL# = ?");
				ps.setInt(1, Integer.parseInt(kill.group(1)));
				ps.setInt(2, Integer.parseInt(kill.group(2)));
				return ps;
			}
			try {
				return method.invoke(con, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}
}
