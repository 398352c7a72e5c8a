/*
 * Starts an asynchronous Asterisk manager Originate that rings one channel and, once it answers,
 * sends it into the given dialplan context and extension at priority 1. execute passes the input
 * fields to originatePeer, together with fixed defaults: a 30 second ring time, an empty channel
 * variable map and a fresh random UUID. originatePeer builds the action and adds SIP header
 * channel variables that carry the UUID. If auto answer is set, it also adds a header chosen by
 * the channel name, then hands the action to the ActionSender component.
 */
package de.zendalio.notruf;

import de.starface.ch.processing.ami.impl.ActionSender;
import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.helpers.network.NetworkConfigurationComponent;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.asteriskjava.manager.action.OriginateAction;

@Function(rookieFunction = true, description = "Calls SIP phones and puts them in a common conference room.")
public class CallPhoneAndPutInConference implements IBaseExecutable {

    @InputVar(label = "Phone to call", type = VariableType.STRING, description = "(e.g. SIP/1323.ylnkt46)")
    public String phoneToCall;

    @InputVar(label = "Dialplan context", type = VariableType.STRING, description = "Context that will be called with secified phone")
    public String contextNameConfBridge;

    @InputVar(label = "Dialplan extension", type = VariableType.STRING, description = "Extension in context that will be called")
    public String extensionConfBridge;

    @InputVar(label = "Auto Answer", type = VariableType.BOOLEAN, description = "If true, called devices will auto answer.")
    public boolean autoAnswer;

    @InputVar(label = "callerID", type = VariableType.STRING, description = "Callers name that is shown in callees display.")
    public String callerID;

    @OutputVar(label = "createdChannelName", type = VariableType.STRING, description = "Name of the create channel.")
    public String createdChannelName;

    private int ringingSeconds = 30;
    private String[] sipHeaders = new String[]{};
    /**
     * Empty map, so execute adds no extra channel variables beyond the headers set in
     * originatePeer.
     */
    private HashMap<String, String> channelVariables = new HashMap<>();
    private boolean isUserInput = false;

    /**
     * Executes the function.
     * 
     * @param context
     *            Runtime environment with all useful information and methods.
     * @throws Exception
     *             Any uncatched exception.
     */
    @SuppressWarnings("unchecked")
    public void execute( final IRuntimeEnvironment context ) throws Exception {

        // A new random UUID per run serves as the manager ActionID and as the value of both X-UCI
        // headers, so the action and the resulting SIP INVITE carry the same identifier.
        originatePeer(UUID.randomUUID(), phoneToCall, contextNameConfBridge, extensionConfBridge, isUserInput, callerID,
                channelVariables, sipHeaders, ringingSeconds, autoAnswer);
    }

    public void originatePeer( final UUID uuid, final String peer, final String context, final String extension,
            final boolean isUserInput, final String callerId, final Map<String, String> channelVariables,
            final String[] sipHeaders, final int ringingSeconds, final boolean autoAnswer ) {
        ActionSender actionSender = StarfaceComponentProvider.getInstance().fetch(ActionSender.class);

        OriginateAction origAction = new OriginateAction();
        // With Async set, the manager answers as soon as the call is queued instead of waiting
        // until the phone answers or the ring timeout ends.
        origAction.setAsync(true);
        origAction.setCallerId(callerId);
        origAction.setContext(context);
        origAction.setExten(extension);
        origAction.setChannel(peer);
        origAction.setPriority(1);
        // Set ring timeout
        origAction.setTimeout(TimeUnit.SECONDS.toMillis(ringingSeconds));
        // Set ActionID
        origAction.setActionId(uuid.toString());
        // Set channel variables
        origAction.setVariables(new HashMap<String, String>());

        // Add 'Call-ID' header to INVITE
        origAction.getVariables().put("SIPADDHEADER51", "X-UCI_CALLID: " + uuid.toString());

        if (channelVariables != null) {
            // This copy runs after SIPADDHEADER51 is set, so a caller-supplied entry with that key
            // would replace the Call-ID header, while SIPADDHEADER52 is written later and always
            // wins.
            origAction.getVariables().putAll(channelVariables);
        }

        if (autoAnswer) {
            String localIp = StarfaceComponentProvider.getInstance().fetch(NetworkConfigurationComponent.class)
                    .getLocalIp();
            // The header is chosen by a case-insensitive substring of the channel name:
            // "SIP/1323.polycom" gets "Alert-Info: Auto Answer", a name containing "openst" gets
            // the alert-autoanswer Alert-Info, and any other gets a Call-Info header with the
            // local IP and answer-after=0.
            if (StringUtils.containsIgnoreCase(peer, "polycom")) {
                addSipHeader(origAction.getVariables(), "Alert-Info: Auto Answer");
            } else if (StringUtils.containsIgnoreCase(peer, "openst")) {
                addSipHeader(origAction.getVariables(), "Alert-Info: <http://www.starface.de>;info=alert-autoanswer");
            } else {
                addSipHeader(origAction.getVariables(), "Call-Info: <sip:" + localIp + ">;answer-after=0");
            }
        }

        // Add 'X-UCI_ORIGINATE' header
        origAction.getVariables().put("SIPADDHEADER52", "X-UCI_ORIGINATE: " + uuid.toString());

        // Send the ORIGINATE
        actionSender.sendManagerAction(origAction, false);
    }

    /**
     * Appends one header to the SIPADDHEADER variable, separated by a newline; a null header
     * changes nothing. For example, with "A" already present, adding "B" stores "A\nB", and with
     * no entry it stores just "B".
     */
    private static void addSipHeader( final Map<String, String> channelVariables, String header ) {
        if (header == null) {
            return;
        }

        String headers = channelVariables.get("SIPADDHEADER");
        if (headers == null) {
            headers = "";
        } else {
            headers += "\n";
        }
        headers += header;

        channelVariables.put("SIPADDHEADER", headers);
    }
}
