/*
 * Decides whether a STARFACE module instance may run, and caches a positive result in the module
 * variable scope for one hour. execute first honours a stored revocation flag and then the cached
 * key. It then grants free use for NFR server licences or one fixed module and product pairing.
 * Otherwise it checks each ':'-separated part of the entered key against a SHA-256 hex digest
 * built from a per-module seed, the hardware ID or server licence key, an optional expiry date, a
 * user limit and a demo marker. When revocation checks are on, a DNS lookup of a host name built
 * from versions, licence and module ID returns an address that can revoke the licence, announce an
 * update or confirm it; callers read the outcome through isLicensed and getDetailedInformation.
 */
package de.zendalio.starface.licensing.impl;

import de.starface.core.component.events.StarfaceEventService;
import de.starface.core.component.reporting.ReportEvent;
import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.LicenseUtil;
import de.vertico.starface.StarfaceReleaseInfo;
import de.vertico.starface.filters.i18nFilter;
import de.vertico.starface.gui.component.ModuleComponent;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.VariableScope;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.hibernate.reporting.ReportCategory;
import de.vertico.starface.persistence.hibernate.reporting.ReportEntry;
import de.vertico.starface.persistence.hibernate.reporting.ReportPriority;
import de.vertico.starface.util.Message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * One instance holds the four configuration flags and the result of its latest execute call;
 * execute is synchronized so two runs on the same instance cannot interleave their updates to
 * licensed and detailedInformation.
 */
public class CheckModuleLicenseImpl implements CheckModuleLicense {
    /**
     * Raw key text from the module configuration, possibly several parts joined by
     * MULTIPLE_LICENSE_SEPARATOR; execute trims it in place, so a null value would fail there with
     * a NullPointerException.
     */
    public String moduleLicenseKey = "";
    /**
     * When true, a server whose product name contains "NFR", or which has NFR sub-licences, is
     * licensed without any module key.
     */
    public boolean freeNfrLicense = true;
    /**
     * Enables the DNS revocation lookup; when false, a previously stored revocation flag makes
     * execute fail at once and nothing can clear that flag.
     */
    public boolean checkRevocation = true;
    /**
     * Gates only the summary block written by logEnv; the messages logged directly in execute
     * appear regardless of this flag.
     */
    public boolean logEnvironment = true;

    /**
     * Result of the latest execute; it is reset to false at the start of every run and read by
     * isLicensed.
     */
    public boolean licensed = false;
    /**
     * Holds the flags under the RET_LICENSE_* keys as "true" or "false"; entries survive across
     * runs and change only when a non-null value is passed to setDetailedLicenseInformation.
     */
    public Map<String, String> detailedInformation = new HashMap<>(5);

    private static final String RET_LICENSE_EXPIRED = "LICENSE_EXPIRED";
    private static final String RET_LICENSE_REVOKED = "LICENSE_REVOKED";
    private static final String RET_LICENSE_DEMO_MODE = "LICENSE_DEMO_MODE";

    // date format of expiring license keys
    private static final String DATE_FORMAT = "yyyyMMdd";
    /**
     * Parses the eight-digit year, month and day prefix that an expiring key part carries before
     * its '$'.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT);
    private static final String MULTIPLE_LICENSE_SEPARATOR = ":";
    /**
     * Length of one key part, matching the 64 hex characters of a SHA-256 digest; any date prefix
     * or user suffix takes the place of digest characters inside those 64 rather than adding to
     * them.
     */
    private static final int LICENSE_LENGTH = 64;
    /**
     * Returned by getMaxCount when a part states no usable limit, so no installed user count can
     * exceed it.
     */
    private static final int UNLIMITED_USERS = Integer.MAX_VALUE;

    // syntax of module and server license keys
    private static final String MODULE_LICENSE_REGEXP = "^((([\\d]{8}\\$)?([a-z0-9]{51,64})(\\$)?([\\$\\/&\\|\\+#\\\\][a-f0-9]{2})?):?)+$";
    /**
     * Four groups of five letters or digits, each optionally followed by a dash or whitespace;
     * isValidKey uses it to detect a server licence key that needs normalising.
     */
    private static final String SERVER_LICENSE_REGEXP = "^([0-9a-zA-Z]{5}[-\\s]?){4}$";


    // addresses returned by the revocation lookup
    private static final byte[] LICENSE_REVOKED = { 0x01, 0x00, 0x00, 0x00 };
    /**
     * Each of these arrays is wrapped with InetAddress.getByAddress and compared with the resolved
     * address; an answer that matches none of the four changes nothing.
     */
    private static final byte[] UPDATE_AVAILABLE = { 0x00, 0x00, 0x00, 0x01 };
    private static final byte[] FORCE_UPDATE = { 0x00, 0x00, 0x00, 0x02 };
    private static final byte[] LICENSE_VALID = { 0x00, 0x00, 0x00, 0x04 };

    /**
     * Frames the multi-line log blocks so they stand out in the module log.
     */
    private static final String LOG_SEPARATOR = "\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";

    /**
     * Stores the flags without validation; all of the licence work happens later in execute.
     */
    public CheckModuleLicenseImpl(String moduleLicenseKey, boolean freeNfrLicense, boolean checkRevocation, boolean logEnvironment) {
        this.moduleLicenseKey = moduleLicenseKey;
        this.freeNfrLicense = freeNfrLicense;
        this.checkRevocation = checkRevocation;
        this.logEnvironment = logEnvironment;
    }

    /**
     * Runs the whole check. The order is fixed: cached revocation, then the one-hour cache, then
     * the free paths, then key validation, then the DNS lookup, and finally writing or clearing
     * the cache according to the final value of licensed.
     */
    @Override
    public synchronized void execute(IRuntimeEnvironment context) {
        // Raises quiet log levels to INFO so the licence messages below are not filtered out.
        fixLogLevel(context);
        Log log = context.getLog();
        licensed = false;
        boolean demoMode = false;


        // Get timestamp and cached module license key
        Map<Object, Object> map = context.getScope(VariableScope.Module);
        // These values live in the module scope, so they outlive this object and are shared by
        // later runs.
        String cachedValidLicenseKey = (String) map.getOrDefault("validLicenseKey", null);
        // The timestamp is stored as a string of epoch milliseconds; the default "0" makes a
        // missing entry look long expired.
        String cachedValidationTimestamp = (String) map.getOrDefault("licenseVerificationTimestamp", "0");
        Boolean cachedDemoMode = (Boolean) map.getOrDefault("demoMode", false);

        // Revocation flag from a previous check
        Object cachedRevocation = map.getOrDefault("licenseRevoked", null);

        // cleanup old key
        moduleLicenseKey = moduleLicenseKey.trim();

        // The quick path runs without any network access: revocation checks are off, but an
        // earlier run stored licenseRevoked.
        if(!checkRevocation && cachedRevocation!=null) {
            log.error("\n\n*** Quick check: license invalid. Please contact your module retailer ***\n\n");
            setDetailedLicenseInformation(null, true, null);
            licensed = false;
            return;
        }

        // check if the module has just been validated
        try {
            // A cache hit needs no revocation flag, the same trimmed key and an age under 3600000
            // ms. For example, a check made 59 minutes ago is reused, while one made 61 minutes
            // ago is not. A hit returns before the DNS lookup, and a non-numeric timestamp throws
            // NumberFormatException, which falls through to the full check.
            if (cachedRevocation == null && moduleLicenseKey.equals(cachedValidLicenseKey) &&
                    (System.currentTimeMillis() - Long.valueOf(cachedValidationTimestamp) < 3600000)) {

                licensed = true;
                demoMode = cachedDemoMode;

                setDetailedLicenseInformation(false, false, demoMode);

                log.debug("Module licensed (cached)");
                return;
            }
        } catch (NumberFormatException ignored) {
        }

        // lets continue to check each license
        LicenseComponent licenseComponent = (LicenseComponent) context.provider().fetch(LicenseComponent.class);
        LicenseWrapper licenseWrapper = new LicenseWrapper(context);

        // remove seperators from license key
        String serverLicenseKey = licenseWrapper.getLicenseKey().replaceAll("-", "").toLowerCase();
        final Module module = context.getInvocationInfo().getModule();

        // The free paths are else-if branches, so with freeNfrLicense on and any server key
        // present, only the NFR product name and NFR sub-licence tests are tried and the fixed
        // module and product pairing below is never reached.
        if (freeNfrLicense && !serverLicenseKey.equals("") && licenseWrapper.getProductName().contains("NFR")) {
            licensed = true;
            logEnv(context, "[✔] Module is licensed based on NFR Server License", false, false, null);

        } else if (freeNfrLicense && !serverLicenseKey.equals("")) {
                // check if this NFR server license includes one NFR sub-license (for a full PBX user license)
                if (licenseWrapper.hasNfrSubLicenses()) {
                    licensed = true;
                    logEnv(context, "[✔] Module is licensed based on NFR User License", false, false, null);
                }

        } else if ("ec373f4d-afe2-4f10-b6f1-f330168d4716".equals(module.getId()) && licenseWrapper.getProductName().contains("Examplecorp")) {
            licensed = true;
            logEnv(context, "[✔] Module is licensed based on a special license agreement", false, false, null);
        }

        // Key validation runs only when no free path has already set licensed.
        if(!licensed) {
            // Each module has its own seed, so a key computed for one module does not match
            // another.
            String seed = getSeed(module.getId());
            LocalDate today = LocalDate.now();

            // This count is compared with each key part's user limit. It is the licence's maximum
            // number of users, or the number of accounts excluding root on cloud licences when the
            // handler is available.
            int installedUsers = licenseComponent.getMaxUsers();
            // For cloud server users, count the amount of accounts instead of pbx users
            if (licenseComponent.hasCloudServerLicense()) {
                PersonAndAccountHandler personAndAccountHandler = (PersonAndAccountHandler) context.provider().fetch(PersonAndAccountHandler.class);
                if (personAndAccountHandler != null) {
                    installedUsers = personAndAccountHandler.getAccountCountWithoutRoot();
                }
            }

            // Ensure module key syntax
            int n = moduleLicenseKey.split(MULTIPLE_LICENSE_SEPARATOR).length;
            int expectedLength = n * LICENSE_LENGTH + (n - 1);

            // An empty key is treated as not yet configured. It is logged at info level together
            // with the server key that is needed to order a licence.
            if(moduleLicenseKey.length() == 0) {
                licensed = false;
                log.info(LOG_SEPARATOR +
                        "\n Please enter a valid module license key to enable " + module.getName() + "." +
                        "\n You can purchase a license key at https://wiki.vendor.example/modules/order" +
                        "\n Your STARFACE server license key is: " + LicenseUtil.formatLicenseKey(serverLicenseKey) +
                        "\n You will need this key to obtain a corresponding module license." +
                        LOG_SEPARATOR);
            }
            else if (moduleLicenseKey.length() != expectedLength || !moduleLicenseKey.matches(MODULE_LICENSE_REGEXP)) {
                // The key is rejected on a wrong total length or a failed pattern match; the
                // length hint is added to the message only when the length is the cause.
                licensed = false;
                log.error(LOG_SEPARATOR +
                        "\n* INVALID LICENSE KEY" +
                        "\n* Please check your module license key! The one you entered does not look like a module license key." +
                        "\n* Module license keys only contain the lowercase symbols 'a-z', '0-9' and optionally '$' and '" + MULTIPLE_LICENSE_SEPARATOR + "'." +
                        ((moduleLicenseKey.length() != expectedLength) ? "\n* Your key should have a length of " + expectedLength +
                                " characters! Instead it has " + moduleLicenseKey.length() + " characters." : "") +
                        "\n* You will find the key on your delivery note, invoice or in the delivery email." +
                        "\n* Please contact your retailer in case you have not received a valid license key." +
                        "\n* You can ignore this message, if you have saved the module configuration before entering a valid key." +
                        LOG_SEPARATOR);
            }
            else {
                String validLicenseKey;

                // The hardware ID is tried as the installation key first, then the server licence
                // key. The part that matched is returned and used both to detect demo mode and to
                // mark that part in the logEnv output.
                if ((validLicenseKey = isValidKey(moduleLicenseKey, licenseComponent.getHardwareId(), seed, today, installedUsers)) != null) {
                    licensed = true;
                    demoMode = isDemoLicenseKey(validLicenseKey);
                    logEnv(context, "[✔] Module is licensed based on your Hardware ID", false, true, validLicenseKey);

                } else if ((validLicenseKey = isValidKey(moduleLicenseKey, serverLicenseKey, seed, today, installedUsers)) != null){
                    licensed = true;
                    demoMode = isDemoLicenseKey(validLicenseKey);
                    logEnv(context, "[✔] Module is licensed based on your STARFACE Server License", false, true, validLicenseKey);

                } else {
                    // Failure is logged as an error and includes the per-part details, so the user
                    // can see which parts expired or exceed the user limit.
                    licensed = false;
                    logEnv(context, "[✘] Module is NOT licensed! Please check the validity of your license key.",
                        true, true, null);
                }
            }
        }

        // Check for revoked key - but only if the module activation check was successful or a revocation was cached
        if ((checkRevocation && licensed) || (checkRevocation && cachedRevocation!=null)) {
            // This step also runs when a revocation flag is cached, so that a LICENSE_VALID answer
            // can remove the flag and let later runs use the hourly cache again. The security
            // property is JVM-wide, and a refusal to set it is ignored.
            try {
                Security.setProperty("networkaddress.cache.ttl", "60 * 15");
            } catch (SecurityException ignored) {
            }

            try {
                // reversedStarfaceVersion.moduleVersion.serverLicenseKey (or hw + hardwareId).moduleId.<license host>
                String[] starfaceVersion = StarfaceReleaseInfo.getVersion().split("\\.");
                ArrayUtils.reverse(starfaceVersion);


                // The host name is the reversed version, then the module version, then the server
                // key or "hw" plus the hardware ID, then the module ID and a fixed suffix. For
                // example, version 1.2.3, module version 5 and server key k give
                // "3.2.1.5.k.<moduleId>." followed by the suffix.
                String hostname = String.join(".", starfaceVersion) + "." + module.getVersion() + ".";
                hostname += serverLicenseKey.isEmpty() ? "hw" + licenseComponent.getHardwareId() : serverLicenseKey;
                hostname += ".";
                hostname += module.getId() + ".lic.license-check.example";

                try {
                    // Any exception other than UnknownHostException is swallowed by the outer
                    // catch and leaves licensed as the key check set it.
                    InetAddress inetAddress = InetAddress.getByName(hostname);

                    // A revocation is stored in the module scope, so the next run can fail through
                    // the quick path; the instance is also disabled and a critical licensing
                    // report is published.
                    if (InetAddress.getByAddress(LICENSE_REVOKED).equals(inetAddress)) {
                        // license key has been revoked
                        map.put("licenseRevoked", "true");
                        log.error("\n\n*** Subscription ended/expired. Disabling module. Please contact your module retailer ***\n\n");
                        licensed = false;
                        setDetailedLicenseInformation(null, true, null);
                        deactivateModule(context);

                    } else if (InetAddress.getByAddress(UPDATE_AVAILABLE).equals(inetAddress)) {
                        // update available, tell the user about it
                        log.info("\n\n*** MODULE UPDATE AVAILABLE! ***\nWe strongly recommend you visit https://wiki.vendor.example for an updated version!\n\n");

                    } else if (InetAddress.getByAddress(FORCE_UPDATE).equals(inetAddress)) {
                        // module incompatible
                        log.error("\n\n*** MODULE UPDATE REQUIRED! ***\nThis module version is incompatible with your STARFACE version. The module is being deactivated. Please visit https://wiki.vendor.example and download the correct version!\n\n");
                        // An incompatible module version only clears licensed; unlike a
                        // revocation, it neither stores a flag nor disables the instance.
                        licensed = false;
                    } else if (InetAddress.getByAddress(LICENSE_VALID).equals(inetAddress)) {
                        // license valid
                        map.remove("licenseRevoked");
                        // A confirmed licence removes the stored flag and records "not revoked" in
                        // the detail map.
                        setDetailedLicenseInformation(null, false, null);
                    }
                } catch (UnknownHostException uhe) {
                    // An unresolvable host counts against the module only while a revocation is
                    // cached; without one, an offline server keeps the result of the key check.
                    if (cachedRevocation != null) {
                        licensed = false;
                        setDetailedLicenseInformation(null, true, null);
                        deactivateModule(context);
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        // Only a successful run refreshes the cache and its timestamp, and any failure clears it
        // so the next call checks again in full; the licenseRevoked flag is handled separately
        // above.
        if(licensed) {
            map.put("validLicenseKey", this.moduleLicenseKey);
            map.put("licenseVerificationTimestamp", String.valueOf(System.currentTimeMillis()));
            map.put("demoMode", demoMode);

        } else {
            map.remove("validLicenseKey");
            map.remove("licenseVerificationTimestamp");
            map.remove("demoMode");
        }
    }

    @Override
    public boolean isLicensed() {
        // Reflects the most recent execute call; it is false until one has run.
        return licensed;
    }

    @Override
    public Map<String, String> getDetailedInformation() {
        // Returns the field itself rather than a copy, so callers see later updates and can also
        // change it.
        return detailedInformation;
    }


    /**
     * Builds and logs an environment summary, fetching its own components again. When details are
     * requested it adds one entry per key part, and as a side effect it sets the demo and expiry
     * flags in detailedInformation even when logEnvironment is false. Any failure is logged with
     * its stack trace instead of the summary.
     */
    private void logEnv(IRuntimeEnvironment context, String message, boolean logAsError, boolean showLicenseKeyDetails, String validLicenseKey) {
        try {
            LicenseComponent licenseComponent = (LicenseComponent) context.provider().fetch(LicenseComponent.class);
            LicenseWrapper licenseWrapper = new LicenseWrapper(context);
            // The product name is shown in parentheses only when it is non-empty.
            String serverLicenseName = (licenseWrapper.getProductName().equals("") ? "" : " (" + licenseWrapper.getProductName()+")");
            String serverLicenseKey = LicenseUtil.formatLicenseKey(licenseWrapper.getLicenseKey());

            // Counted the same way as in execute, so the summary shows the same number that the
            // key check used.
            long installedUsers = licenseComponent.getMaxUsers();

            // For cloud server customers, count the amount of accounts instead of pbx users
            if (licenseComponent.hasCloudServerLicense()) {
                PersonAndAccountHandler personAndAccountHandler = (PersonAndAccountHandler) context.provider().fetch(PersonAndAccountHandler.class);
                if (personAndAccountHandler != null) {
                    installedUsers = personAndAccountHandler.getAccountCountWithoutRoot();
                }
            }

            // Fetch module info
            Module module = context.getInvocationInfo().getModule();
            String moduleName = module.getName();
            String moduleVersion = Long.toString(module.getVersion());
            String moduleInfo = moduleName + " (v" + moduleVersion + ")";


            String output = LOG_SEPARATOR +
                    "\n " + moduleInfo +
                    "\n " + message +
                    "\n STARFACE Version: " + StarfaceReleaseInfo.getVersion() +
                    "\n Module ID: " + module.getId()+
                    "\n Hardware ID: " + licenseComponent.getHardwareId() +
                    "\n Server License: " + serverLicenseKey + serverLicenseName +
                    "\n Installed PBX User License Count: " + installedUsers;

            if (showLicenseKeyDetails) {
                output += "\n\n Module License Details:";

                // The trimmed key is split again; when validLicenseKey is null every part is
                // marked with a cross.
                String[] licenses = moduleLicenseKey.split(MULTIPLE_LICENSE_SEPARATOR);

                for (String ls : licenses) {
                    try {
                        String validity = ls.equals(validLicenseKey) ? "[✔]" : "[✘]";
                        output += "\n " + validity + " Module License Key: " + ls;

                        if (isDemoLicenseKey(ls)) {
                            output += "\n  ├── License Type: Demo (restrictions applied)";
                            // The demo flag is set for any demo part that is listed, not only for
                            // the part that matched.
                            this.setDetailedLicenseInformation(null, null, true);

                        } else {
                            output += "\n  ├── License Type: No restrictions / Full functionality";
                        }

                        if (hasExpirationDate(ls)) {
                            try {
                                LocalDate expirationDate = getExpirationDate(ls);

                                output += "\n  ├── License Expiration Date: " + expirationDate;

                                // A key part expires only after its date has passed, so the expiry
                                // day itself still counts as valid, as it does in isValidKey.
                                if (LocalDate.now().isAfter(expirationDate)) {
                                    output += " † (EXPIRED)";
                                    this.setDetailedLicenseInformation(true, null, null);
                                } else {
                                    this.setDetailedLicenseInformation(false, null, null);
                                }
                            }

                            catch (DateTimeParseException dtpe) {
                                output += "\n  ├── License Expiration Date: (INVALID)";
                                this.setDetailedLicenseInformation(true, null, null);
                            }

                        } else {
                            output += "\n  ├── License Expiration Date: <none>";
                        }

                        int maxUsers = getMaxCount(ls);
                        // Only parts whose limit is lower than the installed count get the "limit
                        // exceeded" note.
                        output += "\n  └── License Max. Users: " + (maxUsers == Integer.MAX_VALUE ? "<unlimited>" : maxUsers);

                        if(installedUsers > maxUsers) {
                            output += " (Limit exceeded. License invalid for installed user count)";
                        }

                    } catch(Exception ignored) {}
                }
            }

            output += LOG_SEPARATOR;

            if (logEnvironment) {
                if (logAsError) {
                    context.getLog().error(output);
                } else {
                    context.getLog().info(output);
                }
            }
        } catch (Exception e) {
            context.getLog().error("Environment logging failed. There might be an incompatibility" +
                    " between this module and your STARFACE version:\n" + convertStackTrace(e));
        }
    }


    /**
     * Returns the first part that passes, or null. A part is skipped when its user limit is below
     * activeUsers or its date is unreadable or past. Each remaining part is compared with a digest
     * recomputed from the parsed date and count, so a part whose visible date or count was edited
     * no longer matches.
     */
    public static String isValidKey(String licenseCode, String installationKey, String seed, LocalDate currentDate, int activeUsers) {
        // Return either null (invalid) or the individual license that was valid
        try {
            // check regex for server license
            if (installationKey.matches(SERVER_LICENSE_REGEXP)) {
                // Dashes and case are normalised only for server-style keys; a key already
                // stripped of dashes still matches the pattern and is simply lowercased, while
                // hardware IDs are used as given.
                installationKey = installationKey.replaceAll("-", "").toLowerCase();
            }
            String[] individualLicenses = licenseCode.split(MULTIPLE_LICENSE_SEPARATOR);

            for (String givenLicense : individualLicenses) {
                // By default all 64 characters are compared, and maxUsers of -1 leaves the count
                // out of the digest.
                int compIndexStart = 0;
                int compIndexEnd = LICENSE_LENGTH;
                int maxUsers = -1;
                LocalDate expirationDate = null;

                // try parsing the maximum users substring
                Separator s = Separator.hasSeparator(givenLicense);

                // With a user suffix, the comparison stops before the separator. For example, a
                // suffix of "0a" allows 10 users, so with 12 active users this part is skipped and
                // the next one is tried.
                if (s != null) {
                    compIndexEnd = givenLicense.lastIndexOf(s.getSeparator());
                    maxUsers = getMaxCount(givenLicense);

                    // Only check license codes where the count of active users does not exceed the maximum
                    if(activeUsers > maxUsers) {
                        // In case of multiple provided license keys, try the next key
                        continue;
                    }
                }

                // try parsing the expiration date from the beginning of the code
                if (hasExpirationDate(givenLicense)) {
                    // The eight date digits and the '$' are excluded, so the comparison starts at
                    // index 9.
                    compIndexStart = DATE_FORMAT.length() + 1;

                    try {
                        expirationDate = getExpirationDate(givenLicense);
                    } catch (DateTimeParseException ignored) {
                    }

                    // Only valid if today's date isn't after the parsed one
                    if (expirationDate == null || currentDate.isAfter(expirationDate)) {
                        // An unparsable date leaves expirationDate null and skips the part, just
                        // as a past date does.
                        continue;
                    }
                }

                if (isDemoLicenseKey(givenLicense)) {
                    // ignore the demo suffix
                    compIndexEnd = LICENSE_LENGTH - 4;
                }

                // calculate required license key
                String answer = calcLicenseKey(seed, installationKey, expirationDate, maxUsers, isDemoLicenseKey(givenLicense));
                // For example, a dated part with a two-digit count has its separator at index 61,
                // so characters 9 to 60 must match.
                if (CheckModuleLicenseImpl.keyMatch(givenLicense, answer, compIndexStart, compIndexEnd))
                    return givenLicense;
            }
        } catch (Exception ignored) {
        }

        // Nothing was valid
        return null;
    }

    /**
     * Compares the same positions in both strings; regionMatches returns false if the provided key
     * is too short for the region.
     */
    private static boolean keyMatch(String providedKey, String calculatedKey, int regionBegin, int regionEnd) {
        return calculatedKey.regionMatches(regionBegin, providedKey, regionBegin, regionEnd - regionBegin);
    }

    /**
     * An expiring part has '$' right after its eight date digits, at index 8; shorter strings
     * report no date.
     */
    private static boolean hasExpirationDate(String moduleLicenseKey) {
        try {
            return moduleLicenseKey.charAt(DATE_FORMAT.length()) == '$';
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Reads the first eight characters and throws DateTimeParseException when they are not a valid
     * date.
     */
    private static LocalDate getExpirationDate(String moduleLicenseKey) throws DateTimeParseException {
        return LocalDate.parse(moduleLicenseKey.substring(0, DATE_FORMAT.length()), DATE_TIME_FORMATTER);
    }

    /**
     * Reads the text after the last separator as hexadecimal. Two digits allow 1 to 255 and longer
     * text allows 1 to 65535; zero, out-of-range or unparsable values mean unlimited. For example,
     * "ff" gives 255 and "00" gives UNLIMITED_USERS.
     */
    private static int getMaxCount(String moduleLicenseKey) {
        Separator s = Separator.hasSeparator(moduleLicenseKey);
        int max;

        if (s != null) {
            try {
                int lio = moduleLicenseKey.lastIndexOf(s.getSeparator());
                String subString = moduleLicenseKey.substring(lio + 1);
                max = Integer.parseInt(subString, 16);

                if (subString.length() == 2) {
                    if (max > 0 && max <= 255) {
                        return max;
                    } else {
                        return UNLIMITED_USERS;
                    }
                } else {
                    if (max > 0 && max <= 65535) {

                        return max;
                    } else {
                        return UNLIMITED_USERS;
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        }

        // no max count defined
        return UNLIMITED_USERS;
    }

    /**
     * A demo part has the ALL_USERS separator exactly four characters from its end, and never at
     * index 0.
     */
    private static boolean isDemoLicenseKey(String moduleLicenseKey) {
        int index = moduleLicenseKey.lastIndexOf(Separator.ALL_USERS.getSeparator());
        return index > 0 && index == moduleLicenseKey.length() - 4;
    }

    /**
     * Joins seed, hex count, first half of the installation key, date, seed, second half, seed and
     * "demo", then returns the 64-character lowercase hex SHA-256 digest. The count is written as
     * two hex digits up to 255 and four up to 65535, and is otherwise omitted, as with -1.
     * getBytes uses the platform default charset.
     */
    private static String calcLicenseKey(String seed, String installationKey, LocalDate expirationDate, int maxUsers, boolean demoMode) throws NoSuchAlgorithmException {
        String maxUserString = "";
        if (maxUsers > 0 && maxUsers <= 255) {
            maxUserString = String.format("%02x", maxUsers);
        } else if (maxUsers > 0 && maxUsers <= 65535) {
            maxUserString = String.format("%04x", maxUsers);
        }
        String dateString = (expirationDate != null) ? expirationDate.format(DATE_TIME_FORMATTER) : "";
        String demoString = (demoMode) ? "demo" : "";
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        int hwIdLength = installationKey.length();
        // For a 20-character key, the first half is indices 0 to 9 and the second runs from 10 up
        // to but excluding 19. For 21 characters, the halves are 0 to 9 and 11 to 19, so index 10
        // and the last character are left out.
        String hwId1h = installationKey.substring(0,(int) Math.floor(hwIdLength/2.0));
        String hwId2h = installationKey.substring((int) Math.ceil(hwIdLength/2.0),hwIdLength-1);
        String licenseId = seed+maxUserString+hwId1h+dateString+seed+hwId2h+seed+demoString;
        byte[] b = licenseId.getBytes();
        md.update(b);
        return new String(Hex.encodeHex(md.digest()));
    }

    /**
     * Converts a Throwable to a String suitable for writing to a log file.
     *
     * @param throwable the throwable to be converted
     * @return the contents of the stack trace
     */
    private static String convertStackTrace(@NotNull Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Only OFF, FATAL, ERROR and WARN are raised to INFO; more verbose levels stay as they are,
     * and any failure is ignored.
     */
    private static void fixLogLevel(IRuntimeEnvironment context) {
        try {
            Level logLevel = context.getInvocationInfo().getModuleInstance().getLogLevel();

            if (logLevel == Level.OFF || logLevel == Level.FATAL ||
                    logLevel == Level.ERROR || logLevel == Level.WARN) {

                context.getInvocationInfo().getModuleInstance().setLogLevel(Level.INFO);
            }
        } catch(Exception ignored) {}
    }


    /**
     * The report is published first, in the same try block, so if reporting throws, the instance
     * is not disabled.
     */
    private static void deactivateModule(IRuntimeEnvironment context) {
        try {
            reportI18n("de.starface.license.notification.moduleInstanceDeactivated", ReportPriority.CRITICAL, context);
            context.getInvocationInfo().getModuleInstance().setDisabled(true);
        } catch(Exception ignored) {}
    }

    // seeds for our modules
    private static String getSeed(String moduleId) {
        // The module ID is the default seed; the listed IDs map to fixed seeds instead.
        String seed = moduleId;

        switch(moduleId) {
            case "d2fa3d4c-445b-4479-b2dc-faf5dcf4b3a8":
                seed = "HvIwme1QQqq";
                break;

            case "3c50fcaa-a294-4440-98cc-82ba3bfb3f10":
                seed = "983afb28ea14d4938e8419e6e9ed73bc";
                break;

            case "5bd166b4-018e-439a-b9f9-37e8c2be14d7":
                seed = "9pt98z3thqngjfsad3rewfdsc";
                break;

            case "5685717c-f8eb-41c8-ad61-7897592465ae":
                seed = "LaatkAbBa3M%e";
                break;

            case "e8e8889b-5ff2-4b5a-9f41-5040eb651673":
                seed = "lauwifjn2459znsdf";
                break;

            case "ee435235-6063-491b-bf44-cc84b77733cd":
                seed = "054d2273e5e309b51ccc988ded49445e";
                break;

            case "34bd2b7b-fbd6-4bf5-bd53-d7ea8c12e109":
                seed = "sdkfjnaidfq3948z";
                break;

            case "f3747452-44bf-4efa-8d6a-f88ac978e4b1":
                seed = "kMuZzII0oll(=;";
                break;

            case "4f4357bd-11b5-40ce-812e-5afc7c0e82f9":
                seed = "SFsdfiuh32r\u00a7s243Ds";
                break;

            case "d32e6234-b194-4125-a34a-9a3175785e90":
                seed = "d0070a9583f3b1ad4ba7fc4de6555706";
                break;

            case "e1f1b603-fc7e-449f-a423-019f421f7dea":
                seed = "034d2273e5e309b51abc988ded49445e";
                break;

            case "c09e9f79-d19e-418f-8f52-a274e6f14a2b":
                seed = "Bbw976KKm";
                break;

            case "ce5b207b-2b87-4f67-bc69-74cb55f56743":
                seed = "054d2273e5e309b51ccc988ded49445e";
                break;

            case "2c15f226-6ed6-4ea5-9969-413b5bf8f95d":
                seed = "OxrUm6gp1amC3c8R";
                break;

            case "17648418-9635-44ee-be08-d7317e236e84":
                seed = "mlmo8silxw0sfv71ketu4ioyts03amyg";
                break;

            case "207d27ca-4101-4f5d-9e8d-7f97c0b95677":
                seed = "0858ec8874dd0f9d1984ab842d8f8724";
                break;

            case "106cfb45-1a76-4462-9ce5-4eff3ecd48c2":
                seed = "BrOwifkn2459znsdfs";
                break;

            case "c391a5d2-f32b-499e-bc27-d28a9a8bff1d":
                seed = "2349jfwe9f0j09sdfsdfuigndfgllIm";
                break;

            case "0afe8973-ef5f-46d4-8dbe-fd0a3a019b73":
                seed = "e81dbbaa1df1b16ebb5580c937e7693f";
                break;

            case "b2628c1a-bc2f-4b28-b5b9-9ada27950e7d":
                seed = "234z8asHDFhoafq3";
                break;

            case "7ce0d8df-e9c8-42f6-a021-7a6e0bb44b88":
                seed = "GkU-T74mRah";
                break;
        }

        return seed;
    }

    /**
     * A null argument leaves that entry unchanged, so callers can update one flag without touching
     * the other two.
     */
    private void setDetailedLicenseInformation(Boolean licenseExpired, Boolean licenseRevoked, Boolean demoMode) {

        if(null!=licenseExpired)
            this.detailedInformation.put(RET_LICENSE_EXPIRED, String.valueOf(licenseExpired.booleanValue()));

        if(null!=licenseRevoked)
            this.detailedInformation.put(RET_LICENSE_REVOKED, String.valueOf(licenseRevoked.booleanValue()));

        if(null!=demoMode)
            this.detailedInformation.put(RET_LICENSE_DEMO_MODE, String.valueOf(demoMode.booleanValue()));
    }

    /**
     * The text serves as both summary and detail of a LICENSING entry. It is published
     * asynchronously only when an event service exists and is running; otherwise it is dropped
     * without notice.
     */
    private static void report(String text, ReportPriority priority, IRuntimeEnvironment context) {
        final ReportEvent event = new ReportEvent(new ReportEntry(text, text, ReportCategory.LICENSING, priority));
        StarfaceEventService eventService = context.getEventService();
        if (null!=eventService && eventService.isRunning()) {
            eventService.publishAsync(event, LogFactory.getLog(ModuleComponent.class));
        }
    }

    private static void reportI18n(String propertiesKey, ReportPriority priority, IRuntimeEnvironment context) {
        // The message is resolved in the server locale with a single argument: the quoted module
        // name followed by the instance's GUI string.
        Locale serverLocale = i18nFilter.getLocale();
        String text = Message.getMessage(serverLocale, propertiesKey,
                new Object[]{"'"+context.getInvocationInfo().getModule().getName() + ": " + context.getInvocationInfo().getModuleInstance().getGUIString() + "'"});
        report(text, priority, context);
    }

}
