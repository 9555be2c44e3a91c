/*
 * Turns the query parameters in the message's first QPD segment into a PID search template. Each
 * QPD-3 repetition names a PID location and a value, and the value is written into the PID of a
 * fresh ADT_A01, which is returned. HL7 errors are rethrown as ApplicationException, keeping the
 * original stack trace.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.ADT_A01;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.DemogField;

import java.util.StringTokenizer;

/**
 * Processing Query field in HL7 PDQ Query
 * 
 */
public class GetQPDDemographicFields implements HL7CommandInterface
{
	private Message            _message    = null;
	private ArchiveLogMessage  _logMessage = null;
	
	public GetQPDDemographicFields(Message message, ArchiveLogMessage logMessage)
	{
		_message = message;
		_logMessage = logMessage;		
	}
	public Message execute() throws ApplicationException
	{
		try
		{
			_logMessage.addFine("Mapping query field to HL7 PID");
			SegmentFinder finder = new SegmentFinder(_message);
			Segment inboundQPD= finder.findSegment("QPD", 0);
			Message fake       = new ADT_A01();
			Segment searchPID = (Segment)fake.get("PID");
			// Component 1 of each QPD-3 repetition is the dotted location and component 2 the
			// value; repetitions lacking either are skipped.
			for(int i=0;i<inboundQPD.getField(3).length;i++)
			{
				int field         = -1;
				int rep           = 0;
				int component     = 1;
				int subcomponent  = 1;
				DemogField demog_field = new DemogField(Terser.get(inboundQPD, 3, i, 1, 1),
						                                    Terser.get(inboundQPD, 3, i, 2, 1));
				if (demog_field.getField() != null && demog_field.getValue()!=null)
				{
					_logMessage.addFine("Query Field "+i+": " + demog_field.print());
					// Token 0, the segment name, is not read; tokens 1 to 3 set field, component
					// and subcomponent, and a token that does not parse keeps the default above.
					// For example "@PID.5.2" gives field 5, component 2, subcomponent 1.
					StringTokenizer tkn = new StringTokenizer(demog_field.getField(),".");
					int count_comps     = 0;
					while (tkn.hasMoreTokens())
					{
						String sub_field = tkn.nextToken();
						switch(count_comps)
						{
							case  1: 
							{
								try{field = Integer.parseInt(sub_field); }
								catch(Exception e)
								{}
								break;
							}
							case  2: 
							{
								try{component = Integer.parseInt(sub_field);}
								catch(Exception e)
								{}
								break;
							}
							case  3: 
							{
								try{subcomponent = Integer.parseInt(sub_field);}
								catch(Exception e)
								{}
								break;
							}
							default: 
							{
								break;
							}
						}
						count_comps++;
					}
					int field_size = searchPID.getField(field).length;
					// Runs one past the existing repetitions and writes into the first one whose
					// slot reads null, so two parameters with the same location fill successive
					// repetitions.
					for(int j=0; j<=field_size; j++)
					{
						if (Terser.get(searchPID, field, j, component,
								           subcomponent) == null)
						{
							Terser.set(searchPID, field, j, component, subcomponent, demog_field.getValue());
							break;
						}
					}
				}
			}
			return fake;
		}
		catch(HL7Exception e)
		{
		  ApplicationException eb = new ApplicationException(e);
		  eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
	}
}
