/*
 * Loads native ads for one ad unit and hands them out one at a time. loadAds marks the manager as
 * loading, then a DownLoadNativeAds helper creates a PelvarixNativeAd on a cached thread pool,
 * registers itself as that ad's listener and loads it with the manager's stored adRequest. Each
 * success or failure callback updates counters under a lock on the helper. Once the counters add
 * up to the request count, the helper swaps in the collected ads, clears loading, sets ready and
 * reports success or NO_FILL to the Listener. nextNativeAd then cycles through that list.
 */
package com.pelvarix.ads;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pelvarix.Logger;

/**
 * <p>
 * 
 * the class as Deprecated soon
 * 
 */

@Deprecated
public class PelvarixNativeAdsManager {

	public interface Listener {

		/**
		 * Called when an {@link PelvarixNativeAd PelvarixNativeAd} has been
		 * successfully downloaded.
		 * 
		 * @see PelvarixAdListener#onPelvarixReceiveAd(PelvarixAd)
		 */
		public void onPelvarixReceiveAds();

		/**
		 * Called when an error has occurred requesting a set of
		 * {@link PelvarixNativeAd PelvarixNativeAd}s. No more callbacks will occur
		 * until the {@link PelvarixNativeAdsManager PelvarixNativeAdsManager#loadAds}
		 * function is called again.
		 * 
		 * @see PelvarixAdListener#onPelvarixFailedToReceiveAd(PelvarixAd, PelvarixAdRequest.PelvarixErrorCode)
		 */
		public void onPelvarixFailedToReceiveAds(PelvarixAdRequest.PelvarixErrorCode code);
	}

	public class DownLoadNativeAds implements PelvarixAdListener {

		public Context context;
		public String adUnitId;
		public Executor executor;
		public ArrayList<PelvarixNativeAd> ads;
		/**
		 * These count callbacks. They change only inside synchronized(self), and their sum decides
		 * completion in notifyIfComplete.
		 */
		public volatile int receivedCount = 0;
		public volatile int failedCount = 0;
		public int requestCount;
		/**
		 * The helper itself, kept so the anonymous Runnable can lock on it and register it as
		 * listener, where this would mean the Runnable.
		 */
		public final PelvarixNativeAdsManager.DownLoadNativeAds self;

		private DownLoadNativeAds(Context context, String adUnitId, String extraInfo, Executor executor, int requestCount) {
			this.self = this;
			this.context = context;
			this.adUnitId = adUnitId;
			this.executor = executor;
			this.requestCount = 1; // always a single ad, whatever count was passed
			this.ads = new ArrayList<PelvarixNativeAd>(this.requestCount);
		}

		public void requestAds() {
			for (int i = 0; i < this.requestCount; i++) {
				this.executor.execute(new Runnable() {

					@Override
					public void run() {
						PelvarixNativeAd pelvarixNativeAd = new PelvarixNativeAd(context, adUnitId);
						// The ad is added before its listener is set and loading starts, so any
						// callback already finds it in ads.
						synchronized (self) {
							ads.add(pelvarixNativeAd);
						}
						pelvarixNativeAd.setAdListener(self);
						// adRequest is the manager's field, which loadAds sets before requestAds
						// runs.
						pelvarixNativeAd.loadAd(adRequest);				
					}
				});
			}
		}

		@Override
		public void onPelvarixPresentScreen(PelvarixAd ad) {
			// DO NOTHING
		}

		@Override
		public void onPelvarixDismissScreen(PelvarixAd ad) {
			// DO NOTHING
		}

		@Override
		public void onPelvarixReceiveAd(PelvarixAd ad) {
			synchronized (self) {
				PelvarixNativeAd nativeAd = (PelvarixNativeAd) ad;
				// contains compares by identity, since PelvarixNativeAd does not override equals.
				// The ad here is the same instance WrapperUtil's listeners were built with.
				if (ads.contains(nativeAd)) {
					Logger.debug("DownLoadNativeAds",
							"onPelvarixReceiveAd(PelvarixAd ad) : Arrays.asList(nativeAdsArray).contains(ad) return true");
					this.receivedCount++;
					notifyIfComplete(this.requestCount);
				} else {
					Logger.error("DownLoadNativeAds",
							"onPelvarixReceiveAd(PelvarixAd ad) : Arrays.asList(nativeAdsArray).contains(ad) return false");
				}
			}
		}

		@Override
		public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode code) {
			synchronized (self) {
				PelvarixNativeAd nativeAd = (PelvarixNativeAd) ad;
				if (ads.contains(nativeAd)) {
					Logger.debug("DownLoadNativeAds",
							"onPelvarixFailedToReceiveAd(...) : Arrays.asList(nativeAdsArray).contains(ad) return true");
					// A failed ad is removed so that only loaded ads reach the final list.
					this.ads.remove(ad);
					this.failedCount++;
					notifyIfComplete(this.requestCount);
				} else {
					Logger.error("DownLoadNativeAds",
							"onPelvarixFailedToReceiveAd(...) : Arrays.asList(nativeAdsArray).contains(ad) return false");
				}
			}
		}

		@Override
		public void onPelvarixLeaveApplication(PelvarixAd ad) {
			// DO NOTHING
		}

		public final void notifyIfComplete(int count) {
			// With requestCount 1, the first success or failure completes the load: 1 received
			// gives onPelvarixReceiveAds, 1 failed gives NO_FILL.
			if ((this.receivedCount + this.failedCount) == count) {
				// The collected ads replace the manager's list as a plain ArrayList snapshot, so
				// nextNativeAd sees exactly the ads that loaded.
				setAds(new ArrayList(ads));

				// ready becomes true on both outcomes: it means the load finished, not that ads
				// exist.
				if (getAds().size() == 0) {
					setReady(true);
					setLoading(false);
					if (getListener() != null) {
						getListener().onPelvarixFailedToReceiveAds(PelvarixAdRequest.PelvarixErrorCode.NO_FILL);
					}
				} else {
					setReady(true);
					setLoading(false);
					if (getListener() != null) {
						getListener().onPelvarixReceiveAds();
					}
				}
			}
		}
	}

	public Context context;
	public String adUnitId;
	public final int adCount;
	public volatile boolean loading;
	public volatile boolean ready;
	public List<PelvarixNativeAd> ads;
	public int nextAdIndex;
	public Listener listener;
	public PelvarixAdRequest adRequest = null;

	public PelvarixNativeAdsManager(Context context, String adUnitId, int adCount) {
		this.context = context;
		this.adUnitId = adUnitId;
		// At most one ad is kept as the count: 5 becomes 1, while 0 or a negative value stays as
		// given.
		this.adCount = Math.min(adCount, 1);
		this.ads = Collections.synchronizedList(new ArrayList<PelvarixNativeAd>());
		this.loading = false;
		this.ready = false;
		Logger.warn("PelvarixNativeAdsManager", "**** THIS CLASS WILL BE DEPRECATED SOON ****");
	}

	public PelvarixNativeAdsManager(Activity activity, String adUnitId, int adCount) {
		this(((Context) activity), adUnitId, adCount);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void loadAds(PelvarixAdRequest adRequest) {
		Logger.debug("PelvarixNativeAdsManager", "call loadAds");
		// ready is cleared even when the call is then rejected because a load is already running.
		this.ready = false;
		if (this.loading) {
			Logger.error("PelvarixNativeAdsManager", "call loadAds method, but isLoading == true");
			return;
		}
		this.loading = true;
		this.adRequest = adRequest;

		ExecutorService executorService = Executors.newCachedThreadPool();

		DownLoadNativeAds downLoadNativeAds = new DownLoadNativeAds(context, adUnitId, "TW", executorService, this.adCount);
		downLoadNativeAds.requestAds();

		// shutdown takes no new tasks but lets the submitted one finish, after which the pool's
		// threads end.
		executorService.shutdown();
		Logger.info("PelvarixNativeAdsManager", "ExecutorService is not entered executorService.isTerminated() yet");
		// This watcher polls isTerminated every 200 ms and only logs once the pool has finished.
		// An interrupt is ignored and polling goes on.
		new Thread(new Runnable() {
			boolean running = true;

			public void stop() {
				this.running = false;
			}

			public void run() {
				while (this.running) {
					if (executorService.isTerminated()) {
						Logger.info("PelvarixNativeAdsManager", "ExecutorService enter executorService.isTerminated() ");
						stop();
						break;
					}
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
	}

	public int getUniqueNativeAdCount() {
		return this.ads.size();
	}

	public PelvarixNativeAd nextNativeAd() {
		// The list is empty before any load completes and after a NO_FILL result.
		if (this.ads.size() == 0) {
			return null;
		}
		int adsSize = this.ads.size();

		int index = this.nextAdIndex;
		this.nextAdIndex += 1;
		// With one ad, call 0 returns the stored ad. Call 1 picks index 1 % 1 = 0 and, because 1
		// >= 1, returns a copy.
		PelvarixNativeAd ad = this.ads.get(index % this.ads.size());

		if (index >= adsSize) {
			// The copy carries title, body, call to action, images, rating and social context but
			// leaves vponAd null. Its isReady therefore returns false, and its loadAd,
			// registerViewForInteraction and destroy do nothing.
			ad = new PelvarixNativeAd(ad);
		}

		return ad;
	}

	private void setAds(List<PelvarixNativeAd> ads) {
		this.ads = ads;
	}

	public boolean isLoading() {
		return this.loading;
	}

	private void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isReady() {
		return this.ready;
	}

	private void setReady(boolean ready) {
		this.ready = ready;
	}

	private List<PelvarixNativeAd> getAds() {
		return this.ads;
	}

	private PelvarixNativeAdsManager.Listener getListener() {
		return this.listener;
	}
}
