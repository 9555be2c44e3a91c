/*
 * Runs one feed message on its own thread over a connection that other threads may share: it sends
 * the message, validates the reply, maps the sent MSH and PID segments to a patient record,
 * fetches the stored record through CommonTests and compares their identifiers.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;

public class TestThread extends Thread{
	
		private Message outbound =null;
		private Connection conn = null;
		/**
		 * Null unless run caught an error; read it after join, which makes the write in run
		 * visible to the caller.
		 */
		private Throwable failure = null;
	
		public TestThread(Connection connection,Message outbound) {
			this.outbound = outbound;
			this.conn  = connection;
		}

	  @Override
	  public void run() {
		try {
			long in = System.currentTimeMillis();
			System.out.println("Starting Thread:"+getId());
			
		    Message inbound = conn.getInitiator().sendAndReceive(outbound);

			ValidateInOut v = new ValidateInOut(outbound, inbound);
			v.validate();

		    PixPatientDto patientAA = HL72DTO.mapPID2PixPatient(
					(Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
			PixPatientDto patientInDbAA = CommonTests.retrievePixPatient(patientAA);
			
			CommonTests.checkPixs(patientAA.getPix(), patientInDbAA.getPix());

			System.out.println("Ending Thread:"+getId()+" in:"+
					(System.currentTimeMillis()-in));

		} catch (Throwable e) {
			e.printStackTrace();
			failure = e;
		}
	  }

	  public Throwable getFailure() {
		return failure;
	  }
	}
