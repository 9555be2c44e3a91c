/* Stand-in for the maker's com.spirit.hl7v3.mapping.v3v2.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v3v2.pix;

import com.spirit.hl7v3.mapping.MappingException;
import com.spirit.hl7v3.mapping.V3V2Mapper;
import com.spirit.hl7v3.ws.common.Acknowledgement;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;

import java.util.List;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

/**
 * Maps a v3 acknowledgement (MCCI_IN000002UV01) to a v2 ACK: MSA from its type code and target message, ERR from its details.
 * No acknowledgement (null: nothing was sent, so nothing was refused) maps to MSA-1 AA.
 */
public class AcknowledgementMapper {

	public static Message map_v3v2(MCCIIN000002UV01 ack, String version) throws MappingException {
		Message m = V3V2Mapper.newMessage(version, "ACK", "ACK", null, ack == null ? new MCCIIN000002UV01() : ack);
		try {
			if (ack == null)
				new Terser(m).set("/MSA-1", "AA");
			else
				setAcknowledgement(new Terser(m), ack.getAcknowledgement(), version);
		} catch (HL7Exception e) {
			throw new MappingException("Cannot map the acknowledgement: " + e.getMessage(), e);
		}
		return m;
	}

	public static Message map_v3v2_5(MCCIIN000002UV01 ack) throws MappingException {
		return map_v3v2(ack, "2.5");
	}

	/**
	 * MSA-1 from the type code (AA/CA -> AA, AE/CE -> AE, AR/CR -> AR; none -> AE), MSA-2 the id (extension, else
	 * root) of the message acknowledged, MSA-3 and ERR (2.5: ERR-3 code^text, ERR-4 severity; before: ERR-1-4) from the first detail.
	 */
	public static void setAcknowledgement(Terser t, List<Acknowledgement> acks, String version) throws HL7Exception {
		Acknowledgement ack = acks.isEmpty() ? null : acks.get(0);
		String code = ack == null || ack.getTypeCode() == null || ack.getTypeCode().getCode() == null ? "AE" : ack.getTypeCode().getCode();
		t.set("/MSA-1", "A" + (code.length() > 1 ? code.charAt(1) : 'E'));
		II target = ack == null || ack.getTargetMessage() == null ? null : ack.getTargetMessage().getId();
		if (target != null)
			t.set("/MSA-2", target.getExtension() != null ? target.getExtension() : target.getRoot());
		if (ack == null) {
			t.set("/MSA-3", "No acknowledgement in the HL7 v3 answer");
			return;
		}
		if (ack.getAcknowledgementDetail().isEmpty())
			return;
		Acknowledgement.Detail d = ack.getAcknowledgementDetail().get(0);
		String detailCode = d.getCode() == null ? null : d.getCode().getCode();
		t.set("/MSA-3", d.getText() != null ? d.getText() : detailCode);
		if (version.compareTo("2.5") >= 0) {
			t.set("/ERR-3-1", detailCode);
			t.set("/ERR-3-2", d.getText());
			t.set("/ERR-3-3", "HL70357");
			t.set("/ERR-4", d.getTypeCode() != null ? d.getTypeCode() : "E");
		} else {
			t.set("/ERR-1-4-1", detailCode);
			t.set("/ERR-1-4-2", d.getText());
		}
	}
}
