/*
 * Checks that HangupCalls matches its pattern against whole channel names exactly as given, on the
 * two calls in CALLS.
 */
package de.zendalio.notruf;

import de.vertico.starface.module.core.runtime.Console;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NotrufTest {

	private static final String CALLS = "pbx.calls=SIP/1001-0001>SIP/2001-0002;SIP/1002-0003>SIP/2002-0004,SIP/2003-0005";

	@Test
	void hangupCallsUsesThePatternAsItIs() throws Exception {
		// SIP/1001 alone ends nothing, since no channel is named just that; the full SIP/1001-0001
		// ends both legs, called leg first.
		assertEquals(0, Console.hungUp(Console.run(CALLS, "de.zendalio.notruf.HangupCalls", "channelNamePatternToKill=SIP/1001")).size());
		String out = Console.run(CALLS, "de.zendalio.notruf.HangupCalls", "channelNamePatternToKill=SIP/1001-0001");
		assertEquals(Arrays.asList("SIP/2001-0002", "SIP/1001-0001"), Console.hungUp(out));
	}

	@Test
	void hangupCallsInAConferenceEndsOnlyTheMatchedChannel() throws Exception {
		// The .* lets SIP/2002 reach its suffixed channel, and in the three-party call only that
		// leg is expected to end.
		String out = Console.run(CALLS, "de.zendalio.notruf.HangupCalls", "channelNamePatternToKill=SIP/2002.*");
		assertEquals(Arrays.asList("SIP/2002-0004"), Console.hungUp(out));
	}

	@Test
	void hangupCallsWithoutPatternEndsEveryChannelAndSkipsLegsWithoutChannel() throws Exception {
		String out = Console.run("pbx.calls=>,SIP/2001-0002;SIP/1002-0003>SIP/2002-0004,SIP/2003-0005", "de.zendalio.notruf.HangupCalls");
		assertEquals(Arrays.asList("SIP/2001-0002", "SIP/2002-0004", "SIP/2003-0005", "SIP/1002-0003"), Console.hungUp(out));
	}
}
