/*
 * Identifies the SIP phone behind the calling channel and turns its registered IP address and user
 * agent into one integer fingerprint for the call flow. execute hands off to getPeerHash, which
 * finds the call through ModuleBusinessObject and works out the account name. It then runs the
 * asterisk CLI peer query and scans that output with two regular expressions. The account name, IP
 * and user agent are stored in their output fields as they are found.
 */
package de.zendalio.anti_fraud;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.vertico.starface.helpers.SystemUtils;
import de.vertico.starface.module.core.runtime.IAGIJavaExecutable;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Function(name = "GetPeerHash", rookieFunction = true, description = "")
public class GetPeerHash implements IAGIJavaExecutable {

        @OutputVar(label = "Peer Hash", description = "Description of peer (useragent and ip address)")
        public int peerHash;

        @OutputVar(label = "Peer IP", description = "")
        public String peerIp = null;

        @OutputVar(label = "Peer Useragent", description = "")
        public String peerUseragent = null;

        @OutputVar (label = "SipAccountName", description = "")
        public String phoneName;


    /**
     * Only the third element holds a %s, and the account name replaces it.
     */
    private static String[] PEER_COMMAND = {"asterisk", "-rx", "sip show peer %s"};

    /**
     * Finds the first line containing Addr->IP; group 1 keeps only the four dotted numbers after
     * the colon and whitespace.
     */
    private static Pattern PEER_IP_PATTERN = Pattern.compile("(?:.*)(?:^.*Addr->IP.*:\\s)([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)(?:.*)", Pattern.MULTILINE);

    /**
     * Group 1 is the rest of the first Useragent line after its colon and whitespace.
     */
    private static Pattern PEER_USERAGENT_PATTERN = Pattern.compile("(?:.*)(?:^.*Useragent.*:\\s)(.*$)(?:.*)", Pattern.MULTILINE);


    @Override
    public void execute(IAGIRuntimeEnvironment context) throws Exception {
        // The other output fields are filled as side effects of getPeerHash.
        peerHash = getPeerHash(context);
    }

        // Hash of the peer's IP and user agent as reported by the asterisk CLI; 0 if either is missing
        private int getPeerHash(IAGIRuntimeEnvironment context){

                ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
                PojoCall call = mbo.getPojoCallByChannelName(context.getCallerChannelName());
                // For example, SIP/1001 becomes 1001.
                phoneName = call.getCaller().getPeerName().replaceFirst("SIP/", "");
                // A new array is built so the shared template keeps its placeholder.
                String peer = SystemUtils.executeWithOutput(new String[]{PEER_COMMAND[0], PEER_COMMAND[1], String.format(PEER_COMMAND[2], phoneName)});
                Matcher mip = PEER_IP_PATTERN.matcher(peer);
                if (mip.find()) {
                        peerIp = mip.group(1);
                }
                Matcher mua = PEER_USERAGENT_PATTERN.matcher(peer);
                if (mua.find()) {
                        peerUseragent = mua.group(1);
                }
                if (peerIp != null && peerUseragent != null) {
                        int hash = peerIp.concat(peerUseragent).hashCode();
                        context.getLog().debug("Phone: " + phoneName + " -> IP: " + peerIp + " Useragent: " + peerUseragent + " Hash: " + hash);
                        return hash;
                }
                else if (peerIp != null) {
                        context.getLog().debug("No peerUseragent! PeerIP is " + peerIp);
                }
                else if (peerUseragent != null) {
                        context.getLog().debug("No peerIP! Peer Useragent is " + peerUseragent);
                }
                return 0;

        }


}
