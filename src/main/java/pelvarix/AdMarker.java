/*
 * Declares no methods, so implementing it adds only the type itself.
 */
package pelvarix;

public interface AdMarker {
}
