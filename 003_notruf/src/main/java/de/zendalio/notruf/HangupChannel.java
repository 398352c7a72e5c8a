/*
 * Sends a single AMI Hangup for the channel named by the input field and writes a debug log line
 * first. A null, empty or whitespace-only name, including the default "", ends without sending
 * anything.
 */
package de.zendalio.notruf;

import de.starface.ch.processing.ami.impl.ActionSender;
import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import org.apache.commons.lang3.StringUtils;
import org.asteriskjava.manager.action.HangupAction;

@Function(rookieFunction = true, modifiesCalls = true, description = "Kills active calls.")
public class HangupChannel implements IBaseExecutable {

	@InputVar(type = VariableType.STRING, label = "channelName", description = "Name of the channel to hang up.")
	public String channelName = "";

	public void execute(IRuntimeEnvironment context) throws Exception {
		context.getLog().debug("Hangup channel " + channelName);
		if (StringUtils.isBlank(channelName)) {
			return;
		}

		ActionSender actionSender = StarfaceComponentProvider.getInstance().fetch(ActionSender.class);
		actionSender.sendManagerAction(new HangupAction(channelName), false);
	}
}
