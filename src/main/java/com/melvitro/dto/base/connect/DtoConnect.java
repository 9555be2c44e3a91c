package com.melvitro.dto.base.connect;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Access to the PIX group's database from create() to remove(). With the container's data source each operation
 * takes a connection and closes it again (within a JTA transaction the container hands out the enlisted one), so a
 * DtoConnect that is never removed holds nothing; with plain JDBC one connection is kept until remove(). Nothing
 * here commits: the container's transaction decides, or each statement commits. The DTO written is described by
 * the first handle of levels.
 */
public class DtoConnect {

	private DataSource ds = null;
	private Connection con = null;

	public DtoConnect() {
	}

	public void create() throws Exception {
		create(0);
	}

	/** Connects; the mode (1 read, 2 read and write) needs no own handling. */
	public void create(int mode) throws Exception {
		DataSourceCfgs.DataSourceCfg cfg = DataSourceCfgs.instance().getDsCfgForDtoGroup(2);
		ds = cfg.getDataSource();
		if (ds == null && con == null) {
			con = cfg.getJdbcConnection();
		}
	}

	public void remove() {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
		} finally {
			con = null;
			ds = null;
		}
	}

	/** A connection for one operation, to be handed back with release(). */
	public Connection open() throws SQLException {
		if (ds != null) {
			return ds.getConnection();
		}
		if (con == null) {
			throw new SQLException("DtoConnect not created");
		}
		return con;
	}

	public void release(Connection c) throws SQLException {
		if (c != con) {
			c.close();
		}
	}

	/** Inserts the DTO's row (not its related DTOs); a missing primary key is generated. */
	public void insert(DtoBase dto, Vector<?> levels) throws Exception {
		DTOBaseHandle h = (DTOBaseHandle) levels.get(0);
		if (dto.getDtoValue(0) == null) {
			dto.setDtoValueFast(0, Utilities.generateGUID(dto));
		}
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		List<Object[]> params = new ArrayList<Object[]>();
		for (DTOFieldDef d : h.getFields()) {
			if (d.isDbField()) {
				cols.append(params.isEmpty() ? "" : ", ").append(d.getColumn());
				marks.append(params.isEmpty() ? "?" : ", ?");
				params.add(new Object[] { d, dto.getDtoValue(d.getIndex()) });
			}
		}
		exec(h, "INSERT INTO " + h.getTableName() + " (" + cols + ") VALUES (" + marks + ")", params);
	}

	public DtoBase insertAndReturn(DtoBase dto, Vector<?> levels) throws Exception {
		insert(dto, levels);
		return dto;
	}

	public void inserts(List<? extends DtoBase> dtos, Vector<?> levels) throws Exception {
		for (DtoBase dto : dtos) {
			insert(dto, levels);
		}
	}

	/** Writes all stored fields (nulls too) of the row with the DTO's primary key; without key nothing happens. */
	public void updateWithPk(DtoBase dto, Vector<?> levels) throws Exception {
		DTOBaseHandle h = (DTOBaseHandle) levels.get(0);
		if (dto.getDtoValue(0) == null) {
			return;
		}
		StringBuilder set = new StringBuilder();
		List<Object[]> params = new ArrayList<Object[]>();
		for (DTOFieldDef d : h.getFields()) {
			if (d.isDbField() && d.getIndex() != 0) {
				set.append(params.isEmpty() ? "" : ", ").append(d.getColumn()).append(" = ?");
				params.add(new Object[] { d, dto.getDtoValue(d.getIndex()) });
			}
		}
		params.add(new Object[] { h.getFieldDef(0), dto.getDtoValue(0) });
		exec(h, "UPDATE " + h.getTableName() + " SET " + set + " WHERE " + h.getFieldDef(0).getColumn() + " = ?", params);
	}

	public void updateWithPks(List<? extends DtoBase> dtos, Vector<?> levels) throws Exception {
		for (DtoBase dto : dtos) {
			updateWithPk(dto, levels);
		}
	}

	/** Deletes the DTO's row; the further handles of levels delete the rows related to it as its children. */
	public void deleteWithPk(DtoBase dto, Vector<?> levels) throws Exception {
		DTOBaseHandle h = (DTOBaseHandle) levels.get(0);
		for (int i = 1; i < levels.size(); i++) {
			DTOBaseHandle child = (DTOBaseHandle) levels.get(i);
			DTOBaseHandle.Relation r = h.getRelation(child);
			if (r != null && r.many) {
				delete(child, r.to, dto.getDtoValue(r.from));
			}
		}
		delete(h, 0, dto.getDtoValue(0));
	}

	public void deleteWithPks(List<? extends DtoBase> dtos, Vector<?> levels) throws Exception {
		for (DtoBase dto : dtos) {
			deleteWithPk(dto, levels);
		}
	}

	private void delete(DTOBaseHandle h, int field, Object value) throws SQLException {
		if (value != null) {
			List<Object[]> params = new ArrayList<Object[]>();
			params.add(new Object[] { h.getFieldDef(field), value });
			exec(h, "DELETE FROM " + h.getTableName() + " WHERE " + h.getFieldDef(field).getColumn() + " = ?", params);
		}
	}

	/** Creates the handles' tables that do not exist, with an index on each key column. */
	public void createTables(Vector<?> handles) throws Exception {
		for (Object o : handles) {
			DTOBaseHandle h = (DTOBaseHandle) o;
			StringBuilder sql = new StringBuilder();
			for (DTOFieldDef d : h.getFields()) {
				if (d.isDbField()) {
					sql.append(sql.length() == 0 ? "" : ", ").append(d.getColumn()).append(' ').append(d.getSqlType())
							.append(d.getIndex() == 0 ? " PRIMARY KEY" : "");
				}
			}
			exec(h, "CREATE TABLE IF NOT EXISTS " + h.getTableName() + " (" + sql + ")", null);
			for (DTOFieldDef d : h.getFields()) {
				if (d.getType() == 'K' && d.getIndex() != 0 && d.isDbField()) {
					exec(h, "CREATE INDEX IF NOT EXISTS " + d.getColumn() + "_IX ON " + h.getTableName() + " ("
							+ d.getColumn() + ")", null);
				}
			}
		}
	}

	public void dropTables(Vector<?> handles) throws Exception {
		for (Object o : handles) {
			DTOBaseHandle h = (DTOBaseHandle) o;
			exec(h, "DROP TABLE IF EXISTS " + h.getTableName(), null);
		}
	}

	private void exec(DTOBaseHandle h, String sql, List<Object[]> params) throws SQLException {
		h.log(sql);
		Connection c = open();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; params != null && i < params.size(); i++) {
				((DTOFieldDef) params.get(i)[0]).bind(ps, i + 1, params.get(i)[1]);
			}
			ps.executeUpdate();
		} finally {
			release(c);
		}
	}
}
