/*
 * Starts or stops a single shared listener for new fax list entries and forwards incoming faxes to
 * a remote XML-RPC call-list server. execute hands the input variables to the singleton, which
 * stores them and subscribes to fax events. onEvent filters out outgoing faxes and unmapped called
 * numbers, then loads the stored PDF. It registers the fax with number_entry, uploads each page
 * with insert_FaxPage under the returned callID, and finally sends the page count. start must run
 * before events arrive, since onEvent reads the log, URL parts and mapping table that start sets.
 */
package de.zendalio.starface6.module.faxhandler;

import com.lowagie.text.pdf.PdfReader;

import de.starface.bo.events.NewFaxListEntryEvent;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.events.StarfaceEventService;
import de.starface.integration.uci.java.v30.types.FaxListEntry;
import de.vertico.starface.Defaults;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.bushe.swing.event.EventSubscriber;

@Function(visibility = Visibility.Private, rookieFunction=true, description="FaxHandler")
public class FaxHandler implements IBaseExecutable{
	
	/**
	 * Holds the configuration shared by every module execution and receives fax events from the
	 * platform's event service.
	 */
	private static class FaxHandlerSingleton implements EventSubscriber<NewFaxListEntryEvent> {
		
		
		
		private StarfaceEventService eventService;
		/**
		 * Static so that successive executions of the module function reach the same subscriber;
		 * stop clears it so the next start builds a fresh one.
		 */
		private static FaxHandlerSingleton instance;
		private Log log;
		private String infrastrukturInstance;
		private String serverLocation;
		private String isdnKey;
		private Map<String, String> mappingTable;
		
		
		/**
		 * The event service is fetched once at construction and reused for subscribe and
		 * unsubscribe on this instance.
		 */
		private FaxHandlerSingleton()
		{
			eventService = StarfaceComponentProvider.getInstance().fetch(StarfaceEventService.class);
		}

		/**
		 * Synchronized so that two concurrent executions cannot each create their own instance.
		 */
		public static synchronized FaxHandlerSingleton getInstance()
		{
			if(instance==null)
				instance = new FaxHandlerSingleton();
			return instance;
		}
	
		/**
		 * All fields are assigned before subscribing, so any event delivered after subscription
		 * already sees the new configuration.
		 */
		public void start(IRuntimeEnvironment env, String infrastrukturInstance, String serverLocation, String isdnKey, Map<String, String> mappingTable)
		{
			this.log = env.getLog();
			this.infrastrukturInstance = infrastrukturInstance;
			this.serverLocation = serverLocation;
			this.isdnKey = isdnKey;
			this.mappingTable = mappingTable;
			this.eventService.subscribe(NewFaxListEntryEvent.class, this);
		}
		
		public void stop()
		{
			this.eventService.unsubscribe(NewFaxListEntryEvent.class, this);
			// The next getInstance call creates a new object; the old one stays unsubscribed.
			instance = null;
		}
		
		@Override
		public void onEvent(NewFaxListEntryEvent event) {

			FaxListEntry faxListEntry = event.getFaxListEntry();
			boolean incomingFax = faxListEntry.isIncomingFax();
			if(incomingFax == false)
			{
				this.log.debug("There's been a fax event. But it was not incoming. Exiting.");
				return;
			}
			
			int accountId = event.getAccountId();
			String faxId = faxListEntry.getId();
			String calledNumber = faxListEntry.getCalledNumber();
			// A leading plus becomes 00, e.g. "+4930123" is sent as "004930123".
			String callerNumber = faxListEntry.getCallerNumber().replace("+", "00");
			Date receptionTime = faxListEntry.getReceptionTime();
		
			// Only called numbers present as keys are forwarded; any other incoming fax is
			// ignored.
			if(this.mappingTable.containsKey(calledNumber) == false)
			{
				this.log.debug(new StringBuilder("There is no mapping for the called (fax) number ")
					.append(calledNumber)
					.append(". Exiting.")
					.toString());
				return;
			}
			
			try
			{
				// Output for debugging purposes ...
				this.log.debug(new StringBuilder("AccountId: ").append(accountId).toString());
				this.log.debug(new StringBuilder("FaxId: ").append(faxId).toString());		
				this.log.debug(new StringBuilder("CalledNumber: ")
					.append(calledNumber)
					.append(" mapped to MSN ")
					.append(this.mapNumberToMSN(calledNumber)).toString());
				this.log.debug(new StringBuilder("CallerNumber: ").append(callerNumber).toString());		
				this.log.debug(new StringBuilder("Time: ").append(receptionTime).toString());
	
				// starface stores the fax document at the following place
				String path = Defaults.Asterisk.FAX_STORAGE + faxId + ".pdf";
				
				
				this.log.debug(new StringBuilder("PDF Path: ").append(path).toString());
				
				// Load the fax document
				PdfReader pdfReader = new PdfReader(path);
				int numberOfPages = pdfReader.getNumberOfPages();
				this.log.debug(new StringBuilder("Number of pages: ").append(numberOfPages).toString());
	
				// A PDF with no pages creates no remote entry.
				if(numberOfPages > 0)
				{
					// XML-RPC parameters are positional: called number's MSN, caller number, server
					// location, ISDN key, reception time. Keep this order.
					Vector<String> callListParams = new Vector<String>();
					callListParams.addElement(this.mapNumberToMSN(calledNumber));
					callListParams.addElement(callerNumber);
					callListParams.addElement(this.serverLocation);
					callListParams.addElement(this.isdnKey);
					callListParams.addElement(receptionTime.toString());
					
					// This is the base url for the infra-struktur xml-rpc api. Here we have to pass in the instance name.
					String url = new StringBuilder("http://")
					.append(this.infrastrukturInstance)
					.append("/api/xmlrpc-server/calllistxmlrpc.php").toString();
					
					// On any XML-RPC failure invokeXmlRpc returns an empty map, so callID is null
					// and no pages are uploaded.
					Map retVal = this.invokeXmlRpc(url, "number_entry", callListParams);
					String infrastrukturFaxId = (String)retVal.get("callID");
					this.log.debug(new StringBuilder("infra-struktur fax id: ").append(infrastrukturFaxId).toString());
					
					if(infrastrukturFaxId != null)
					{					
						// Iterate through all pages ...
						for(int i=1;i<=numberOfPages;i++)
						{
							// Extract the page content ...
							byte[] pageContent = pdfReader.getPageContent(i);
							
							// Submit the page to infra-struktur
							Vector<String> faxPageParam = new Vector<String>();
							faxPageParam.addElement(infrastrukturFaxId);
							faxPageParam.addElement(Integer.toString(i));
							// Bytes are Base64-encoded because every parameter in this vector is a
							// string.
							faxPageParam.addElement(Base64.encodeBase64String(pageContent));
							faxPageParam.addElement(this.isdnKey);
	
							this.log.debug(new StringBuilder("Submitting page ").append(i).append(" successfull: ")
									.append(this.invokeXmlRpc(url, "insert_FaxPage", faxPageParam)).toString());
						}
						
						// Update Number of pages
						Vector<String> faxPageCountParam = new Vector<String>();
						faxPageCountParam.addElement(infrastrukturFaxId);
						faxPageCountParam.addElement(Integer.toString(numberOfPages));
						faxPageCountParam.addElement(this.isdnKey);
						this.log.debug(new StringBuilder("Updating page count successfull: ")
							.append(this.invokeXmlRpc(url, "update_FaxPageCount", faxPageCountParam)).toString());
						
					}
				}				
	
			} catch (Exception e) {
				// Any failure, including an unreadable PDF or a callID that is not a String, is
				// logged by message only and the event is dropped.
				this.log.error(new StringBuilder("Error: ").append(e.getMessage()).toString());
			}
		}
	
		/**
		 * Returns the mapped MSN, or the number itself when the table holds no value for it.
		 */
		private String mapNumberToMSN(String number)
		{
			String mapping = this.mappingTable.get(number);
			if(mapping != null) return mapping;
			
			return number;
		}
		
		/**
		 * Builds a new client for each call. Any error, including a result that is not a Map, is
		 * logged and turned into an empty map, so callers check for missing keys rather than
		 * catching exceptions.
		 */
		@SuppressWarnings("unchecked")
		private Map<?,?> invokeXmlRpc(String url, String method, Vector<?> arguments) throws XmlRpcException, MalformedURLException
		{
			try
			{
				//Invocation of xml-rpc ...
				XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
				config.setServerURL(new URL(url));
	
				XmlRpcClient client = new XmlRpcClient();
				client.setConfig(config);
	
				return (Map<?,?>) client.execute(method, arguments);
			}
			catch(Exception e)
				{
					this.log.error(new StringBuilder("Error invoking XmlRpcRequest: ").append(e.getMessage()).toString());
			}
			return new HashMap<Object,Object>();
		}
		
	}
	
	
	
	/**
	 * When true, execute starts the listener with the other inputs; when false, it stops the
	 * current one.
	 */
	@InputVar(label = "Start",
			  description = "Start the fax handler. Else it will be stopped.")
	public boolean start = true;
	
	@InputVar(label = "Instanzname",
			  description = "Instanzname der infra-struktur-Instanz")
	public String instance = "";
		
	@InputVar(label = "Server Location",
			  description = "")
	public String serverLocation = "";
	
	@InputVar(label = "ISDN Key",
			  description = "")
	public String isdnKey = "";

	/**
	 * Keys are called fax numbers, values are the MSNs sent in number_entry; a called number
	 * missing from the keys filters the fax out.
	 */
	@InputVar(label = "Mapping Table",
			  description = "", 
			  type = VariableType.MAP)
	public Map<String, String> mappingTable;
	
	/**
	 * Every execution reconfigures or stops the same singleton rather than keeping state in this
	 * object.
	 */
	@Override
	public void execute(IRuntimeEnvironment env) throws Exception {
		if(this.start) FaxHandlerSingleton.getInstance().start(env, this.instance, this.serverLocation, this.isdnKey, this.mappingTable);
		else FaxHandlerSingleton.getInstance().stop();
	}

}
