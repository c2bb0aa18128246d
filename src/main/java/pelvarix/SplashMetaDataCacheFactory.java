/*
 * Builds a new splash metadata cache on each getAd call from a weakly held context, so the factory
 * does not keep that context alive. prepareCache sets the description and logs when the context is
 * gone; a cache is still built then, with a null context.
 */
package pelvarix;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

public class SplashMetaDataCacheFactory implements AdSupplier {
	public String cacheDescription;
	public WeakReference<Context> cacheContext;

	public SplashMetaDataCacheFactory(Context context) {
		cacheContext = new WeakReference<Context>(context);
	}

	public void prepareCache() {
		cacheDescription = "it only use splash advertising meta data cache.";
		if (cacheContext.get() == null) {
			Log.e("MetaDataCacheFactory", "something wrong (context == null)");
		}
	}

	@Override
	public SplashDataCache getAd() {
		prepareCache();
		Context context = cacheContext.get();
		SplashDataCache splashMetaDataCache = new SplashDataCache(context,
				"pelvarix_splash_metaData_cache", "PelvarixSplashAdData");
		splashMetaDataCache.setDescription(cacheDescription);

		return splashMetaDataCache;
	}
}
