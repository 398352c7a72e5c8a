/*
 * Hangs up one channel, named by the input, by sending an Asterisk manager HangupAction. A blank
 * name is logged and then skipped, so nothing is sent.
 */
package de.zendalio.notruf;

import de.starface.ch.processing.ami.impl.ActionSender;
import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import org.apache.commons.lang.StringUtils;
import org.asteriskjava.manager.action.HangupAction;

@Function(
		rookieFunction = true,
		modifiesCalls = true,
		description = "Kills active calls."
)
public class HangupChannel implements IBaseExecutable {

	/**
	 * The empty default means that an unset input sends no hangup.
	 */
	@InputVar(
			type = VariableType.STRING,
			label = "channelName",
			description = "Name of the channel to hang up."
	)
	public String channelName = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		context.getLog().debug("Hangup channel " + channelName);
		// The log line comes first, so even skipped, blank names show up in the debug log.
		if (StringUtils.isBlank(channelName)) {
			return;
		}

		final ActionSender actionSender = StarfaceComponentProvider.getInstance().fetch(ActionSender.class);
		actionSender.sendManagerAction(new HangupAction(channelName), false);
	}
}
