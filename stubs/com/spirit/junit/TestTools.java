/* Stand-in for the maker's com.spirit.junit (not served): only what this project calls. */
package com.spirit.junit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/** Base of test classes. */
public class TestTools {

	/** Opens a resource by path (e.g. testData/test.properties): from the class path, else from the file system. */
	public static InputStream getInputStream(String path) throws FileNotFoundException {
		InputStream in = TestTools.class.getClassLoader().getResourceAsStream(path);
		return in != null ? in : new FileInputStream(new File(path));
	}
}
