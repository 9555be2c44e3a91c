package com.melvitro.dto.base;

import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.creator.DtoCreatorFac;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

public class DtoGroupUtil {

	private static final HashSet<Class<?>> initialized = new HashSet<Class<?>>();

	/** Sets up a DTO group once per JVM: creates the tables of its handles that are missing. */
	public static synchronized void init(DtoCreatorFac factory) throws Exception {
		if (initialized.contains(factory.getClass())) {
			return;
		}
		DtoConnect conn = new DtoConnect();
		try {
			conn.create();
			conn.createTables(new Vector<DTOBaseHandle>(Arrays.asList(factory.createHandles())));
		} finally {
			conn.remove();
		}
		initialized.add(factory.getClass());
	}
}
