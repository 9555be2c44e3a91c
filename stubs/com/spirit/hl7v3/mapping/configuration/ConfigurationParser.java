/* Stand-in for the maker's com.spirit.hl7v3.mapping.configuration (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.configuration;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the mapper configuration file (spiritCfg/hl7/mapping/mapperConf.xml): each child element of the root is a
 * setting, e.g. {@code <mapperConfiguration><defaultRoot>1.2.3</defaultRoot><domain.HIS>1.2.3.4</domain.HIS></mapperConfiguration>}.
 */
public class ConfigurationParser {

	public static MapperConfiguration parseConfigurationFile(String path) throws Exception {
		MapperConfiguration c = new MapperConfiguration();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				c.set(n.getNodeName(), n.getTextContent().trim());
		return c;
	}
}
