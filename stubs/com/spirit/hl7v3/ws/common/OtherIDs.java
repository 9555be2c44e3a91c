/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** Identifiers of the person in another domain, scoped by the organization of that domain. */
@XmlAccessorType(XmlAccessType.FIELD)
public class OtherIDs {

	@XmlAttribute
	protected String classCode = "PAT";
	protected List<II> id = new ArrayList<II>();
	protected Organization scopingOrganization;

	public OtherIDs() {
	}

	public OtherIDs(II id) {
		this.id.add(id);
		II scope = new II();
		scope.setRoot(id.getRoot());
		scopingOrganization = new Organization(scope);
	}

	public List<II> getId() {
		return id;
	}

	public Organization getScopingOrganization() {
		return scopingOrganization;
	}
}
