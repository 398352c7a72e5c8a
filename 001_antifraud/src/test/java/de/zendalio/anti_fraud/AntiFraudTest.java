/*
 * Runs GetPeerHash and GetPhoneName through Console.run with a pbx.channel setting and checks the
 * name = value lines they print.
 */
package de.zendalio.anti_fraud;

import de.vertico.starface.module.core.runtime.Console;


import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The peer lookup runs stubs/bin/asterisk on stubs/src/test/resources/sip-peers (see the root pom). */
class AntiFraudTest {

	/**
	 * The expected hash is String.hashCode of the IP followed directly by the useragent, with
	 * nothing between them.
	 */
	@Test
	void getPeerHashHashesIpAndUseragentOfTheCallersPeer() throws Exception {
		String out = Console.run("pbx.channel=SIP/1001-0000002a", "de.zendalio.anti_fraud.GetPeerHash");
		assertTrue(out.contains("peerIp = 127.0.0.10\npeerUseragent = Yealink SIP-T46S 66.85.0.5\nphoneName = 1001\n"), out);
		assertTrue(out.contains("peerHash = " + "127.0.0.10Yealink SIP-T46S 66.85.0.5".hashCode() + "\n"));
	}

	/**
	 * Channels 1002 and 1003 each lack one value, and the message names the value that is there;
	 * for 1009 only the zero hash is checked.
	 */
	@Test
	void getPeerHashIsZeroWithoutIpOrUseragentOrPeer() throws Exception {
		String noIp = Console.run("pbx.channel=SIP/1002-0000002b", "de.zendalio.anti_fraud.GetPeerHash");
		assertTrue(noIp.contains("No peerIP! Peer Useragent is Snom 300") && noIp.contains("peerHash = 0\n"));
		String noUseragent = Console.run("pbx.channel=SIP/1003-0000002c", "de.zendalio.anti_fraud.GetPeerHash");
		assertTrue(noUseragent.contains("No peerUseragent! PeerIP is 127.0.0.11") && noUseragent.contains("peerHash = 0\n"));
		assertTrue(Console.run("pbx.channel=SIP/1009-0000002d", "de.zendalio.anti_fraud.GetPeerHash").contains("peerHash = 0\n"));
	}

	/**
	 * Only the first SIP/ is dropped, while the -0000002a suffix is still cut:
	 * SIP/SIP/1001-0000002a gives SIP/1001.
	 */
	@Test
	void getPhoneNameDropsTheSipPrefixOnce() throws Exception {
		assertTrue(Console.run("pbx.channel=SIP/1001-0000002a", "de.zendalio.anti_fraud.GetPhoneName").contains("phoneName = 1001\n"));
		assertTrue(Console.run("pbx.channel=SIP/SIP/1001-0000002a", "de.zendalio.anti_fraud.GetPhoneName").contains("phoneName = SIP/1001\n"));
	}
}
