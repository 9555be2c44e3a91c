package com.melvitro.cldto.base.shared;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * One value slot of a DTO: index, property name, column and type. Types: S text, K key text (compared
 * exactly, indexed), D date-time, B boolean, I integer, L long, F double, X bytes. A slot without column is not stored.
 */
public class DTOFieldDef {

	private static final String TYPES = "SKDBILFX";
	private static final String[] SQL = { "VARCHAR", "VARCHAR", "TIMESTAMP", "BOOLEAN", "INTEGER", "BIGINT",
			"DOUBLE PRECISION", "BYTEA" };
	private static final int[] CODES = { Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.BOOLEAN, Types.INTEGER,
			Types.BIGINT, Types.DOUBLE, Types.BINARY };

	private final int index;
	private final String name;
	private final String column;
	private final char type;

	public DTOFieldDef(int index, String name, String column, char type) {
		this.index = index;
		this.name = name;
		this.column = column;
		this.type = type;
	}

	/**
	 * Definitions from specs "Name[/COLUMN[/T]]" in index order; the column is prefix + COLUMN (default: the name in
	 * upper case), "-" leaves the slot out of the table, T defaults to S.
	 */
	public static DTOFieldDef[] defs(String prefix, String... specs) {
		DTOFieldDef[] d = new DTOFieldDef[specs.length];
		for (int i = 0; i < specs.length; i++) {
			String[] p = specs[i].split("/");
			String col = p.length > 1 && p[1].length() > 0 ? p[1] : p[0].toUpperCase();
			d[i] = new DTOFieldDef(i, p[0], col.equals("-") ? null : prefix + col, p.length > 2 ? p[2].charAt(0) : 'S');
		}
		return d;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getColumn() {
		return column;
	}

	public char getType() {
		return type;
	}

	public boolean isDbField() {
		return column != null;
	}

	public String getSqlType() {
		return SQL[TYPES.indexOf(type)];
	}

	/** The column's value as the DTO keeps it (java.util.Date for date-times). */
	public Object read(ResultSet rs, int col) throws SQLException {
		Object v;
		switch (type) {
		case 'D':
			Timestamp t = rs.getTimestamp(col);
			return t == null ? null : new Date(t.getTime());
		case 'B': v = rs.getBoolean(col); break;
		case 'I': v = rs.getInt(col); break;
		case 'L': v = rs.getLong(col); break;
		case 'F': v = rs.getDouble(col); break;
		case 'X': return rs.getBytes(col);
		default: return rs.getString(col);
		}
		return rs.wasNull() ? null : v;
	}

	public void bind(PreparedStatement ps, int i, Object v) throws SQLException {
		if (v == null) {
			ps.setNull(i, CODES[TYPES.indexOf(type)]);
		} else if (v instanceof Date) {
			ps.setTimestamp(i, new Timestamp(((Date) v).getTime()));
		} else {
			ps.setObject(i, v);
		}
	}
}
