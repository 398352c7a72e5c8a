/*
 * Suspends the SIP account named by the phoneName input. The handler looks up the phone bean by
 * that name. The suspended flag is set on the bean before the handler persists the status and
 * reloads Asterisk, so the update call receives the flag already changed.
 */
package de.zendalio.starface6.module.antifraud;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.persistence.connector.SipAndPhonesHandler;
import de.vertico.starface.persistence.databean.config.phone.SipPhoneBean;

@Function(

		name = "DeactivateSipAccount",

		rookieFunction = true,

		description = ""

		)
public class DeactivateSipAccount implements IBaseExecutable {

	@InputVar(label = "PhoneName", description = "Name of the sip account")
	public String phoneName = "";


	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		SipAndPhonesHandler saph = context.provider().fetch(SipAndPhonesHandler.class);
		SipPhoneBean spb = saph.getPhoneSip(phoneName);
		spb.setSuspended(true);
		saph.updateSipPhoneSuspendedStatusAndReloadAsterisk(spb);
		// Because this runs after the update, the message is logged only when suspending and
		// reloading returned without an exception.
		context.getLog().info("Suspending sip account "+ phoneName);
	}

}
