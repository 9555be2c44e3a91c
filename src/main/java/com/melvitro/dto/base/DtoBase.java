package com.melvitro.dto.base;

import com.melvitro.cldto.base.shared.DTOFieldDef;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * A row of a DTO type: its values by field index (see the type's DTOFieldDefs) and the related DTOs that a fetch
 * attached (lists of children, or single references), kept by the related type's dictionary index.
 * equals/hashCode stay those of Object: callers rely on identity.
 */
public abstract class DtoBase {

	private final int dtoDictIndex;
	private final DTOFieldDef[] defs;
	private Object[] values;
	private final LinkedHashMap<Integer, Object> related = new LinkedHashMap<Integer, Object>();

	protected DtoBase(int dtoDictIndex, DTOFieldDef[] defs) {
		this.dtoDictIndex = dtoDictIndex;
		this.defs = defs;
		this.values = new Object[defs.length];
	}

	public int getDtoDictIndex() {
		return dtoDictIndex;
	}

	public Object getDtoValue(int field) {
		return values[field];
	}

	public Object getValue(int field) {
		return values[field];
	}

	public void setDtoValueFast(int field, Object value) {
		values[field] = value;
	}

	public Object[] getValues() {
		return values;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}

	@SuppressWarnings("unchecked")
	protected <T> T get(int field) {
		return (T) values[field];
	}

	public boolean equalsDto(DtoBase other) {
		return equalsDto(other, null);
	}

	/** Compares the values field by field, skipping the fields that are set in mask; related DTOs are not compared. */
	public boolean equalsDto(DtoBase other, DtoBase mask) {
		if (other == null || other.dtoDictIndex != dtoDictIndex) {
			return false;
		}
		for (int i = 0; i < values.length; i++) {
			if (mask != null && mask.values[i] != null) {
				continue;
			}
			Object a = values[i], b = other.values[i];
			if (a instanceof Date && b instanceof Date ? ((Date) a).getTime() != ((Date) b).getTime() : !Objects.deepEquals(a, b)) {
				return false;
			}
		}
		return true;
	}

	/** Takes the non-null values of src: all of them when overwrite, else only into own empty fields. */
	public void mergeValues(DtoBase src, boolean overwrite) {
		for (int i = 0; i < values.length; i++) {
			if (src.values[i] != null && (overwrite || values[i] == null)) {
				values[i] = src.values[i];
			}
		}
	}

	/** Attaches a fetched related DTO: into the list of its type when many, else as the single reference. */
	@SuppressWarnings("unchecked")
	public void relate(DtoBase dto, boolean many) {
		if (many) {
			list(dto.dtoDictIndex).add(dto);
		} else {
			related.put(dto.dtoDictIndex, dto);
		}
	}

	@SuppressWarnings("rawtypes")
	protected ArrayList list(int dictIndex) {
		Object l = related.get(dictIndex);
		if (l == null) {
			related.put(dictIndex, l = new ArrayList());
		}
		return (ArrayList) l;
	}

	protected Object ref(int dictIndex) {
		return related.get(dictIndex);
	}

	/** Sets a list or single reference of related DTOs. */
	protected void setRef(int dictIndex, Object dtoOrList) {
		related.put(dictIndex, dtoOrList);
	}

	public String toStringDto(boolean withNulls, boolean withRelated) {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
		for (int i = 0; i < values.length; i++) {
			if (withNulls || values[i] != null) {
				sb.append(i < defs.length ? defs[i].getName() : "" + i).append('=').append(values[i]).append(';');
			}
		}
		sb.append(']');
		if (withRelated) {
			for (Object r : related.values()) {
				for (Object d : r instanceof ArrayList ? (ArrayList<?>) r : java.util.Collections.singletonList(r)) {
					if (d instanceof DtoBase) {
						sb.append(' ').append(((DtoBase) d).toStringDto(withNulls, true));
					}
				}
			}
		}
		return sb.toString();
	}

	public void dumpDto(PrintStream out, boolean withNulls, boolean withRelated) {
		out.println(toStringDto(withNulls, withRelated));
	}

	@Override
	public String toString() {
		return toStringDto(false, true);
	}
}
