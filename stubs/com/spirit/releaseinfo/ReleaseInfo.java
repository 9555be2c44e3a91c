/* Stand-in for the maker's com.spirit.releaseinfo (not served): only what this project calls. */
package com.spirit.releaseinfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

/** Release information of a build: a subclass gives it through getters (getVersion, getBuildDate, ...). */
public abstract class ReleaseInfo {

	/** One "name: value" line per getter of the subclass. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Method[] methods = getClass().getDeclaredMethods();
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		for (Method m : methods) {
			if (m.getName().startsWith("get") && m.getParameterCount() == 0) {
				try {
					sb.append(m.getName().substring(3)).append(": ").append(m.invoke(this)).append('\n');
				} catch (ReflectiveOperationException e) {
					sb.append(m.getName().substring(3)).append(": ?\n");
				}
			}
		}
		return sb.toString();
	}
}
