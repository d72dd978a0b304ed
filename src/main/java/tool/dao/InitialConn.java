package tool.dao;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;

import sand.basic.GlobalConfig;

/**
 * Starts DBPool from the db.* settings and learns, for each listed table, its schema and primary key.
 */
public class InitialConn {
	static Logger logger = Logger.getLogger(InitialConn.class);
	/**
	 * Lower-case table name to { schema, table, primary key column }, as the database names them.
	 */
	static Map<String, String[]> tables = new ConcurrentHashMap<String, String[]>();

	static String[] table(String name) {
		return tables.get(name.toLowerCase());
	}

	public static void initial(List tableList, List schemaList) throws SQLException {
		DataSource ds = new DataSource();
		ds.setDriverClassName(GlobalConfig.readProperty("db.driver"));
		ds.setUrl(GlobalConfig.readProperty("db.url"));
		ds.setUsername(GlobalConfig.readProperty("db.user"));
		ds.setPassword(GlobalConfig.readProperty("db.password"));
		DBPool.init(ds);

		DBPool pool = DBPool.getInstance();
		Connection con = pool.getConnection();
		try {
			DatabaseMetaData md = con.getMetaData();
			List<String[]> all = new ArrayList<String[]>();
			try (ResultSet rs = md.getTables(null, null, "%", null)) {
				while (rs.next()) {
					all.add(new String[] { rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") });
				}
			}
			for (Object table : tableList) {
				String[] found = null;
				for (Object schema : schemaList) {
					for (String[] st : all) {
						if (found == null && st[0].equalsIgnoreCase(schema.toString()) && st[1].equalsIgnoreCase(table.toString())) {
							found = st;
						}
					}
				}
				if (found == null) {
					logger.warn("table " + table + " is in none of " + schemaList + ", skipped");
					continue;
				}
				String pk = null;
				try (ResultSet rs = md.getPrimaryKeys(null, found[0], found[1])) {
					if (rs.next()) {
						pk = rs.getString("COLUMN_NAME");
					}
				}
				tables.put(table.toString().toLowerCase(), new String[] { found[0], found[1], pk });
				logger.info("table " + table + " is " + found[0] + "." + found[1] + ", key " + pk);
			}
		} finally {
			pool.releaseConnection(con);
		}
	}
}
