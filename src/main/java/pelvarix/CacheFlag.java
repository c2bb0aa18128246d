/*
 * Holds a cache key and whether it is enabled, as public mutable fields with getters.
 */
package pelvarix;

public class CacheFlag {
	public String key;
	public boolean enabled;

	public CacheFlag(String key, boolean enabled) {
		this.key = key;
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public String getKey() {
		return key;
	}

}
