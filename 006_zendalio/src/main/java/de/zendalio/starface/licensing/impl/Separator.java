package de.zendalio.starface.licensing.impl;

public enum Separator {
    ALL_USERS('$', "installed user licenses"),
    UCC_USERS('/', "installed UCC-Premium user licenses"),
    LIGHT_USERS('&', "installed light user licenses"),
    TS_USERS('|', "installed terminal server user licenses"),
    ADMIN_USERS('+', "active admin users"),
    NON_ADMIN_USERS('#', "non-admin users"),
    QUEUES('\\', "iQueues"),
    GROUPS('*', "user groups");

    private char separator;
    private String description;

    Separator(char sep, String descr) {
        this.separator = sep;
        this.description = descr;
    }

    /**
     * Get the defined Separator
     *
     * @return The Separator char
     */
    public char getSeparator() {
        return this.separator;
    }

    /**
     * Returns the description of the separator
     *
     * @return The description of the specific Separator
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Check the given licensekey for a separator char within its last five characters.
     *
     * @param licensekey String - LicenseKey to validate
     *
     * @return Return the found Separator or null if no separator is used in the License-Key.
     */
    public static Separator hasSeparator(String licensekey) {
        int keylen = licensekey.length();
        // Separators are checked in declaration order, so when a key holds several, the earliest
        // declared wins, e.g. ALL_USERS over GROUPS.
        for (Separator sep : values()) {
            int lastPos = licensekey.lastIndexOf(sep.getSeparator());
            // Only the last five positions count: for a 20-character key, indices 15 to 19 match
            // and 14 does not. Keys shorter than five characters match at any position.
            if (lastPos >= 0 && lastPos >= (keylen - 5)) {
                return sep;
            }
        }
        return null;
    }
}
