/*
 * Downloads an ad image on a worker thread and shows it in an ImageView. run() opens the image
 * URL, decodes it into a Bitmap and closes the stream even if decoding throws. It then posts the
 * view update to the main thread. A bad URL or an I/O failure is logged, and nothing is shown.
 */
package com.pelvarix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import pelvarix.Logger;

final class ImageDownloadTask implements Runnable {

	private final PelvarixNativeAd.Image image;
	private final ImageView view;

	public ImageDownloadTask(PelvarixNativeAd.Image image, ImageView view) {
		this.image = image;
		this.view = view;
	}

	@Override
	public void run() {
		try {
			InputStream inputStream = (InputStream) new URL(image.getUrl()).getContent();
			final Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(inputStream);
			} finally {
				inputStream.close();
			}
			// Android views may only be changed on the main thread, so the bitmap is handed to the
			// main looper rather than set here.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if(view != null)
						view.setImageBitmap(bitmap);
				}
			});
		} catch (MalformedURLException e) {
			Logger.error("PelvarixNativeAd", "downloadAndDisplayImage throw MalformedURLException", e);
		} catch (IOException e) {
			Logger.error("PelvarixNativeAd", "downloadAndDisplayImage throw IOException url:" + image.getUrl(), e);
		}
	}
}
