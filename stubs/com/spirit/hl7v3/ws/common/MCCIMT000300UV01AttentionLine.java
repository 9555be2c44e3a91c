/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** An attention line of a message: a key word (e.g. CONTINUATION_POINTER) and its value. */
@XmlAccessorType(XmlAccessType.FIELD)
public class MCCIMT000300UV01AttentionLine {

	protected SC keyWordText;
	protected ST value;

	public SC getKeyWordText() {
		return keyWordText;
	}

	public void setKeyWordText(SC keyWordText) {
		this.keyWordText = keyWordText;
	}

	public ST getValue() {
		return value;
	}

	public void setValue(ST value) {
		this.value = value;
	}
}
