/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The parameters of a PDQ v3 query (ITI-47): query id, how many answers at once (initialQuantity) and the
 * demographics searched for; what domains the ids of the answers come from (otherIDsScopingOrganization).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PRPAMT201306UV02QueryByParameter {

	protected II queryId;
	protected CS statusCode = new CS("new");
	protected CS responseModalityCode = new CS("R");
	protected CS responsePriorityCode = new CS("I");
	protected INT initialQuantity;
	protected ParameterList parameterList = new ParameterList();

	public II getQueryId() {
		return queryId;
	}

	public void setQueryId(II queryId) {
		this.queryId = queryId;
	}

	public INT getInitialQuantity() {
		return initialQuantity;
	}

	public void setInitialQuantity(INT initialQuantity) {
		this.initialQuantity = initialQuantity;
	}

	public ParameterList getParameterList() {
		return parameterList;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ParameterList {
		public CEParam livingSubjectAdministrativeGender;
		public TSParam livingSubjectBirthTime;
		public List<IIParam> livingSubjectId = new ArrayList<IIParam>();
		public PNParam livingSubjectName;
		public PNParam mothersMaidenName;
		public List<IIParam> otherIDsScopingOrganization = new ArrayList<IIParam>();
		public ADParam patientAddress;
		public TELParam patientTelecom;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class CEParam {
		public CE value;
		public String semanticsText = "LivingSubject.administrativeGender";
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class TSParam {
		public TS value;
		public String semanticsText = "LivingSubject.birthTime";
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class IIParam {
		public II value;
		public String semanticsText;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PNParam {
		public PN value;
		public String semanticsText;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ADParam {
		public AD value;
		public String semanticsText = "Patient.addr";
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class TELParam {
		public TEL value;
		public String semanticsText = "Patient.telecom";
	}
}
