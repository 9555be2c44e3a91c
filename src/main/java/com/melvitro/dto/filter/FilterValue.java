package com.melvitro.dto.filter;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A condition "field op value". Operators: =, <, <=, >, >=, like (%v%), likeS (%v), likeE (v%), IN (value is
 * the SQL text in parentheses, inserted as it is). Text fields compare case-insensitively unless setNotUpper().
 * Values of inner SQL are written inline, others are bound when the query runs.
 */
public class FilterValue {

	private final int field;
	private final String op;
	private final Object value;
	private final boolean isInnerSQL;
	private final DTOBaseHandle handle;
	private boolean upper = true;

	public FilterValue(int field, String op, Object value) {
		this(field, op, value, false, null);
	}

	public FilterValue(int field, String op, Object value, boolean isInnerSQL) {
		this(field, op, value, isInnerSQL, null);
	}

	/** The field belongs to the filter element of handle (the same instance). */
	public FilterValue(int field, String op, Object value, boolean isInnerSQL, DTOBaseHandle handle) {
		this.field = field;
		this.op = op;
		this.value = value;
		this.isInnerSQL = isInnerSQL;
		this.handle = handle;
	}

	public void setNotUpper() {
		upper = false;
	}

	String render(FilterElement owner, List<Object[]> params) {
		FilterElement el = handle == null ? null : owner.filter.elementOf(handle);
		el = el == null ? owner : el;
		DTOFieldDef def = el.handle.getFieldDef(field);
		String col = el.column(field), o = op.trim().toLowerCase();
		if (o.equals("in")) {
			return col + " IN " + value;
		}
		if (value == null) {
			return col + " IS NULL";
		}
		Object v = value;
		if (o.startsWith("like")) {
			v = (o.equals("likee") ? "" : "%") + value + (o.equals("likes") ? "" : "%");
			o = "LIKE";
		}
		String p;
		if (isInnerSQL || params == null) {
			p = literal(v);
		} else {
			params.add(new Object[] { def, v });
			p = "?";
		}
		if (upper && def.getType() == 'S' && v instanceof String) {
			return "UPPER(" + col + ") " + o + " UPPER(" + p + ")";
		}
		return col + " " + o + " " + p;
	}

	private static String literal(Object v) {
		if (v instanceof Date) {
			return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v) + "'";
		}
		if (v instanceof Boolean || v instanceof Number) {
			return v.toString();
		}
		return "'" + String.valueOf(v).replace("'", "''") + "'";
	}
}
