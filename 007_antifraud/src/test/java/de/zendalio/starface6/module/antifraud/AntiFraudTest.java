/*
 * Runs the anti-fraud functions through Console.run and checks their output: the peer lookup and
 * phone name of a SIP channel, blacklisting an IP address, suspending a SIP account and switching
 * off autoprovisioning.
 */
package de.zendalio.starface6.module.antifraud;

import de.vertico.starface.module.core.runtime.Console;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The peer lookup runs stubs/bin/asterisk on stubs/src/test/resources/sip-peers (see the root pom). */
class AntiFraudTest {

	@Test
	void getPeerHashHashesIpAndUseragentOfTheCallersPeer() throws Exception {
		String out = Console.run("pbx.channel=SIP/1001-0000002a", "de.zendalio.starface6.module.antifraud.GetPeerHash");
		assertTrue(out.contains("peerIp = 127.0.0.10\npeerUseragent = Yealink SIP-T46S 66.85.0.5\nphoneName = 1001\n"), out);
		// The hash is String.hashCode of the IP directly followed by the useragent.
		assertTrue(out.contains("peerHash = " + "127.0.0.10Yealink SIP-T46S 66.85.0.5".hashCode() + "\n"));
	}

	@Test
	void getPeerHashIsZeroWithoutIpOrUseragentOrPeer() throws Exception {
		// Channel 1002 lacks an IP and 1003 a useragent, and each message names the value that is
		// there; for 1009 only the zero hash is checked.
		String noIp = Console.run("pbx.channel=SIP/1002-0000002b", "de.zendalio.starface6.module.antifraud.GetPeerHash");
		assertTrue(noIp.contains("No peerIP! Peer Useragent is Snom 300") && noIp.contains("peerHash = 0\n"));
		String noUseragent = Console.run("pbx.channel=SIP/1003-0000002c", "de.zendalio.starface6.module.antifraud.GetPeerHash");
		assertTrue(noUseragent.contains("No peerUseragent! PeerIP is 127.0.0.11") && noUseragent.contains("peerHash = 0\n"));
		assertTrue(Console.run("pbx.channel=SIP/1009-0000002d", "de.zendalio.starface6.module.antifraud.GetPeerHash").contains("peerHash = 0\n"));
	}

	@Test
	void getPhoneNameDropsTheSipPrefixOnce() throws Exception {
		assertTrue(Console.run("pbx.channel=SIP/1001-0000002a", "de.zendalio.starface6.module.antifraud.GetPhoneName").contains("phoneName = 1001\n"));
		// Only the first SIP/ goes, while the -0000002a suffix is still cut off.
		assertTrue(Console.run("pbx.channel=SIP/SIP/1001-0000002a", "de.zendalio.starface6.module.antifraud.GetPhoneName").contains("phoneName = SIP/1001\n"));
	}

	@Test
	void blockIpBlacklistsTheAddressForSipForTwelveHours() throws Exception {
		String out = Console.run("de.zendalio.starface6.module.antifraud.BlockIP", "ipAddress=203.0.113.5");
		// The two capture groups hold the start and end of the entry in the text form that
		// Timestamp.valueOf parses.
		Matcher entry = Pattern.compile("IP blacklisted: 203.0.113.5 for SIP \\(Sampleworks AntiFraud\\) from (.+) until (.+)").matcher(out);
		assertTrue(entry.find(), out);
		// toHours truncates, so a span a few minutes over twelve hours also passes.
		long hours = Duration.between(Timestamp.valueOf(entry.group(1)).toInstant(), Timestamp.valueOf(entry.group(2)).toInstant()).toHours();
		assertTrue(hours == 12);
	}

	@Test
	void deactivateSipAccountSuspendsTheAccountAndReloadsAsterisk() throws Exception {
		String out = Console.run("pbx.phones=1001,1002", "de.zendalio.starface6.module.antifraud.DeactivateSipAccount", "phoneName=1001");
		// The line reporting the suspension and the reload must come directly before the INFO log
		// line for the same account.
		assertTrue(out.contains("SIP account 1001 suspended = true; Asterisk reloaded\n[INFO] Security - Suspending sip account 1001"), out);
	}

	@Test
	void deactivateAutoprovisioningSwitchesItOff() throws Exception {
		assertTrue(Console.run("de.zendalio.starface6.module.antifraud.DeactivateAutoprovisioning").contains("Autoprovisioning switched off"));
	}
}
