/*
 * Sends PIX update notifications about one link group to each configured peer. execute reads the
 * peer list from the local device's PIX extension, loads the group's PIX rows, drops those in the
 * link domain and maps the rest to PatientIDs. For each peer it parses the peer device's
 * notification domains, checks its required settings, and decides whether "*" or any patient
 * domain equals one of them (CommonUtils.containsDomain, which needs both namespace and universal
 * IDs equal). A matching peer gets one message carrying every ID, either handed to the forward
 * queue or sent directly over a short-lived connection. Each peer's failure is logged as a warning
 * and the loop moves on.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.RetrievePixsInLinkGroup;
import com.melvitro.hl7.util.FeedClient;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.hl7.util.forwardQ.Hl7FQUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>This command performs the following:</p>
 * <ul>
 * 	<li>Retrieves Pixs in the link group</li>
 *  <li>Creates a set of PatientIDs 
 *  corresponding to all Pixs in the link group excepting the link domain ID</li>
 * 	<li>For each peer receiver of update notification:
 *  <br> a. Checks domains of interest:
 *   <br> &nbsp;&nbsp;&nbsp;a1. If one of the domains name is "*", 
 *   sends notification</li>
 *   <br> &nbsp;&nbsp;&nbsp;a2. Compares each domain of interest
 *    of the peer with all domains of the patient obtained in the
 *    previous step. If any domain matches, sends the notification</li>
 *   </ul> 
 */

public class UpdateNotification implements HL7CommandInterface
{
	private String _linkGroupID = null;
	private String _linkDomain = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	/**
	 * Used only to look up each peer device by the name taken from its peer entry.
	 */
	private HL7DeviceManager _manager = new HL7DeviceManager();
	/**
	 * Queuing happens only when this is true and _forwardUtil is non-null; otherwise messages are
	 * sent directly.
	 */
	private boolean _toQueue = false;
	private Hl7FQUtil _forwardUtil = null;
	
	public UpdateNotification(String linkGroupID, String linkDomain, boolean toQueue, 
			Hl7FQUtil forwardUtil, HL7Device deviceConfig, ArchiveLogMessage logMessage)
	{
		this._linkGroupID = linkGroupID;
		this._linkDomain = linkDomain;
		this._deviceConfig = deviceConfig;
		this._logMessage = logMessage;
		this._toQueue = toQueue;
		this._forwardUtil = forwardUtil;
	}
	
	@Override
	public Boolean execute() throws ApplicationException
	{
		// Set only on the queue path, so direct sends leave the result false.
		boolean notifications_queued = false;

		//Check if any peer must be notified. If none configured, return.
		String[] updatePeers = this._deviceConfig.getPixExtension().
			getPixUpdateConsumer();
		// With no peers the method returns false before loading the link group.
		if (updatePeers.length==0)
		{
			this._logMessage.addInfo("[PIX] No Update Notification Sent. No Peers configured.");
			return new Boolean (notifications_queued);
		}
		
		//Get all patients in link group
		ArrayList<PixDto> pixToNotify = new RetrievePixsInLinkGroup(
			this._linkGroupID, this._linkDomain, this._logMessage).execute();
		
		//Remove link ID
		CommonUtils.removeLinkIDs(pixToNotify, this._linkDomain);
		
		//Create array of PatientIDs with all remaining ids
		PatientID[] total_ids_to_notify = CommonUtils.mapPixDtos2PatientIDs(
			pixToNotify);
		
		//Verify that there are domains to notify of
		if (total_ids_to_notify.length>0)
		{
			this._logMessage.addInfo("[PIX] Update Notification, link group (pats:" + 
				total_ids_to_notify.length + "):" + this._linkGroupID);
		}
		else
		{
			this._logMessage.addInfo("[PIX] No Update Notification, link group empty:" + 
				this._linkGroupID);
			return new Boolean (notifications_queued);
		}
		
		//Checks if any peer is interested in receiving any of supplied domains
		for (int i=0; i<updatePeers.length; i++)
		{
			HL7Device peerDevice = null;
			HL7NetworkConnection peerConnection = null;
			PatientID[] peerDomains = null;
			boolean sendForAllDomains = false;

			try
			{
				//retrieve peer domains
				String updatePeerDeviceName = 
					updatePeers[i].substring(0, updatePeers[i].indexOf('.'));
				String updatePeerConnection = 
					updatePeers[i].substring(updatePeers[i].indexOf('.')+1);
				peerDevice = this._manager.getDeviceForName(
					updatePeerDeviceName);
				HL7NetworkConnection[] connections = 
					peerDevice.getNetworkConnectionList();
				// The last connection whose CN matches wins. If none matches, peerConnection stays
				// null and the hostname check below throws, so the peer is skipped with a warning.
				for (int c=0; c<connections.length; c++)
				{
					if (connections[c].getCN().equals(updatePeerConnection))
					{
						peerConnection = connections[c];
					}
				}
				
				String[] domains_string = peerDevice.getHL7NotificationDomain();
				Vector<PatientID> domains_vector = new Vector<PatientID>();
				
				for (int j=0; j<domains_string.length; j++)
				{
					String domain = domains_string[j];
					
					// A "*" entry only sets the flag; it is still parsed and added, so it also
					// satisfies the empty-domains check.
					if (domain.startsWith("*"))
					{
						sendForAllDomains = true;
					}
					PatientID id = new PatientID();
					// Delimiters are returned as tokens. "NS&1.2.3&ISO" yields NS, &, 1.2.3, &,
					// ISO, giving namespace NS, universal ID 1.2.3 and type ISO. "&1.2.3&ISO"
					// starts with '&', so namespace is null and that '&' serves as the separator.
					StringTokenizer tkn3 = 
						new StringTokenizer(domain, "&", true);

					if (tkn3.hasMoreTokens())
					{
						String x = tkn3.nextToken();
				     	// A bare '&' means this part is empty and the delimiter is already
				     	// consumed; otherwise the following '&' is skipped.
				     	if (x.equals("&"))
				     	{
				     		id.setDomainNamespaceId(null);
				     	}
				     	else
				     	{
				     		id.setDomainNamespaceId(x);
				     		if (tkn3.hasMoreTokens())
				     		{
				     			tkn3.nextToken();
				     		}
				     	}
					}

					if (tkn3.hasMoreTokens())
					{
				     	String x = tkn3.nextToken();
				     	if (x.equals("&"))
				     	{
				     		id.setDomainUniversalId(null);
				     	}
				     	else
				     	{
				     		id.setDomainUniversalId(x);
				     		if (tkn3.hasMoreTokens())
				     		{
				     			tkn3.nextToken();
				     		}
				     	}
					}

					if (tkn3.hasMoreTokens())
					{
				     	id.setDomainUniversalIdType(tkn3.nextToken());
					}
					domains_vector.add(id);
				}
				
				peerDomains = new PatientID[domains_vector.size()];
				domains_vector.copyInto(peerDomains);
				// These checks run in order; the first missing setting throws and skips this peer.
				if (peerDevice.getHL7ApplicationName().length==0 || 
						peerDevice.getHL7ApplicationName()[0]==null)
				{
					throw new Exception("Missing ApplicationName for Update peer:" + 
						updatePeerDeviceName);
				}
				
				if (peerDevice.getHL7FacilityName()==null)
				{
					throw new Exception("Missing FacilityName for Update peer:" +
						updatePeerDeviceName);
				}

				if (peerConnection.getHL7Hostname()==null)
				{
					throw new Exception("Missing Hostname for Update peer connection:" +
							updatePeers[i]);
				}
				
				if (peerConnection.getHL7Port()<=0)
				{
					throw new Exception("Missing port for Update peer connection:" +
						updatePeers[i]);
				}

				if (peerDomains.length==0)
				{
					throw new Exception("No configured Update Domains for peer connection:" +
							updatePeers[i]);
				}
				
				//Compare domains with idstonotify				
				boolean notification=false;
				// Stops at the first patient ID whose domain equals one of the peer's domains.
				if (!sendForAllDomains)
				{
					for (int j=0; j<total_ids_to_notify.length; j++)
					{
						PatientID id_to_notify = total_ids_to_notify[j];
						if (CommonUtils.
								containsDomain(peerDomains, id_to_notify))
						{
							notification = true;
							break;
						}
					}
				}
				else
				{
					notification = true;
				}
				
				//Send the notification
				this._logMessage.addFine("[PIX] Notification IDs:");
				// The IDs and domains are logged at fine level whether or not a notification
				// follows.
				for (int j=0; j<total_ids_to_notify.length; j++)
				{
					this._logMessage.addFine(
						total_ids_to_notify[j].getId() + "^^^" + 
						total_ids_to_notify[j].getDomainNamespaceId() + "&" + 
						total_ids_to_notify[j].getDomainUniversalId() + "&" + 
						total_ids_to_notify[j].getDomainUniversalIdType());
				}
				this._logMessage.addFine("[PIX] Domains of interests for " + 
					updatePeers[i] + ":");
				if (sendForAllDomains)
				{
					this._logMessage.addFine("ALL DOMAINS (*)");	
				}
				else
				{
					for (int j=0; j<peerDomains.length; j++)
					{
						this._logMessage.addFine(
							peerDomains[j].getDomainNamespaceId() + "&" + 
							peerDomains[j].getDomainUniversalId() + "&" + 
							peerDomains[j].getDomainUniversalIdType());
					}
				}
				if (notification)
				{
					// The message carries all IDs of the group, not only those in matching
					// domains. The sender comes from the local device and the receiver from the
					// peer, each using the first translated application name.
					Message to_send = FeedClient.updateNotificationMessage(
							total_ids_to_notify, 
							this._deviceConfig.getHL7ApplicationNameTranslated()[0], 
							this._deviceConfig.getHL7FacilityNameTranslated(),
							peerDevice.getHL7ApplicationNameTranslated()[0],
							peerDevice.getHL7FacilityNameTranslated()
					);

					Terser to_sendTers = new Terser(to_send);

					// Logged before queuing or sending, so it appears even if that step then
					// throws.
					this._logMessage.addInfo("[PIX] Sent Update Notification. " +
						"Queue:" + this._toQueue);
					
					if (this._toQueue && this._forwardUtil!=null)
					{
						// The message type key joins MSH-9-1 and MSH-9-2 with "_".
						this._forwardUtil.processMessage(
							peerDevice, peerConnection, to_send, 
								to_sendTers.get("/MSH-9-1") + "_" + 
								to_sendTers.get("/MSH-9-2"),
							this._deviceConfig.getHL7FacilityNameTranslated(),
							this._deviceConfig.getHL7ApplicationNameTranslated()[0],
							false, false, this._logMessage);
						this._logMessage.addInfo("[PIX] Update Notification Queued - "
								+ updatePeers[i] + "(" + 
							peerConnection.getHL7HostnameTranslated() + ":" +
							peerConnection.getHL7Port() + ")");
						notifications_queued = true;
					}
					else
					{
						Connection conn = FeedClient.getConnection(
							null, peerConnection.getHL7HostnameTranslated(),
							peerConnection.getHL7Port());
						// The connection is closed whether the send succeeds or throws. Close
						// errors are swallowed so they cannot replace an exception from the send.
						try
						{
						Message response = FeedClient.send(conn, to_send);
						this._logMessage.addInfo("[PIX] Sent Update Notification to " + 
							updatePeers[i] + "(" + 
							peerConnection.getHL7HostnameTranslated() + ":" +
							peerConnection.getHL7Port() + ")");
						this._logMessage.addFine("[PIX] Udpate Notification ACK message:");
						this._logMessage.addFine(
							new PipeParser().encode(response));
						}
						finally
						{
						try
						{
							conn.close();
							this._logMessage.addFine("[PIX] Udpate Notification Connection closed");
						}
						catch (Exception ign)
						{
							//Do nothing
						}
						}
					}
				}
				else
				{
					this._logMessage.addInfo("[PIX] No Update Notification Sent.");
				}
			}
			catch (Exception e)
			{
				// Catching per peer lets the remaining peers still be processed.
				this._logMessage.addWarn("[PIX] Update Notification failed for Peer:" +
					updatePeers[i],	e);
			}
		}
		
		// True only if at least one peer's message was queued.
		return new Boolean (notifications_queued);
	}

}
