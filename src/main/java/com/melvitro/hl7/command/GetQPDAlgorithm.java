/*
 * Chooses the patient demographics query algorithm for a message. Component 1 of QPD-5 is used
 * when it equals one of the six PDQuery algorithm constants. Otherwise the first algorithm listed
 * in the device's PIX extension is used, and failing that, IHE. The choice is logged at fine
 * level. Exceptions are caught and answered with QARD, so the result after an error differs from
 * the one for a missing or unknown value.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.pdq.PDQuery;

public class GetQPDAlgorithm implements HL7CommandInterface
{
	private Message _message = null;
	private ArchiveLogMessage _logMessage = null;
	private HL7Device _deviceConfig = null;
	
	public GetQPDAlgorithm (Message message, HL7Device deviceConfig, ArchiveLogMessage logMessage)
	{
		_message = message;
		_logMessage = logMessage;
		_deviceConfig = deviceConfig;
	}

	public String execute()
	{
		try
		{
			SegmentFinder finder = new SegmentFinder (_message);
			Segment qpd = (Segment) finder.findSegment ("QPD", 0);
			
			// Only the first repetition is read; a null or unrecognised value goes to the
			// configuration fallback.
			String algorithm = Terser.get (qpd, 5, 0, 1, 1);

			if (algorithm != null &&
					(
						algorithm.equals (PDQuery.PDQ_ALGORITHM_IHE) ||
						algorithm.equals (PDQuery.PDQ_ALGORITHM_QARA) ||
						algorithm.equals (PDQuery.PDQ_ALGORITHM_QARD) ||
						algorithm.equals (PDQuery.PDQ_ALGORITHM_QARD_NOPIX) ||
						algorithm.equals (PDQuery.PDQ_ALGORITHM_NOPIX) ||
						algorithm.equals (PDQuery.PDQ_ALGORITHM_LINK)
					)
				)
			{
				_logMessage.addFine ("Query Algorithm found:" + algorithm);
				return algorithm;
			}
			else
			{
				// The null and length checks guard the [0] index, so a device without a PIX
				// extension or without any listed algorithm gets IHE.
				if (_deviceConfig != null &&
					_deviceConfig.getPixExtension () != null &&
					_deviceConfig.getPixExtension ().getPixPDQAlgorithmsSupported () != null &&
					_deviceConfig.getPixExtension ().getPixPDQAlgorithmsSupported ().length > 0)
				{
					String alg = _deviceConfig.getPixExtension ().getPixPDQAlgorithmsSupported () [0];

					// The configured entry is returned only if it equals one of the six constants;
					// any other string also gives IHE, and a null entry throws in equals and ends
					// in the QARD fallback below.
					if (alg.equals (PDQuery.PDQ_ALGORITHM_IHE))
					{
						_logMessage.addFine ("Query Algorithm not found. Use configured Algorithm (IHE).");
						return PDQuery.PDQ_ALGORITHM_IHE;
					}
					else if (alg.equals (PDQuery.PDQ_ALGORITHM_LINK))
					{
						_logMessage.addFine ("Query Algorithm not found. Use configured Algorithm (LINK).");
						return PDQuery.PDQ_ALGORITHM_LINK;
					}
					else if (alg.equals (PDQuery.PDQ_ALGORITHM_NOPIX))
					{
						_logMessage.addFine ("Query Algorithm not found. Use configured Algorithm (NOPIX).");
						return PDQuery.PDQ_ALGORITHM_NOPIX;
					}
					else if (alg.equals (PDQuery.PDQ_ALGORITHM_QARA))
					{
						_logMessage.addFine ("Query Algorithm not found. Use configured Algorithm (QARA).");
						return PDQuery.PDQ_ALGORITHM_QARA;
					}
					else if (alg.equals (PDQuery.PDQ_ALGORITHM_QARD))
					{
						_logMessage.addFine ("Query Algorithm not found. Use configured Algorithm (QARD).");
						return PDQuery.PDQ_ALGORITHM_QARD;
					}
					else if (alg.equals (PDQuery.PDQ_ALGORITHM_QARD_NOPIX))
					{
						_logMessage.addFine ("Query Algorithm not found. Use configured Algorithm (QARD_NOPIX).");
						return PDQuery.PDQ_ALGORITHM_QARD_NOPIX;
					}
					else
					{
						_logMessage.addFine ("Query Algorithm not found. Use default (IHE).");
						return PDQuery.PDQ_ALGORITHM_IHE;
					}
				}
				else
				{
					_logMessage.addFine ("Query Algorithm not found. Use default (IHE).");
					return PDQuery.PDQ_ALGORITHM_IHE;
				}
			}
		}
		catch (Exception e)
		{
			// Reached when something in the try block throws, for example a failure locating QPD;
			// the answer is QARD, not the IHE default used above.
			_logMessage.addFine ("Error during Query Algorithm (QPD-5) retrival. Use default (QARD).");
			e.printStackTrace ();
			return PDQuery.PDQ_ALGORITHM_QARD;
		}
	}
}
