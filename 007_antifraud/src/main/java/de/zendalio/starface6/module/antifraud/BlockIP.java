/*
 * Adds an IP address to the security blacklist for SIP authentication, as a module function with
 * one input. The execute method fetches the security component from the runtime provider, builds
 * an entry stamped with the current time and an expiry, logs, and then submits the entry.
 */
package de.zendalio.starface6.module.antifraud;

import de.starface.core.component.security.IpEntryBean;
import de.starface.core.component.security.SecurityComponent;
import de.starface.core.component.security.authentication.AuthenticationScope;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.sql.Timestamp;

@Function(

		name = "BlockIP",

		rookieFunction = true,

		description = ""

		)
public class BlockIP implements IBaseExecutable {

	/**
	 * Despite its description, this value is used as the blacklisted address. It is not checked
	 * here, so any string, including the empty default, goes straight into the entry.
	 */
	@InputVar(label = "IP Address", description = "Name of the sip account")
	public String ipAddress = "";


	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		SecurityComponent sc = context.provider().fetch(SecurityComponent.class);
		
                // The start and the expiry come from two separate clock reads, so the expiry is
                // measured from a marginally later instant.
                Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
		// Entry expires after 12 hours
		Timestamp expirationTimestamp = new Timestamp(System.currentTimeMillis() + 43200000L);
		// The log line is written before the blacklist call, so it appears even if adding the
		// entry then throws.
		context.getLog().info("IP address " + ipAddress + " addred to blacklist");	
		sc.addToBlacklist (new IpEntryBean ( ipAddress , AuthenticationScope.SIP  , "Sampleworks AntiFraud" , currentTimestamp, expirationTimestamp ));
	}

}
