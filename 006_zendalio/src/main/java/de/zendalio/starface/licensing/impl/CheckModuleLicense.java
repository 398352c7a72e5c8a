package de.zendalio.starface.licensing.impl;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.util.Map;

/**
 * Abstraction of the license check implementation. See {@link CheckModuleLicenseFactory} to create a default instance.
 */
public interface CheckModuleLicense {

    /**
     * Executes the license check. Has to be called beforehand of other methods, to retrieve the
     * license information.
     *
     * @param context the runtime environment
     */
    void execute(final IRuntimeEnvironment context);

    /**
     * @return true, if the license was successfully validated
     */
    boolean isLicensed();

    /**
     * @return the license details validated against the current environment
     */
    Map<String, String> getDetailedInformation();
}
