package de.zendalio.notruf;

import de.vertico.starface.module.core.runtime.ModuleRuntime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NotrufTest {

	private static final String CALLS = "pbx.calls=SIP/1001-0001>SIP/2001-0002;SIP/1002-0003>SIP/2002-0004,SIP/2003-0005";

	static String run(String... steps) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			new ModuleRuntime().run(steps);
		} finally {
			System.setOut(console);
		}
		return out.toString("UTF-8");
	}

	static List<String> hungUp(String out) {
		List<String> channels = new ArrayList<>();
		Matcher m = Pattern.compile("HangupAction\\[action='Hangup',channel='([^']*)'").matcher(out);
		while (m.find()) {
			channels.add(m.group(1));
		}
		return channels;
	}

	@Test
	void hangupCallsUsesThePatternAsItIs() throws Exception {
		assertEquals(0, hungUp(run(CALLS, "de.zendalio.notruf.HangupCalls", "channelNamePatternToKill=SIP/1001")).size());
		String out = run(CALLS, "de.zendalio.notruf.HangupCalls", "channelNamePatternToKill=SIP/1001-0001");
		assertEquals(Arrays.asList("SIP/2001-0002", "SIP/1001-0001"), hungUp(out));
	}

	@Test
	void hangupCallsInAConferenceEndsOnlyTheMatchedChannel() throws Exception {
		String out = run(CALLS, "de.zendalio.notruf.HangupCalls", "channelNamePatternToKill=SIP/2002.*");
		assertEquals(Arrays.asList("SIP/2002-0004"), hungUp(out));
	}

	@Test
	void hangupCallsWithoutPatternEndsEveryChannelAndSkipsACallerWithoutChannel() throws Exception {
		String out = run("pbx.calls=>SIP/2001-0002;SIP/1002-0003>SIP/2002-0004,SIP/2003-0005", "de.zendalio.notruf.HangupCalls");
		assertEquals(Arrays.asList("SIP/2001-0002", "SIP/2002-0004", "SIP/2003-0005", "SIP/1002-0003"), hungUp(out));
	}
}
