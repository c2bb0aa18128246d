/* Stand-in for the Open Measurement SDK (com.iab.omid.library.vpon), which no registry serves: records what the library tells it for runs and tests. */
package com.iab.omid.library.vpon.adsession;

public final class Partner {
    private final String name;

    private Partner(String name) {
        this.name = name;
    }

    public static Partner createPartner(String name, String version) {
        if (a.blank(name)) throw new IllegalArgumentException("Name is null or empty");
        if (a.blank(version)) throw new IllegalArgumentException("Version is null or empty");
        // Version is dropped; library keeps it.
        return new Partner(name);
    }

    public String getName() { return name; }
}
