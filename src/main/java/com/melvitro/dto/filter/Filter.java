package com.melvitro.dto.filter;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A query over DTO types. The first element is the root: a fetch returns its DTOs. Each further element is related
 * to an earlier one, either by a join to a given element (LEFT JOIN) or, for the plain kind, to the first element
 * whose type has a relation to it (condition in WHERE, so rows need a partner). Fetched elements are attached to
 * their partner's DTOs; conditions of all elements are ANDed.
 */
public class Filter {

	final ArrayList<FilterElement> elements = new ArrayList<FilterElement>();

	private String extSql = null;
	private int stopJdbcRow = 0;
	private int fetchDTORows = 0;

	public FilterElement createFetchResultAndRelation(DTOBaseHandle handle) {
		return add(null, handle, true, false);
	}

	public FilterElement createFetchResultAndRelationJoin(FilterElement parent, DTOBaseHandle handle) {
		return add(parent, handle, true, true);
	}

	public FilterElement createOnlyRelationWithoutFetchResult(DTOBaseHandle handle) {
		return add(null, handle, false, false);
	}

	public FilterElement createOnlyRelationWithoutFetchResultJoin(FilterElement parent, DTOBaseHandle handle) {
		return add(parent, handle, false, true);
	}

	private FilterElement add(FilterElement parent, DTOBaseHandle handle, boolean fetch, boolean join) {
		for (int i = 0; parent == null && i < elements.size(); i++) {
			if (elements.get(i).handle.getRelation(handle) != null) {
				parent = elements.get(i);
			}
		}
		if (!elements.isEmpty() && (parent == null || parent.handle.getRelation(handle) == null)) {
			throw new IllegalArgumentException("No relation to " + handle.getTableName() + " in the filter");
		}
		FilterElement e = new FilterElement(this, handle, "t" + elements.size(), fetch, join, parent);
		elements.add(e);
		return e;
	}

	FilterElement elementOf(DTOBaseHandle handle) {
		for (FilterElement e : elements) {
			if (e.handle == handle) {
				return e;
			}
		}
		return null;
	}

	/** Uses this SQL text instead of the generated one (same select list). */
	public void setExtSql(String sql) {
		extSql = sql;
	}

	public void setStopJdbcRow(int rows) {
		stopJdbcRow = rows;
	}

	public void setFetchDTORows(int rows) {
		fetchDTORows = rows;
	}

	/** The SELECT with all values written inline, e.g. to be embedded in another query's "IN (...)". */
	public String createSQLString() {
		return createSQL(null);
	}

	/**
	 * The SELECT: each fetched column as "alias.COLUMN COLUMN". With params, values not marked as inner SQL become
	 * "?" and their (DTOFieldDef, value) pairs are added in order.
	 */
	String createSQL(List<Object[]> params) {
		if (extSql != null) {
			return extSql;
		}
		StringBuilder sel = new StringBuilder(), from = new StringBuilder(), where = new StringBuilder(),
				order = new StringBuilder();
		for (FilterElement e : elements) {
			if (e.fetch) {
				for (int f : e.handle.getReturnFields()) {
					String c = e.handle.getFieldDef(f).getColumn();
					sel.append(sel.length() == 0 ? "" : ", ").append(e.alias).append('.').append(c).append(' ').append(c);
				}
			}
			if (!e.join) {
				from.append(from.length() == 0 ? "" : ", ").append(e.handle.getTableName()).append(' ').append(e.alias);
				joins(e, from);
				if (e.parent != null) {
					and(where, e.relationCondition());
				}
			}
			and(where, e.where.render(e, params));
			for (String o : e.orders) {
				order.append(order.length() == 0 ? " ORDER BY " : ", ").append(o);
			}
		}
		// then in the order of storing: keys sort as they were made (see Utilities.generateGUID)
		for (FilterElement e : elements) {
			if (e.fetch) {
				order.append(order.length() == 0 ? " ORDER BY " : ", ").append(e.column(0));
			}
		}
		return "SELECT " + sel + " FROM " + from + (where.length() > 0 ? " WHERE " + where : "") + order;
	}

	private void joins(FilterElement parent, StringBuilder from) {
		for (FilterElement e : elements) {
			if (e.join && e.parent == parent) {
				from.append(" LEFT JOIN ").append(e.handle.getTableName()).append(' ').append(e.alias).append(" ON ")
						.append(e.relationCondition());
				joins(e, from);
			}
		}
	}

	private static void and(StringBuilder where, String cond) {
		if (cond.length() > 0) {
			where.append(where.length() == 0 ? "" : " AND ").append('(').append(cond).append(')');
		}
	}

	/** The statement for this filter, values bound, row limits set. */
	public PreparedStatement prepare(Connection con) throws SQLException {
		List<Object[]> params = new ArrayList<Object[]>();
		String sql = createSQL(params);
		elements.get(0).handle.log(sql);
		PreparedStatement ps = con.prepareStatement(sql);
		if (stopJdbcRow > 0) {
			ps.setMaxRows(stopJdbcRow);
		}
		if (fetchDTORows > 0) {
			ps.setFetchSize(fetchDTORows);
		}
		for (int i = 0; i < params.size(); i++) {
			((com.melvitro.cldto.base.shared.DTOFieldDef) params.get(i)[0]).bind(ps, i + 1, params.get(i)[1]);
		}
		return ps;
	}

	/**
	 * The root DTOs of the rows, one per key (primary key, or all returned values without it) in row order; the DTOs
	 * of the other fetched elements are attached once to their partner's DTO. A row part that is all null (no
	 * partner in a LEFT JOIN) is left out.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList readRows(ResultSet rs) throws SQLException {
		ArrayList<DtoBase> result = new ArrayList<DtoBase>();
		int n = elements.size();
		List<HashMap<String, DtoBase>> seen = new ArrayList<HashMap<String, DtoBase>>();
		for (int i = 0; i < n; i++) {
			seen.add(new HashMap<String, DtoBase>());
		}
		while (rs.next()) {
			String[] keys = new String[n];
			int col = 1;
			for (int i = 0; i < n; i++) {
				FilterElement e = elements.get(i);
				if (!e.fetch) {
					continue;
				}
				int[] rf = e.handle.getReturnFields();
				Object[] vals = new Object[rf.length];
				boolean any = false;
				for (int j = 0; j < rf.length; j++) {
					vals[j] = e.handle.getFieldDef(rf[j]).read(rs, col++);
					any |= vals[j] != null;
				}
				int p = elements.indexOf(e.parent);
				if (!any || (p >= 0 && keys[p] == null)) {
					continue;
				}
				keys[i] = (p >= 0 ? keys[p] + "\u0001" : "") + (rf.length > 0 && rf[0] == 0 ? vals[0] : Arrays.deepToString(vals));
				DtoBase dto = seen.get(i).get(keys[i]);
				if (dto == null) {
					dto = e.handle.createDto();
					for (int j = 0; j < rf.length; j++) {
						dto.setDtoValueFast(rf[j], vals[j]);
					}
					seen.get(i).put(keys[i], dto);
					if (p < 0) {
						result.add(dto);
					} else {
						seen.get(p).get(keys[p]).relate(dto, e.relation.many);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Adds "field = dto's value of valueField" (op, default "=") to group fg, joined by AND or OR; without group a
	 * new AND or OR group of fe is made. Returns the group.
	 */
	public static FilterGroup addFilterElem(FilterElement fe, FilterGroup fg, DtoBase dto, int field, int valueField,
			boolean isAnd, String op, boolean isInner, boolean isAndGroup) {
		FilterValue fv = new FilterValue(field, op == null ? "=" : op, dto.getDtoValue(valueField), isInner);
		if (fg == null) {
			return isAndGroup ? fe.createANDFilterGroup(fv) : fe.createORFilterGroup(fv);
		}
		if (isAnd) {
			fg.setANDValue(fv);
		} else {
			fg.setORValue(fv);
		}
		return fg;
	}
}
