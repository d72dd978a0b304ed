package tool.dao;

import java.sql.Connection;

/**
 * A thread's session: the connection that DBPool hands back to that thread instead of a new one.
 */
public class JDO {
	private Connection con;

	public JDO(Connection con) {
		this.con = con;
	}

	public Connection getCon() {
		return con;
	}
}
