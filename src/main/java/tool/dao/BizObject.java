package tool.dao;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a table that InitialConn has learned: column values keyed by lower-case name.
 */
public class BizObject {
	String table;
	Map<String, Object> values = new LinkedHashMap<String, Object>();

	public BizObject(String table) {
		this.table = table;
	}

	public QueryFactory getQF() {
		return new QueryFactory(this);
	}

	/**
	 * Sets the table's primary key column.
	 */
	public void setID(String id) {
		set(InitialConn.table(table)[2], id);
	}

	public void set(String name, Object value) {
		values.put(name.toLowerCase(), value);
	}

	public String getString(String name) {
		Object v = values.get(name.toLowerCase());
		return v == null ? null : v.toString();
	}
}
