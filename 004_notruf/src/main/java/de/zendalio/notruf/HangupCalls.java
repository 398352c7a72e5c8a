/*
 * Hangs up active calls through the Asterisk manager interface, choosing channels by a regular
 * expression. execute reads every call from the call model and passes each one to
 * hangupMatchingCall. That method gathers the caller and called channel names, filters them
 * through matchChannelNames, and sends one HangupAction per chosen name via hangupChannel. The
 * pattern field is the only shared state, and an empty pattern lets every channel match.
 * isConference decides whether only the matched channels or all channels of the call are hung up.
 */
package de.zendalio.notruf;

import de.starface.ch.processing.ami.impl.ActionSender;
import de.starface.ch.processing.model.CallModel;
import de.starface.ch.processing.model.data.Call;
import de.starface.ch.processing.model.data.endpoints.Channel;
import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.asteriskjava.manager.action.HangupAction;

@Function(rookieFunction = true, modifiesCalls = true, description = "Kills active calls.")
public class HangupCalls implements IBaseExecutable {

	@InputVar(type = VariableType.STRING, label = "channelNamesToKill", description = "Regex to check channel names and decide whether to kill or not. If no regex is set, hang up all channels.")
	public String channelNamePatternToKill = "";

	public void execute(IRuntimeEnvironment context) throws Exception {

		CallModel callModel = context.provider().fetch(CallModel.class);
		List<Call> calls = callModel.getCallContextMapper().getAllCalls();
		context.getLog().debug(String.format("Found %d active calls.", calls.size()));
		// Logging only reports the mode; the choice between all channels and matching ones is made
		// per name in matchChannelNames, which reads the same field.
		if (StringUtils.isEmpty(channelNamePatternToKill)) {
			context.getLog().debug(String.format("No channel name pattern set. All active channels will be killed."));
		} else {
			context.getLog().debug(String.format("Hang up channels matching %s", channelNamePatternToKill));

		}
		calls.forEach(call -> hangupMatchingCall(context, call));
	}

	/**
	 * Get all channels of a call and hang them up if they match the
	 * configured pattern
	 *
	 */
	private void hangupMatchingCall(IRuntimeEnvironment context, Call call) {

		Channel callerChannel = call.getCaller().getChannel(false);
		// Legs without a channel yield null and are dropped, so the called list and the conference
		// count include only legs that have a channel.
		List<Channel> calledChannels = call.getCalled().stream()
				.map(eachCallLeg -> eachCallLeg.getChannel(false))
				.filter(eachChannel -> eachChannel != null)
				.collect(Collectors.toList());

		List<String> allChannels = calledChannels
				.stream()
				.map(eachCalledChannel -> eachCalledChannel.getName())
				.collect(Collectors.toList());

		// The caller name is appended after the called names and never counts toward the
		// conference test, which looks only at called channels.
		if (callerChannel != null) {
			allChannels.add(callerChannel.getName());
		}

		context.getLog().debug(String.format("All channel names of call %s: %s", call.getId(), String.join(", ", allChannels)));
		List<String> matchedChannels = matchChannelNames(context, allChannels);
		context.getLog().debug(String.format("All matched channel names of call %s: %s", call.getId(), String.join(", ", matchedChannels)));

		/**
		 * In a conference only the matched channels are hung up; otherwise the whole call is hung up as soon as one channel matches.
		 */
		if (isConference(context, calledChannels)) {
			matchedChannels.forEach(eachChannel -> {
				hangupChannel(context, eachChannel);
			});
		} else if (matchedChannels.size() > 0) {
			// Example: caller A and a single called B with a pattern matching only B is not a
			// conference; there is one match, so both A and B are hung up.
			allChannels.forEach(eachChannel -> {
				hangupChannel(context, eachChannel);
			});
		}
	}

	private List<String> matchChannelNames(IRuntimeEnvironment context, List<String> channels) {
		return channels
				.stream()
				.filter(eachChannel -> {
					if (! StringUtils.isEmpty(channelNamePatternToKill)) {
						// String.matches needs the whole name to fit, so "SIP/1" does not match
						// "SIP/1-0001" but "SIP/1.*" does; an invalid regex throws here.
						if (! eachChannel.matches(channelNamePatternToKill)) {
							return false;
						}
					}
					return true;
				}).collect(Collectors.toList());
	}

	private void hangupChannel(IRuntimeEnvironment context, String channelName) {
		context.getLog().debug("Hangup channel " + channelName);

		// The sender is fetched from the global component provider for each channel, not from the
		// context's provider.
		ActionSender actionSender = StarfaceComponentProvider.getInstance().fetch(ActionSender.class);

		actionSender.sendManagerAction(new HangupAction(channelName), false);
	}


	private boolean isConference(IRuntimeEnvironment context, List<Channel> calledChannels) {
		boolean result = true;
		// Two or more called channels count as a conference. For caller A with called B and C,
		// only the matched names are hung up.
		if (calledChannels == null || calledChannels.size() <= 1) {
			result = false;
		}
		return result;
	}

}
