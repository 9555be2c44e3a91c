/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pix;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.ws.common.CE;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.PRPAIN201309UV02;
import com.spirit.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;
import com.spirit.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter.Parameter;
import com.spirit.hl7v3.ws.common.PixQueryControlActProcess;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

/**
 * Maps a PIX query (QBP^Q23, ITI-9) to PRPA_IN201309UV02 (ITI-45): QPD-2 the query id, QPD-3 the patient
 * identifier, QPD-4 the domains (data sources) whose identifiers are wanted.
 */
public class GetIdentifiersQueryMapper extends V2V3Mapper<PRPAIN201309UV02> {

	@Override
	protected PRPAIN201309UV02 map(Terser t) throws HL7Exception {
		PRPAIN201309UV02 m = header(new PRPAIN201309UV02(), t, "PRPA_IN201309UV02");
		PixQueryControlActProcess c = new PixQueryControlActProcess();
		c.setCode(new CE("PRPA_TE201309UV02", INTERACTION_ROOT));
		Segment qpd = t.getSegment("/.QPD");
		PRPAMT201307UV02QueryByParameter q = new PRPAMT201307UV02QueryByParameter();
		q.setQueryId(ii(setting("defaultRoot", m.getSender().getDevice().getId().getRoot()), Terser.get(qpd, 2, 0, 1, 1)));
		q.getParameterList().setPatientIdentifier(new Parameter(
				cx(Terser.get(qpd, 3, 0, 1, 1), Terser.get(qpd, 3, 0, 4, 1), Terser.get(qpd, 3, 0, 4, 2)), "Patient.Id"));
		for (int i = 0; i < qpd.getField(4).length; i++) {
			String namespace = Terser.get(qpd, 4, i, 4, 1);
			String universalId = Terser.get(qpd, 4, i, 4, 2);
			if (namespace == null && universalId == null)
				continue;
			II source = cx(null, namespace, universalId);
			q.getParameterList().getDataSource().add(new Parameter(source, "DataSource.id"));
		}
		c.setQueryByParameter(q);
		m.setControlActProcess(c);
		return m;
	}
}
