package com.melvitro.dto.filter;

import com.melvitro.cfg.DataSourceCfgs;

import java.util.ArrayList;
import java.util.List;

/**
 * Values and sub-groups joined by AND / OR from left to right (the first connector is ignored); sub-groups are
 * parenthesised. The fields belong to the element the group is given to, unless a value names its own handle.
 */
public class FilterGroup {

	private final ArrayList<Object> items = new ArrayList<Object>();
	private final ArrayList<String> connectors = new ArrayList<String>();

	public FilterGroup(int dtoGroup) {
	}

	public FilterGroup(DataSourceCfgs.DataSourceCfg dsCfg) {
	}

	FilterGroup add(Object item, String connector) {
		items.add(item);
		connectors.add(connector);
		return item instanceof FilterGroup ? (FilterGroup) item : this;
	}

	public void setValue(FilterValue value) {
		add(value, "AND");
	}

	public void setANDValue(FilterValue value) {
		add(value, "AND");
	}

	public void setORValue(FilterValue value) {
		add(value, "OR");
	}

	public void setGroup(FilterGroup group) {
		add(group, "AND");
	}

	public void setORGroup(FilterGroup group) {
		add(group, "OR");
	}

	/** The condition, "" when the group holds nothing. */
	String render(FilterElement owner, List<Object[]> params) {
		String s = "", last = null;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			String r = item instanceof FilterGroup ? ((FilterGroup) item).render(owner, params)
					: ((FilterValue) item).render(owner, params);
			if (r.length() == 0) {
				continue;
			}
			if (item instanceof FilterGroup) {
				r = "(" + r + ")";
			}
			if (s.length() == 0) {
				s = r;
			} else {
				String c = connectors.get(i);
				s = (last != null && !last.equals(c) ? "(" + s + ")" : s) + " " + c + " " + r;
				last = c;
			}
		}
		return s;
	}
}
