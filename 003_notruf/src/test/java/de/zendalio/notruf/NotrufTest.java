/*
 * Runs HangupCalls, HangupChannel and CallPhoneAndPutInConference through Console.run, then checks
 * which channels Console.hungUp finds ended and which fields the originate action prints. Here
 * HangupCalls ends every leg of a call that has a matching channel, each channel once, in call
 * order with the caller first. The originate tests read the action id from the output and expect
 * it again in the added SIP headers.
 */
package de.zendalio.notruf;

import de.vertico.starface.module.core.runtime.Console;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NotrufTest {

	private static final String CALLS = "pbx.calls=SIP/1001-0001>SIP/2001-0002;SIP/1002-0003>SIP/2002-0004,SIP/2003-0005";
	private static final String ORIGINATE = "de.zendalio.notruf.CallPhoneAndPutInConference";

	@Test
	void hangupCallsEndsTheWholeCallOfAMatchedChannelOnceWithOrWithoutSuffix() throws Exception {
		String out = Console.run(CALLS, "de.zendalio.notruf.HangupCalls", "channelNamePatternToKill=SIP/1001");
		// SIP/1001 has no suffix yet matches SIP/1001-0001; the caller is listed before its called
		// leg.
		assertEquals(Arrays.asList("SIP/1001-0001", "SIP/2001-0002"), Console.hungUp(out));
	}

	@Test
	void hangupCallsHasNoConferenceRuleAndEndsTheWholeCall() throws Exception {
		String out = Console.run(CALLS, "de.zendalio.notruf.HangupCalls", "channelNamePatternToKill=SIP/2002");
		// SIP/2002 matches one called leg of the three-party call, yet all three of its channels
		// are expected, caller first.
		assertEquals(Arrays.asList("SIP/1002-0003", "SIP/2002-0004", "SIP/2003-0005"), Console.hungUp(out));
	}

	@Test
	void hangupCallsWithoutPatternEndsEveryChannelAndSkipsLegsWithoutChannel() throws Exception {
		// The empty caller of the first call and the empty called entry of the second are passed
		// over without any [WARN] line, which leaves the three named channels in the order they
		// appear.
		String out = Console.run("pbx.calls=>SIP/2001-0002;SIP/1002-0003>,SIP/2002-0004", "de.zendalio.notruf.HangupCalls");
		assertFalse(out.contains("[WARN]"));
		assertEquals(Arrays.asList("SIP/2001-0002", "SIP/1002-0003", "SIP/2002-0004"), Console.hungUp(out));
	}

	@Test
	void hangupChannelSendsOneHangupAndNothingForABlankName() throws Exception {
		assertEquals(Arrays.asList("SIP/1001-0001"), Console.hungUp(Console.run("de.zendalio.notruf.HangupChannel", "channelName=SIP/1001-0001")));
		// An empty channel name must send no hangup action at all.
		assertEquals(0, Console.hungUp(Console.run("de.zendalio.notruf.HangupChannel", "channelName=")).size());
	}

	@Test
	void callPhoneSendsAnAsyncOriginateWithAutoAnswerHeader() throws Exception {
		String out = Console.run(ORIGINATE, "phoneToCall=SIP/1001", "contextNameConfBridge=conference", "extensionConfBridge=100",
				"autoAnswer=true", "callerID=Emergency");
		// The id must have 36 lowercase hex digits and dashes, as a UUID string does.
		Matcher id = Pattern.compile("actionid='([0-9a-f-]{36})'").matcher(out);
		assertTrue(id.find());
		for (String expected : new String[] { "channel='SIP/1001'", "context='conference'", "exten='100'", "priority='1'",
				"timeout='30000'", "async='true'", "callerid='Emergency'", "SIPADDHEADER51=X-UCI_CALLID: " + id.group(1),
				"SIPADDHEADER52=X-UCI_ORIGINATE: " + id.group(1), "SIPADDHEADER=Call-Info: <sip:" }) {
			assertTrue(out.contains(expected), expected);
		}
		assertTrue(out.contains(">;answer-after=0"));
	}

	@Test
	void autoAnswerHeaderFollowsThePhoneNameAndIsLeftOutWhenNotWanted() throws Exception {
		assertTrue(Console.run(ORIGINATE, "phoneToCall=SIP/1001.PolyCom", "autoAnswer=true").contains("SIPADDHEADER=Alert-Info: Auto Answer"));
		assertTrue(Console.run(ORIGINATE, "phoneToCall=SIP/1001.openstage", "autoAnswer=true")
				.contains("SIPADDHEADER=Alert-Info: <http://"));
		// The check for SIPADDHEADER= passes over the numbered SIPADDHEADER51= and 52= entries, so
		// it only rules out the unnumbered auto-answer header.
		assertFalse(Console.run(ORIGINATE, "phoneToCall=SIP/1001", "autoAnswer=false").contains("SIPADDHEADER="));
	}
}
