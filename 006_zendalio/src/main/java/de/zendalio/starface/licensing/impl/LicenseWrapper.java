package de.zendalio.starface.licensing.impl;

import de.starface.license.manager.LicenseComponent;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the server license only through reflection. Each accessor turns any failure into an empty
 * string or false instead of throwing.
 */
public class LicenseWrapper {

    Object license;

    /**
     * Constructor with the fetching of the LicenseComponent to talk with the StarFace-api.
     *
     * @param rt - IRuntimeEnvironment that includes all the fancy stuff why your module is running.
     */
    public LicenseWrapper(IRuntimeEnvironment rt) {
        LicenseComponent lic = rt.provider().fetch(LicenseComponent.class);
        try {
            Method method = lic.getClass().getMethod("getServerLicense");
            // If lookup or invocation fails, license stays null. The getters then fail on null and
            // return their fallback values.
            this.license = method.invoke(lic);
        } catch (Exception e) {
            rt.getLog().error("Your STARFACE version is not compatible with this module version.");
        }
    }

    /**
     * Access to the License-Key
     *
     * @return Returns the key of the license
     */
    public String getLicenseKey() {
        try {
            Method method = this.license.getClass().getMethod("getLicenseKey");
            return (String) method.invoke(this.license);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Access to the Name of the product the license is related to.
     *
     * @return The product name used by StarFace.
     */
    public String getProductName() {
        return getProductName(this.license);
    }

    /**
     * Wrapper method to get the product-name from a given license-object.
     *
     * @param lic the license object to read the product name from
     *
     * @return the product name, or an empty string if it cannot be read
     */
    private String getProductName(Object lic) {
        try {
            Method method = this.license.getClass().getMethod("getProductName");
            return (String) method.invoke(lic);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks whether one of the child licenses is an NFR license.
     *
     * @return true if a child license has "NFR" in its product name
     */
    public boolean hasNfrSubLicenses() {
        try {
            Method method = this.license.getClass().getMethod("getChildren");
            List<Object> list = (List<Object>) method.invoke(this.license);
            for (Object childLic : list) {
                // Case-sensitive substring match, so "Module NFR" counts and "nfr" does not. The
                // first match returns immediately.
                if (getProductName(childLic).contains("NFR")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // A missing method, a null child list or a non-list result all end here as false.
            return false;
        }
    }

}
