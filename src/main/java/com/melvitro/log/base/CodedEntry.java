/*
 * Keeps a coded value as ready-made JDOM attributes and copies them into a new element whenever a
 * message needs it.
 */
package com.melvitro.log.base;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * A coded value of an audit message (RFC 3881 CodedValueType): code, code system name and display name.
 */
public class CodedEntry {

	private Attribute code;
	private Attribute codeSystemName;
	private Attribute displayName;

	public CodedEntry(String code, String codeSystemName, String displayName) {
		this.code = new Attribute("code", code);
		this.codeSystemName = codeSystemName == null ? null : new Attribute("codeSystemName", codeSystemName);
		this.displayName = displayName == null ? null : new Attribute("displayName", displayName);
	}

	public Attribute getdisplayName() {
		return displayName;
	}

	Element toElement(String name) {
		Element e = new Element(name);
		// The attributes are cloned on each call because a JDOM attribute can belong to only one
		// element, and shared constants such as General.ROLE_SOURCE are rendered into many
		// messages.
		e.setAttribute((Attribute) code.clone());
		if (codeSystemName != null)
			e.setAttribute((Attribute) codeSystemName.clone());
		if (displayName != null)
			e.setAttribute((Attribute) displayName.clone());
		return e;
	}
}
