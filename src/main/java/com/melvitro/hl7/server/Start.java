package com.melvitro.hl7.server;

import com.melvitro.cfg.DataSourceCfgs;

import javax.ejb.embeddable.EJBContainer;

/**
 * Starts the PIX/PDQ Manager: the embedded EJB container with the data source of datasource.properties. The container
 * starts every @Startup service (PixHL7ServerService, PixUpdateHL7ServerService, ...), whose HL7 servers then listen.
 */
public class Start {

	public static EJBContainer start() {
		return EJBContainer.createEJBContainer(DataSourceCfgs.instance().getDsCfgForDtoGroup(2).getContainerProperties());
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("PIX/PDQ Manager started.");
		Thread.currentThread().join();
	}
}
