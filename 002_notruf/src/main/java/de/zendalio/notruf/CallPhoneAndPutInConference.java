package de.zendalio.notruf;

import de.starface.ch.processing.ami.impl.ActionSender;
import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.helpers.network.NetworkConfigurationComponent;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.asteriskjava.manager.action.OriginateAction;

/**
 * Originate Peer and then call a Conference
 *
 */
@Function
(
		rookieFunction = false, 
		description = "Calls SIP phones and puts them in a common conference room."
)
public class CallPhoneAndPutInConference implements IBaseExecutable
{
	@InputVar
	(
			label = "Phone to call",
			description = "(e.g. SIP/1323.ylnkt46)"
	)
	public String phoneToCall;
	
	@InputVar
	(
		label = "Dialplan context",
		description = "Context that will be called with secified phone"
	)
	public String contextNameConfBridge;
	
	@InputVar
	(
			label = "Dialplan extension",
			description = "Extension in context that will be called"
	)
	public String extensionConfBridge;
	
	@InputVar
	(
		label = "Auto Answer",
		description = "If true, called devices will auto answer."
	)
	public boolean autoAnswer;
	
	@InputVar
	(
		label = "callerID",
		description = "Callers name that is shown in callees display."
	)
	public String callerID;
	
	private int ringingSeconds = 30;
	
	private String[] sipHeaders = new String[0];

	private HashMap<String, String> channelVariables = new HashMap<>();
	
	private boolean isUserInput = false;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		// A fresh UUID per run gives each originate its own action id and X-UCI header values.
		// Ringing time is fixed at 30 seconds, and no extra variables are passed.
		originatePeer(UUID.randomUUID(),	
				phoneToCall,
				contextNameConfBridge,
				extensionConfBridge,
				isUserInput,
				callerID,
				channelVariables,
				sipHeaders,
				ringingSeconds,
				autoAnswer);
	}
	
	/**
	 * Originates a call to the given peer and connects it to the given
	 * dial plan context and extension.
	 *
	 * @param uuid id used as action id and in the UCI SIP headers
	 * @param peer the channel of the phone to originate
	 * @param context dial plan context
	 * @param extension dial plan extension (should be within the given
	 *                  context!)
	 * @param isUserInput not used
	 * @param callerId caller id shown to the callee
	 * @param channelVariables additional channel variables, may be <code>null</code>
	 * @param sipHeaders not used
	 * @param ringingSeconds ringing timeout in seconds
	 * @param autoAnswer if <code>true</code> auto-answer headers are added
	 */
	public void originatePeer(
			UUID uuid,
			final String peer,
			final String context,
			final String extension,
			final boolean isUserInput,
			final String callerId,
			final Map<String, String> channelVariables,
			final String[] sipHeaders,
			final int ringingSeconds,
			boolean autoAnswer)
	{
		ActionSender actionSender = StarfaceComponentProvider
				.getInstance()
				.fetch(ActionSender.class);

		// we want to issue an asynchronous originate

		OriginateAction origAction = new OriginateAction();

		origAction.setAsync(true);
		origAction.setCallerId(callerId);
		// set the context and extension to which we are connecting the caller
		origAction.setContext(context);
		origAction.setExten(extension);
		// set the callee
		origAction.setChannel(peer);
		// generally speaking, priority is usually "1"
		origAction.setPriority(1);
		// The manager action takes milliseconds, e.g. the default 30 seconds becomes 30000.
		origAction.setTimeout(TimeUnit.SECONDS.toMillis(ringingSeconds));
		origAction.setActionId(uuid.toString());

		// add the variables and SIP headers
		origAction.setVariables(new HashMap<>());

		// store the uuid in a UCI SIP header
		origAction.getVariables().put("SIPADDHEADER51", "X-UCI_CALLID: " + uuid.toString());

		// add remaining channel variables
		if (channelVariables != null)
		{
			// Caller-supplied variables are added after SIPADDHEADER51, so an entry with that key
			// replaces the UUID header.
			origAction.getVariables().putAll(channelVariables);
		}

		// autoanswer?
		if (autoAnswer)
		{
			String localIp = StarfaceComponentProvider.getInstance()
					.fetch(NetworkConfigurationComponent.class)
					.getLocalIp();
			// The header is chosen by a case-insensitive substring of the channel name. "polycom"
			// is tested first, so a name containing both words gets the Polycom header.
			if (StringUtils.containsIgnoreCase(peer, "polycom"))
			{
				addSipHeader(origAction.getVariables(), "Alert-Info: Auto Answer");
			}
			else if (StringUtils.containsIgnoreCase(peer, "openst"))
			{
				addSipHeader(origAction.getVariables(), "Alert-Info: <http://www.starface.de>;info=alert-autoanswer");
			}
			else
			{
				// answer-after=0 asks the phone to answer with no delay.
				addSipHeader(origAction.getVariables(), "Call-Info: <sip:" + localIp + ">;answer-after=0");
			}
		}

		// store the uuid in a second UCI SIP header
		origAction.getVariables().put("SIPADDHEADER52", "X-UCI_ORIGINATE: " + uuid.toString());

		// send the manager action - we are not interested in a response!
		actionSender.sendManagerAction(origAction, false);
	}

	// Appends one header to the SIPADDHEADER variable, separating headers with a newline. The
	// first header is stored without a leading newline. A null header leaves the map unchanged.
	private static void addSipHeader(Map<String, String> channelVariables, String header)
	{
		if (header == null)
		{
			return;
		}

		String headers = channelVariables.get("SIPADDHEADER");
		if (headers == null) headers = "";
		else headers += "\n";
		headers += header;
		channelVariables.put("SIPADDHEADER", headers);
	}
}
