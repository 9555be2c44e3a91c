/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** Parameters of a PIX query: query id, the patient identifier and the data sources (domains) whose ids are wanted. */
@XmlAccessorType(XmlAccessType.FIELD)
public class PRPAMT201307UV02QueryByParameter {

	protected II queryId;
	protected CS statusCode = new CS("new");
	protected CS responsePriorityCode = new CS("I");
	protected ParameterList parameterList = new ParameterList();

	public II getQueryId() {
		return queryId;
	}

	public void setQueryId(II queryId) {
		this.queryId = queryId;
	}

	public ParameterList getParameterList() {
		return parameterList;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "PRPA_MT201307UV02.ParameterList")
	public static class ParameterList {
		protected List<Parameter> dataSource = new ArrayList<Parameter>();
		protected Parameter patientIdentifier;

		public List<Parameter> getDataSource() {
			return dataSource;
		}

		public Parameter getPatientIdentifier() {
			return patientIdentifier;
		}

		public void setPatientIdentifier(Parameter patientIdentifier) {
			this.patientIdentifier = patientIdentifier;
		}
	}

	/** A parameter: its value (an identifier) and what it means, e.g. Patient.Id, DataSource.id. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Parameter {
		protected II value;
		protected String semanticsText;

		public Parameter() {
		}

		public Parameter(II value, String semanticsText) {
			this.value = value;
			this.semanticsText = semanticsText;
		}

		public II getValue() {
			return value;
		}
	}
}
