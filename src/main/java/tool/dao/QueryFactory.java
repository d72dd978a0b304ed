package tool.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries for a BizObject's table, and plain SQL run on a pool or given connection.
 */
public class QueryFactory {
	private BizObject bo;

	QueryFactory(BizObject bo) {
		this.bo = bo;
	}

	private String from() {
		String[] t = InitialConn.table(bo.table);
		return "select * from " + t[0] + "." + t[1];
	}

	/**
	 * Rows whose columns equal every value set on the object; all rows when none is set.
	 */
	public List<BizObject> query() throws SQLException {
		String sql = from();
		String sep = " where ";
		for (String name : bo.values.keySet()) {
			sql += sep + name + " = ?";
			sep = " and ";
		}
		return onPool(sql, bo.table, bo.values.values().toArray());
	}

	public BizObject getByID(String id) throws SQLException {
		List<BizObject> v = onPool(from() + " where " + InitialConn.table(bo.table)[2] + " = ?", bo.table, id);
		return v.isEmpty() ? null : v.get(0);
	}

	public static List<BizObject> executeQuerySQL(String sql) throws SQLException {
		return onPool(sql, null);
	}

	public static List<BizObject> executeQuerySQL(String sql, Connection con) throws SQLException {
		return query(con, sql, null);
	}

	public static int executeUpdateSQL(String sql, Connection con) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			return ps.executeUpdate();
		}
	}

	private static List<BizObject> onPool(String sql, String table, Object... params) throws SQLException {
		DBPool pool = DBPool.getInstance();
		Connection con = pool.getConnection();
		try {
			return query(con, sql, table, params);
		} finally {
			pool.releaseConnection(con);
		}
	}

	private static List<BizObject> query(Connection con, String sql, String table, Object... params) throws SQLException {
		List<BizObject> v = new ArrayList<BizObject>();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					BizObject b = new BizObject(table);
					for (int i = 1; i <= md.getColumnCount(); i++) {
						b.set(md.getColumnLabel(i), rs.getObject(i));
					}
					v.add(b);
				}
			}
		}
		return v;
	}
}
