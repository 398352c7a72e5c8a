package de.vertico.starface.module.core.runtime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the runner and the stand-in PBX print while tests run the parts' functions. */
public final class Console {

	public interface Action {
		void run() throws Exception;
	}

	private Console() {
	}

	/** Plays the steps as stubs/run does, on a new runtime, and returns what was printed. */
	public static String run(String... steps) throws Exception {
		return capture(() -> new ModuleRuntime().run(steps));
	}

	public static synchronized String capture(Action action) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(console);
		}
		return out.toString("UTF-8");
	}

	/** The channels of the hangup actions the AMI link printed, in order. */
	public static List<String> hungUp(String out) {
		List<String> channels = new ArrayList<>();
		Matcher m = Pattern.compile("HangupAction\\[action='Hangup',channel='([^']*)'").matcher(out);
		while (m.find()) {
			channels.add(m.group(1));
		}
		return channels;
	}
}
