/*
 * Resolves the calling channel to its call record and outputs the caller's SIP account name. It is
 * the same lookup that GetPeerHash does before it queries asterisk.
 */
package de.zendalio.anti_fraud;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.vertico.starface.module.core.runtime.IAGIJavaExecutable;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "GetPhoneName", rookieFunction = true, description = "")
public class GetPhoneName implements IAGIJavaExecutable {
        @OutputVar(label = "Phone Name", description = "Name of the sip account")
        public String phoneName;


        @Override
        public void execute(IAGIRuntimeEnvironment context) throws Exception {

                ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
                PojoCall call = mbo.getPojoCallByChannelName(context.getCallerChannelName());
                // replaceFirst takes a regex, but SIP/ has no special characters, so SIP/1001
                // becomes 1001, and a name without that text is left unchanged.
                phoneName = call.getCaller().getPeerName().replaceFirst("SIP/", "");
        }

}
