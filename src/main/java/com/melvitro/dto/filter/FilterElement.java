/*
 * Places one DTO type in a filter's query: the alias qualifies its columns, fetch and join set how
 * its rows enter the result, and parent plus the parent handle's relation link it to the enclosing
 * type.
 */
package com.melvitro.dto.filter;

import com.melvitro.dto.base.DTOBaseHandle;

import java.util.ArrayList;

/** One DTO type in a filter (see Filter), with its conditions: groups joined in creation order. */
public class FilterElement {

	final Filter filter;
	final DTOBaseHandle handle;
	final String alias;
	final boolean fetch;
	final boolean join;
	final FilterElement parent;
	final DTOBaseHandle.Relation relation;
	final FilterGroup where = new FilterGroup(0);
	final ArrayList<String> orders = new ArrayList<String>();

	FilterElement(Filter filter, DTOBaseHandle handle, String alias, boolean fetch, boolean join, FilterElement parent) {
		this.filter = filter;
		this.handle = handle;
		this.alias = alias;
		this.fetch = fetch;
		this.join = join;
		this.parent = parent;
		// Null for the root, or when the parent handle declares no relation to this class;
		// relationCondition needs it set.
		this.relation = parent == null ? null : parent.handle.getRelation(handle);
	}

	String column(int field) {
		return alias + "." + handle.getFieldDef(field).getColumn();
	}

	String relationCondition() {
		return parent.column(relation.from) + " = " + column(relation.to);
	}

	public FilterGroup createANDFilterGroup(FilterValue value) {
		return where.add(new FilterGroup(0).add(value, "AND"), "AND");
	}

	public FilterGroup createANDFilterGroup(FilterGroup group) {
		return where.add(group, "AND");
	}

	public FilterGroup createORFilterGroup(FilterValue value) {
		// The new group ANDs its own values; the where group joins it to earlier groups with OR.
		return where.add(new FilterGroup(0).add(value, "AND"), "OR");
	}

	public void createOrderBy(int field, boolean ascending) {
		orders.add(column(field) + (ascending ? " ASC" : " DESC") + " NULLS LAST");
	}
}
