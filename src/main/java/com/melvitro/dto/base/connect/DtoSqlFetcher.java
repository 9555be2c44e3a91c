package com.melvitro.dto.base.connect;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.filter.Filter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/** Runs a filter's query on construction; the root DTOs, with their related DTOs attached, come in SQL order. */
public class DtoSqlFetcher {

	@SuppressWarnings("rawtypes")
	private final ArrayList result;
	private int next = 0;

	public DtoSqlFetcher(DtoConnect conn, Filter filter) throws Exception {
		Connection c = conn.open();
		try (PreparedStatement ps = filter.prepare(c); ResultSet rs = ps.executeQuery()) {
			result = filter.readRows(rs);
		} finally {
			conn.release(c);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList all() {
		return result;
	}

	/** The next root DTO, null at the end. */
	public DtoBase next() {
		return next < result.size() ? (DtoBase) result.get(next++) : null;
	}
}
