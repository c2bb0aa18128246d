/*
 * Holds a single boxed Boolean constant, DISABLED, set to false.
 */
package pelvarix;

public final class Constants {
    public final static Boolean DISABLED = false;
}
