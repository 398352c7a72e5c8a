package de.zendalio.starface.licensing.impl;

/**
 * Factory to create default instances of {@link CheckModuleLicense}.
 */
public class CheckModuleLicenseFactory {

    /**
     * Creates an default instance of {@link CheckModuleLicense}.
     *
     * @param moduleLicenseKey license key as it can be found in Starface's license panel
     * @param freeNfrLicense   true, if you offer an NFR version of your module, which is provided to your partners for
     *                         free.
     * @param checkRevocation  false, if you do not use the revocation service, otherwise true
     * @param logEnvironment   if true, logs several infos about the environment.
     *
     * @return an instance of the {@link CheckModuleLicense} interface.
     */
    public static CheckModuleLicense defaultInstance(String moduleLicenseKey,
                                                     boolean freeNfrLicense,
                                                     boolean checkRevocation,
                                                     boolean logEnvironment) {
        // Each call builds a new, independent checker. Per the interface contract, execute must
        // run on that instance before isLicensed or getDetailedInformation can report anything.
        return new CheckModuleLicenseImpl(moduleLicenseKey, freeNfrLicense, checkRevocation, logEnvironment);
    }

}
