/*
 * Hangs up active calls whose channel names match a regex given as input, or every active call
 * when no regex is set. execute fetches all calls from the call model and extends the regex, then
 * hands each call to hangupMatchingCall. That method collects the names of the called and caller
 * channels, filters them through matchChannelNames and sends an Asterisk manager HangupAction for
 * each chosen name. The regex lives in channelNamePatternToKill, which execute rewrites and
 * matchChannelNames later reads, so the rewrite must happen before any call is processed.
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

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.asteriskjava.manager.action.HangupAction;

/**
 * Kill active calls that match the given channel-name pattern.
 *
 */
@Function(
		rookieFunction = true,
		modifiesCalls = true,
		description = "Kills active calls."
)
public class HangupCalls implements IBaseExecutable {

	@InputVar(
			type = VariableType.STRING,
			label = "channelNamesToKill",
			description = "Regex to check channel names and decide whether to kill or not. If no regex is set, hang up all channels."
	)
	public String channelNamePatternToKill = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		final CallModel callModel = context.provider().fetch(CallModel.class);
		final List<Call> calls = callModel.getCallContextMapper().getAllCalls();
		context.getLog().debug(String.format("Found %d active calls.", calls.size()));
		if (StringUtils.isEmpty(channelNamePatternToKill)) {
			context.getLog().debug(String.format("No channel name pattern set. All active channels will be killed."));
		} else {
			// The optional suffix lets a bare name also match channel names carrying a dash and an
			// alphanumeric id, because String.matches needs the whole name to match; for example,
			// "SIP/1323" becomes "SIP/1323(-[a-zA-Z0-9]*)?", which matches both "SIP/1323" and
			// "SIP/1323-00ab".
			channelNamePatternToKill = channelNamePatternToKill + "(-[a-zA-Z0-9]*)?";
			context.getLog().debug(String.format("Hang up channels matching %s", channelNamePatternToKill));
		}
		calls.forEach(call -> {
			// Each call gets its own try, so an exception on one call is logged as a warning and
			// the remaining calls are still processed.
			try {
				hangupMatchingCall(context, call);
			} catch (Exception e) {
				context.getLog().warn(convertExceptionStrackTrace(e));
			}
		});
	}

	private void hangupMatchingCall(IRuntimeEnvironment context, Call call) {
		// A leg without a channel gives null here; the called channels filter nulls out, and the
		// caller is checked before its name is added.
		final Channel callerChannel = call.getCaller().getChannel(false);
		final List<Channel> calledChannels = call.getCalled().stream()
				.map(eachCallLeg -> eachCallLeg.getChannel(false))
				.filter(eachChannel -> eachChannel != null)
				.collect(Collectors.toList());
		List<String> allChannels = calledChannels.stream()
				.map(eachCalledChannel -> eachCalledChannel.getName())
				.collect(Collectors.toList());
		if (callerChannel != null) {
			allChannels.add(callerChannel.getName());
		}
		context.getLog().debug(String.format("All channel names of call %s: %s", call.getId(), String.join(", ", allChannels)));

		final List<String> matchedChannels = matchChannelNames(context, allChannels);
		context.getLog().debug(String.format("All matched channel names of call %s: %s", call.getId(), String.join(", ", matchedChannels)));

		// With several called channels, only the matched channels leave and the others stay connected.
		// With one, a single match hangs up every channel of the call, caller included.
		if (isConference(context, calledChannels)) {
			matchedChannels.forEach(eachChannel -> hangupChannel(context, eachChannel));
		} else if (matchedChannels.size() > 0) {
			allChannels.forEach(eachChannel -> hangupChannel(context, eachChannel));
		}
	}

	/**
	 * An empty pattern keeps every name; otherwise a name is kept only if it matches the whole
	 * pattern.
	 */
	private List<String> matchChannelNames(IRuntimeEnvironment context, List<String> channels) {
		return channels.stream()
				.filter(eachChannel -> StringUtils.isEmpty(channelNamePatternToKill) || eachChannel.matches(channelNamePatternToKill))
				.collect(Collectors.toList());
	}

	private void hangupChannel(IRuntimeEnvironment context, String channelName) {
		context.getLog().debug("Hangup channel " + channelName);
		if (StringUtils.isBlank(channelName)) {
			return;
		}

		ActionSender actionSender = StarfaceComponentProvider.getInstance().fetch(ActionSender.class);
		actionSender.sendManagerAction(new HangupAction(channelName), false);
	}

	/**
	 * True only for two or more called channels; a null list, an empty list or a single called
	 * channel counts as an ordinary call.
	 */
	private boolean isConference(IRuntimeEnvironment context, List<Channel> calledChannels) {
		boolean result = true;
		if (calledChannels == null || calledChannels.size() <= 1) {
			result = false;
		}
		return result;
	}

	/**
	 * Renders the full stack trace as text so it can be written to the module log as one entry.
	 */
	public static String convertExceptionStrackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
