/*
 * Identifies the calling SIP peer by its IP address and user agent during an AGI call. The
 * caller's peer name, without its SIP/ prefix, is used to run Asterisk's "sip show peer" command.
 * Two regexes pull the IP and the user agent from that output. The String hash of their
 * concatenation becomes peerHash, or 0 when either value is missing. The private helper fills all
 * four outputs as side effects.
 */
package de.zendalio.starface6.module.antifraud;

import de.vertico.starface.helpers.SystemUtils;
import de.vertico.starface.module.core.runtime.IAGIJavaExecutable;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Function(
        name = "GetPeerHash",
        rookieFunction = true,
        description = ""
)
public class GetPeerHash implements IAGIJavaExecutable {
    @OutputVar(label = "Peer Hash", description = "Description of peer (useragent and ip address)")
    public int peerHash;

    @OutputVar(label = "Peer IP", description = "")
    public String peerIp = null;

    @OutputVar(label = "Peer Useragent", description = "")
    public String peerUseragent = null;

    @OutputVar(label = "SipAccountName", description = "")
    public String phoneName;

    /**
     * The %s is replaced with the phone name, and the parts are passed as separate array elements,
     * so "sip show peer <name>" reaches -rx as one argument.
     */
    private static String[] PEER_COMMAND = new String[]{"asterisk", "-rx", "sip show peer %s"};
    /**
     * MULTILINE lets ^ match at each line start. The pattern captures a dotted IPv4 address
     * following a colon and whitespace on a line containing "Addr->IP".
     */
    private static Pattern PEER_IP_PATTERN = Pattern.compile("(?:.*)(?:^.*Addr->IP.*:\\s)([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)(?:.*)", Pattern.MULTILINE);
    /**
     * Captures the rest of the line after the colon and whitespace on a line containing
     * "Useragent".
     */
    private static Pattern PEER_USERAGENT_PATTERN = Pattern.compile("(?:.*)(?:^.*Useragent.*:\\s)(.*$)(?:.*)", Pattern.MULTILINE);

    @Override
    public void execute(IAGIRuntimeEnvironment context) throws Exception {
        peerHash = getPeerHash(context);
    }

    private int getPeerHash(IAGIRuntimeEnvironment context) {
        //Get raw Peername and turn into phoneName
        phoneName = context.getModelCall().getCaller().getPeerName().replaceFirst("SIP/", "");
        String peer = SystemUtils.executeWithOutput(
                new String[]{
                        PEER_COMMAND[0],
                        PEER_COMMAND[1],
                        String.format(PEER_COMMAND[2], phoneName)
                });

        Matcher mip = PEER_IP_PATTERN.matcher(peer);
        if (mip.find()) peerIp = mip.group(1);

        Matcher mua = PEER_USERAGENT_PATTERN.matcher(peer);
        if (mua.find()) peerUseragent = mua.group(1);

        // Both values must be present, because the hash is taken over IP followed directly by user
        // agent.
        if ( (peerIp != null) && (peerUseragent != null) ) {
            int hash = peerIp.concat(peerUseragent).hashCode();
            context.getLog().debug("Phone: " + phoneName + " -> " + "IP: " + peerIp + " " + "Useragent: " + peerUseragent + " " + "Hash: " + hash);
            return hash;
        } else {
            if (peerIp != null) context.getLog().debug("No peerUseragent! PeerIP is " + peerIp);
            if (peerUseragent != null) context.getLog().debug("No peerIP! Peer Useragent is " + peerUseragent);
            return 0;
        }
    }
}
