/* Stand-in for the maker's com.spirit.hl7v3.mapping (not served): only what this project calls. */
package com.spirit.hl7v3.mapping;

import com.spirit.hl7v3.util.Hl7V2MsgIDGenerator;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.V3Message;

import java.text.SimpleDateFormat;
import java.util.Date;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.util.Terser;

/** Base of the v3->v2 mappers: a new v2 message of a structure and version with its MSH from the v3 wrapper. */
public abstract class V3V2Mapper<T extends V3Message> extends Mapper {

	public abstract Message map_v3v2(T in) throws MappingException;

	/** A new message, e.g. ("2.5", "ACK", "ACK", null): MSH set, sending/receiving application from the v3 sender/receiver. */
	public static Message newMessage(String version, String structure, String type, String event, V3Message from) throws MappingException {
		try {
			Message m = (Message) Class.forName(DefaultModelClassFactory.getVersionPackageName(version) + "message." + structure)
					.getDeclaredConstructor().newInstance();
			Terser t = new Terser(m);
			t.set("/MSH-1", "|");
			t.set("/MSH-2", "^~\\&");
			t.set("/MSH-7", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			t.set("/MSH-9-1", type);
			t.set("/MSH-9-2", event);
			if (!version.startsWith("2.3"))
				t.set("/MSH-9-3", structure);
			t.set("/MSH-10", Hl7V2MsgIDGenerator.instance().createNewMsgID());
			t.set("/MSH-11", from.getProcessingCode() == null ? "P" : from.getProcessingCode().getCode());
			t.set("/MSH-12", version);
			if (from.getSender() != null && from.getSender().getDevice() != null)
				hd(t, "/MSH-3", from.getSender().getDevice().getId());
			if (!from.getReceiver().isEmpty() && from.getReceiver().get(0).getDevice() != null)
				hd(t, "/MSH-5", from.getReceiver().get(0).getDevice().getId());
			return m;
		} catch (ReflectiveOperationException | HL7Exception e) {
			throw new MappingException("Cannot create a v" + version + " " + structure + " message: " + e.getMessage(), e);
		}
	}

	private static void hd(Terser t, String path, II id) throws HL7Exception {
		if (id == null)
			return;
		if (id.getExtension() != null)
			t.set(path + "-1", id.getExtension());
		if (id.getRoot() != null) {
			t.set(path + "-2", id.getRoot());
			t.set(path + "-3", "ISO");
		}
	}
}
