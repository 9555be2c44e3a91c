package com.melvitro.hl7.util;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.pix.DeclaredDifferentDtoHandle;
import com.melvitro.dto.pix.DeclaredSameDtoHandle;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.dto.pix.PotentialDuplicateDto;
import com.melvitro.dto.pix.PotentialDuplicateDtoHandle;

import java.util.ArrayList;
import java.util.Calendar;

public class DubletManager {
	/**
	 * no fetch (only the base table),
	 * no join relation
	 */
	public static final int NO_FETCH_NO_RELATION = 0;
	/**
	 * fetch the related table,
	 * create join relation (inner)
	 * FetchRelation = FetchResult + Relation
	 */
	public static final int RESULT_RELATION_JOIN = 1;
	/**
	 * no fetch (only the base table),
	 * create join relation (inner)
	 */
	public static final int ONLY_RELATION_JOIN = 2;
	/**
	 * fetch the related table,
	 * create logical and
	 * FetchRelation = FetchResult + Relation
	 */
	public static final int RESULT_RELATION = 3;
	/**
	 * no fetch (only the base table),
	 * create logical and
	 */
	public static final int ONLY_RELATION = 4;

	public DubletManager() {
	}

	/**
	 * execute the filter combination f and filter2
	 * 
	 *   SELECT f everything
	 * 
	 * WHERE
	 * 
	 *  (SELECT f2 the PixPatients which should be used for the dublety check)
	 * 
	 * WHERE the pix_domain_authui of both tables are equal (only if mergeCandidates = true),
	 *      and the duplicate_potpk of f and the pixpat_pk of f2 are equal
	 *      
	 * @param f filter with dublet searching parameters
	 * @param f2 filter for filtering all result/merge candidates
	 * @param mergeCandidates true = merge candidates are matched against identical identity domains / false = all are matched against all (normal filtering)
	 */
	public static ArrayList execute(Filter f, Filter f2, boolean mergeCandidates, ArchiveLogMessage log) throws Exception {
		DtoConnect db = new DtoConnect();
		try {
			if(f2 != null) {
				String ss = _changeSql(f, f2, mergeCandidates);
				f.setExtSql(ss);
			}
			db.create(1);
			if(log != null)
				log.addFine("DubletManager.execute: SQL-String: "+f.createSQLString());
			DtoSqlFetcher h = new DtoSqlFetcher(db, f);
			return h.all();
		}
		finally {
			db.remove();
		}
	}

	public Filter createFilter(PixPatientDto pixPat, PixPatientDtoHandle patHandle, int relationDifferenDto,
			int relationDuplicatDto, int relationPixDto, int relationIdentDomDto, int relationSameDto ) throws Exception {
		Filter f = new Filter();
		FilterElement fePat = f.createFetchResultAndRelation(patHandle);
		FilterGroup grPat = null;
		grPat = _prepareFilterGroup(patHandle, pixPat, grPat, fePat, true, true, true);

		//create all dependend filters
		if(relationDifferenDto > 0) {
			DeclaredDifferentDtoHandle difHandle = new DeclaredDifferentDtoHandle();
			FilterElement feDif = _getFilterElement(fePat,difHandle,relationDifferenDto,f);
			if(pixPat.getDifferent().size()>1)
				throw new Exception("only one DeclaredDifferentDto supported in filter !!");
			if(pixPat.getDifferent().size()>0) {
				_prepareFilterGroup(difHandle, (DtoBase)pixPat.getDifferent().get(0), null, feDif, true, true, false);
			}
		}
		if(relationSameDto > 0) {
			DeclaredSameDtoHandle sameHandle = new DeclaredSameDtoHandle();
			FilterElement feSame = _getFilterElement(fePat,sameHandle,relationSameDto,f);
			if(pixPat.getSame().size()>1)
				throw new Exception("only one DeclaredSameDto supported in filter !!");
			if(pixPat.getSame().size()>0) {
				_prepareFilterGroup(sameHandle, (DtoBase)pixPat.getSame().get(0), null, feSame, true, true, false);
			}
		}
		if(relationDuplicatDto > 0) {
			PotentialDuplicateDtoHandle dubHandle = new PotentialDuplicateDtoHandle();
			FilterElement feDub = _getFilterElement(fePat,dubHandle,relationDuplicatDto,f);
			if(pixPat.getDuplicate().size()>1)
				throw new Exception("only one PotentialDuplicateDto supported in filter !!");
			if(pixPat.getDuplicate().size()>0) {
				_prepareFilterGroup(dubHandle, (DtoBase)pixPat.getDuplicate().get(0), null, feDub, true, true, false);
			}
		}
		if(relationPixDto > 0) {
			PixDtoHandle pixHandle = new PixDtoHandle();
			if(pixPat.getPix().size()>1)
				throw new Exception("only one PixDto supported in filter !!");
			if(pixPat.getPix().size()>0) {
				PixDto pix = (PixDto)pixPat.getPix().get(0);
				_prepareFilterGroup(pixHandle, pix, null, _getFilterElement(fePat,pixHandle,relationPixDto,f), true, true, false);
				if(pix.getIdentityDom() != null && relationIdentDomDto > 0) {
					IdentityDomainDtoHandle identHandle = new IdentityDomainDtoHandle();
					_prepareFilterGroup(identHandle, pix.getIdentityDom(), null,
										_getFilterElement(fePat,identHandle,relationIdentDomDto,f), true, true, true);
				}
			}
		}
		f.setStopJdbcRow(Integer.MAX_VALUE);
		return f;
	}
	/**
	 * add in the SQL String of filter1 a new select and append filter2 sql,
	 * f.duplicate_potpk numbers of table patient_duplicate
	 * join f2.pixpat_pk
	 * 
	 * SELECT <first from filter1 original parameters>
	 * FROM
	 * (SELECT <first from filter1 original parameters> FRom <first from filter1 original parameters>
	 *     WHERE <remaining part of filter1 dublet searching parameters>) x,
	 * (<filter2 sql>) y
	 * WHERE x.duplicate_potpk=y.pixpat_pk 
	 * and x.pix_domain_authui = y.pix_domain_authui (only if pixSpecificMatching = true)
	 * 
     * @param f filter with dublet searching parameters
	 * @param f2 filter for filtering all result/merge candidates
	 * @param pixSpecificMatching true = merge candidates are matched against identical identity domains / false = all are matched against all (normal filtering)
	 */
	private static String _changeSql(Filter f, Filter f2, boolean pixSpecificMatching) {
		String sqlStr = f.createSQLString();
		String firstSql = sqlStr.substring(0, sqlStr.indexOf("FROM"));
		firstSql += "FROM ";

		String[] sa = firstSql.split(",");
		String newFirstSql = "";
		for(int i=0; i<sa.length; i++) {
			String colName = sa[i];
			if(colName.indexOf(".") > -1)
				colName = colName.substring(colName.indexOf(".")+1);
			if(i==0)
				newFirstSql += "x." + colName.substring(colName.lastIndexOf(" ")).trim() + ", ";
			else if(i==sa.length-1)
				newFirstSql += "x."+colName;
			else
				newFirstSql += "x."+colName + ", ";
		}
		firstSql = "SELECT " +newFirstSql;

		firstSql += "(" + sqlStr + ") x,";
		firstSql += "(" + f2.createSQLString() + ") y ";
		firstSql += " where x.duplicate_potpk=y.pixpat_pk ";

		if(pixSpecificMatching)
			firstSql += "and x.pix_domain_authui = y.pix_domain_authui";

		return firstSql.toUpperCase();
	}


	private FilterElement _getFilterElement(FilterElement fe, DTOBaseHandle handle, int relType, Filter f) throws Exception {
		if(relType == RESULT_RELATION) {
			return f.createFetchResultAndRelation(handle);
		}
		else if(relType == ONLY_RELATION) {
			return f.createOnlyRelationWithoutFetchResult(handle);
		}
		else if(relType == RESULT_RELATION_JOIN) {
			return f.createFetchResultAndRelationJoin(fe, handle);
		}
		else if(relType == ONLY_RELATION_JOIN) {
			return f.createOnlyRelationWithoutFetchResultJoin(fe, handle);
		}
		else
			throw new Exception("unknown relation type >"+relType);
	}

	private FilterGroup _prepareFilterGroup(DTOBaseHandle handle, DtoBase dto, FilterGroup fg, FilterElement fe,
											boolean isInner, boolean isAnd, boolean isAndGroup) throws Exception {
		if(handle.getDtoDictIndex() != dto.getDtoDictIndex()) {
			throw new Exception("DTOBaseHandle dtoDictIndex != DtoBase dtoDictIndex >"+handle.getDtoDictIndex() +
								" / "+dto.getDtoDictIndex());
		}
		Object[] fields = handle.getFields();
		for(int i=0; i<fields.length; i++) {
			DTOFieldDef field = (DTOFieldDef)fields[i];
			if(field.isDbField()) {
				Object val = dto.getDtoValue(field.getIndex());
				if(val != null) {
					if(val instanceof String) {
						String value = (String)val;
						if(value.indexOf(",") == -1)
							fg = Filter.addFilterElem(fe, fg, dto, field.getIndex(), field.getIndex(), isAnd, null, isInner, isAndGroup);
						else {
							// comma separated values, each optionally prefixed with & (and) or | (or)
							String[] values = value.split(",");
							for(int j=0; j<values.length; j++) {
								String v = values[j].trim();
								boolean isAndNew = isAnd;
								if( v.startsWith("&") ) {
									v = v.substring(1);
									isAndNew = true;
								}
								else if( v.startsWith("|") ) {
									v = v.substring(1);
									isAndNew = false;
								}
								dto.setDtoValueFast(field.getIndex(), v);
								fg = Filter.addFilterElem(fe, fg, dto, field.getIndex(), field.getIndex(), isAndNew, null, isInner, isAndGroup);
							}
						}
					}
					else
						fg = Filter.addFilterElem(fe, fg, dto, field.getIndex(), field.getIndex(), isAnd, null, isInner, isAndGroup);
				}
			}
		}
		return fg;
	}

	public static void main(String[] args) {
		test();
	}
		
	public static void test() {
		try {
			DubletManager doublManag = new DubletManager();
			PixPatientDto pixPat = new PixPatientDto();
			PixPatientDtoHandle patHandle = new PixPatientDtoHandle();

			PixDto pix = new PixDto();
			pix.setPatientIDType("PI");
			pixPat.addPix(pix);

			IdentityDomainDto identDom = new IdentityDomainDto();
			pix.setIdentityDom(identDom);

			PotentialDuplicateDto dublDto = new PotentialDuplicateDto();
			Calendar dateStart = Calendar.getInstance();
			dateStart.add(Calendar.YEAR, -10);
			pixPat.addDuplicate(dublDto);
			
			Filter f = doublManag.createFilter(pixPat, patHandle, RESULT_RELATION_JOIN, RESULT_RELATION, RESULT_RELATION, RESULT_RELATION, RESULT_RELATION_JOIN);
			ArrayList list = DubletManager.execute(f, null, false, null);
			System.out.println("RESULTSIZE= "+list.size());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
