package com.melvitro.dto.base;

import com.melvitro.cldto.base.shared.DTOFieldDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.logging.Level;

/**
 * Describes a DTO type for the data layer: table, field definitions (index 0 is the primary key), relations to
 * other types, and per instance the fields a fetch returns and an optional listener for the SQL it runs.
 */
public abstract class DTOBaseHandle {

	/** This type's field from equals the other type's field to; many: this DTO holds a list of them, else one. */
	public static final class Relation {
		public final Class<? extends DTOBaseHandle> other;
		public final int from;
		public final int to;
		public final boolean many;

		Relation(Class<? extends DTOBaseHandle> other, int from, int to, boolean many) {
			this.other = other;
			this.from = from;
			this.to = to;
			this.many = many;
		}
	}

	private final int dtoDictIndex;
	private final String table;
	private final DTOFieldDef[] fields;
	private final ArrayList<Relation> relations = new ArrayList<Relation>();
	private ArrayList<Integer> tmpReturnFields;
	private boolean tmpWithoutPK;
	private DtoOutputListner outPutListener;

	protected DTOBaseHandle(int dtoDictIndex, String table, DTOFieldDef[] fields) {
		this.dtoDictIndex = dtoDictIndex;
		this.table = table;
		this.fields = fields;
	}

	protected void relate(Class<? extends DTOBaseHandle> other, int from, int to, boolean many) {
		relations.add(new Relation(other, from, to, many));
	}

	public abstract DtoBase createDto();

	public Relation getRelation(DTOBaseHandle other) {
		for (Relation r : relations) {
			if (r.other == other.getClass()) {
				return r;
			}
		}
		return null;
	}

	/** A fetch returns the primary key and the fields added here only. */
	public void addToTmpReturnFields(int field) {
		if (tmpReturnFields == null) {
			tmpReturnFields = new ArrayList<Integer>();
		}
		tmpReturnFields.add(field);
	}

	/** A fetch returns the fields added here only, without the primary key (projection of an inner SQL). */
	public void addWithoutPKToTmpReturnFields(int field) {
		addToTmpReturnFields(field);
		tmpWithoutPK = true;
	}

	/** The stored fields that a fetch selects, in this order. */
	public int[] getReturnFields() {
		LinkedHashSet<Integer> s = new LinkedHashSet<Integer>();
		if (tmpReturnFields == null) {
			for (DTOFieldDef d : fields) {
				s.add(d.getIndex());
			}
		} else {
			if (!tmpWithoutPK) {
				s.add(0);
			}
			s.addAll(tmpReturnFields);
		}
		int[] result = new int[s.size()];
		int n = 0;
		for (Integer i : s) {
			if (fields[i].isDbField()) {
				result[n++] = i;
			}
		}
		return Arrays.copyOf(result, n);
	}

	public DTOFieldDef getFieldDef(int index) {
		return fields[index];
	}

	public DTOFieldDef[] getFields() {
		return fields;
	}

	public int getDtoDictIndex() {
		return dtoDictIndex;
	}

	public String getTableName() {
		return table;
	}

	public void setOutPutListener(DtoOutputListner listener) {
		outPutListener = listener;
	}

	/** Hands an SQL text to the output listener, if any. */
	public void log(String sql) {
		if (outPutListener != null && outPutListener.shouldLog(Level.FINE)) {
			outPutListener.fine(sql);
		}
	}
}
