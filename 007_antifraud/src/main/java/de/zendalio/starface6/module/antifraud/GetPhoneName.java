/*
 * Sets the phoneName output during an AGI call to the caller's peer name with the first "SIP/"
 * removed, so "SIP/1001" becomes "1001". A name without that prefix passes through unchanged.
 * GetPeerHash derives the phone name the same way.
 */
package de.zendalio.starface6.module.antifraud;

import de.vertico.starface.module.core.runtime.IAGIJavaExecutable;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

@Function(

        name = "GetPhoneName",

        rookieFunction = true,

        description = ""

)
public class GetPhoneName implements IAGIJavaExecutable {

    @OutputVar(label = "Phone Name", description = "Name of the sip account")
    public String phoneName;

    @Override
    public void execute(IAGIRuntimeEnvironment context) throws Exception {
        phoneName = context.getModelCall().getCaller().getPeerName().replaceFirst("SIP/", "");
    }
}
