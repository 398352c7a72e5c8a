/*
 * Hangs up active calls on the PBX. It reads the current calls from CallModel and collects the
 * channel names of each call's caller leg and of its other legs. If any of those names matches the
 * pattern, or no pattern is set, it sends an AMI Hangup for every channel of that call. A failure
 * on one call is logged as a warning with its stack trace, and the remaining calls are still
 * processed.
 */
package de.zendalio.notruf;

import de.starface.callhandling.asteriskmodel.Channel;
import de.starface.callhandling.callmodel.Call;
import de.starface.callhandling.callmodel.CallLeg;
import de.starface.callhandling.callmodel.CallModel;
import de.starface.ch.processing.ami.impl.ActionSender;
import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.asteriskjava.manager.action.HangupAction;

@Function(rookieFunction = true, modifiesCalls = true, description = "Kills active calls.")
public class HangupCalls implements IBaseExecutable {

	@InputVar(type = VariableType.STRING, label = "channelNamesToKill", description = "Regex to check channel names and decide whether to kill or not. If no regex is set, hang up all channels.")
	public String channelNamePatternToKill = "";

	public void execute(IRuntimeEnvironment context) throws Exception {
		CallModel callModel = context.provider().fetch(CallModel.class);

		Map<UUID, Call> calls = callModel.getCurrentCalls();
		context.getLog().debug(String.format("Found %d active calls.", calls.size()));

		if (StringUtils.isEmpty(channelNamePatternToKill)) {
			context.getLog().debug(String.format("No channel name pattern set. All active channels will be killed."));
		} else {
			// Allows an optional "-" plus alphanumerics after the pattern, because String.matches
			// needs the whole name to match; for example, "SIP/1323" then matches
			// "SIP/1323-0000001a".
			channelNamePatternToKill = channelNamePatternToKill + "(-[a-zA-Z0-9]*)?";
			context.getLog().debug(String.format("Hang up channels matching %s", channelNamePatternToKill));
		}

		calls.values().forEach((call) -> {
			// The try sits inside the loop, so an exception only skips the call it came from.
			try {
				hangupMatchingCall(context, call);
			} catch (Exception e) {
				context.getLog().warn(convertExceptionStrackTrace(e));
			}
		});
	}

	private void hangupMatchingCall(final IRuntimeEnvironment context, final Call call) {
		// A one-element stream over the caller leg; legs without a channel are dropped before
		// their names are read.
		List<String> callerChannels = Stream.of(call.getCaller()).map(CallLeg::getChannel)
				.filter(channel -> channel != null)
				.map(Channel::getName).collect(Collectors.toList());

		// Other legs are told apart from the caller leg by reference, so the caller's channel is
		// not listed twice.
		List<String> calledChannels = call.getAllCallLegs().values().stream().filter(leg -> leg != call.getCaller()).map(CallLeg::getChannel)
				.filter(channel -> channel != null)
				.map(Channel::getName).collect(Collectors.toList());

		List<String> allChannels = new ArrayList<String>();
		allChannels.addAll(callerChannels);
		allChannels.addAll(calledChannels);
		context.getLog()
				.debug(String.format("All channel names of call %s: %s", call.getCallUuid(), String.join(", ", allChannels)));

		List<String> matchedChannels = matchChannelNames(context, allChannels);
		context.getLog().debug(
				String.format("All matched channel names of call %s: %s", call.getCallUuid(), String.join(", ", matchedChannels)));
		// A single match is enough to hang up every channel of the call, not only the matched
		// ones, so the whole call ends.
		if (matchedChannels.size() > 0) {
			allChannels.forEach(eachChannel -> hangupChannel(context, eachChannel));
		}
	}

	private List<String> matchChannelNames(final IRuntimeEnvironment context, final List<String> channels) {
		// An empty pattern keeps every name, which is how "hang up everything" is handled.
		return channels.stream()
				.filter(eachChannel -> StringUtils.isEmpty(channelNamePatternToKill)
						|| eachChannel.matches(channelNamePatternToKill))
				.collect(Collectors.toList());
	}

	private void hangupChannel(final IRuntimeEnvironment context, final String channelName) {
		context.getLog().debug("Hangup channel " + channelName);
		// The name is logged first, but a blank name sends no action.
		if (StringUtils.isBlank(channelName)) {
			return;
		}

		ActionSender actionSender = StarfaceComponentProvider.getInstance().fetch(ActionSender.class);
		actionSender.sendManagerAction(new HangupAction(channelName), false);
	}

	/**
	 * Renders the full stack trace into a string so it can be written to the module log.
	 */
	public static String convertExceptionStrackTrace(final Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
