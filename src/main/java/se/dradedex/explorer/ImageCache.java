package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import se.dradedex.jalbum.AlbumObject;

/**
 * This class will keep a cache of images.
 */
public class ImageCache {
    /**
     * The pictures cache.
     */
	private Cache cache;

	private boolean debug = false;

	Dimension imageDim;

	/**
	 * Monitor used to wake up the preloader thread.
	 */
	private Object preloadMonitor = new Object();

	private Thread preloaderThread;

	private AlbumObject toLoad;

	/**
	 * Create a new <tt>ImageCache</tt>, prepare for holding at most
	 * <tt>nImages</tt>, using <tt>imageDim</tt> as reference size for the
	 * thumbnails.
	 */
	public ImageCache(int nImages, Dimension imageDim) {
		cache = new Cache(nImages);
		this.imageDim = imageDim;
	}

	/**
	 * Clear (uncache) all loaded images.
	 */
	public void clear() {
		cache.clear();
	}

	/**
	 * Check if <tt>ao</tt> is in the cache already.
	 */
	public boolean contains(AlbumObject ao) {
		// Also true while an image is still loading, since the marker is stored under the same
		// name.
		return cache.get(ao.getName()) != null;
	}

	/**
	 * Get rid of image cache.
	 */
	public void dispose() {
		if (preloaderThread != null) {
			preloaderThread.interrupt();
		}
		clear();
	}

	/**
	 * Lookup and load image for the given <tt>AlbumObject</tt>.
	 */
	public Image getImage(AlbumObject ao) throws IOException {
		// The loading marker doubles as a lock: the loading thread holds its monitor for the whole
		// load, so a second caller blocks in synchronized until the load has ended.
		String key = ao.getName();
		Object value = cache.get(key);
		if (value != null) {
			if (value instanceof LoadingImageIndicator) {
				// Another thread is loading this image; wait until it is done
				synchronized (value) {
					// Looked up again, since a failed load leaves no image behind
					return getImage(ao);
				}
			} else {
				return (Image) value;
			}
		}

		// Ok, this is tricky: We need to make another thread get blocked
		// while we load
		LoadingImageIndicator loading = new LoadingImageIndicator();
		// The lock is taken before the marker becomes visible, so any reader that finds it blocks
		// until the image is stored.
		synchronized (loading) {
			cache.put(key, loading);
			Image im = null;
			try {
				im = load(ao);
			} finally {
				// A failed load leaves null, not the marker, so the next call loads again
				cache.put(key, im);
			}
			return im;
		}
	}

	/**
	 * Loads the image and scales it to the cache's image dimension.
	 */
	private Image load(AlbumObject ao) throws IOException {
		Image im = ao.loadImage();
		if (im != null) {
			// Scale larger pictures down
			log("Scaling to " + imageDim);
			Image scaled = scaleToFit(im, imageDim, false, false);
			im.flush();
			return scaled;
		} else {
			// If no image could be loaded (eg for folders), use the
			// representing icon
			return ao.getRepresentingIcon(imageDim, false).getImage();
		}
	}

	private void log(String s) {
		if (debug) {
			System.out.println(s);
		}
	}

	/**
	 * Queue <tt>ao</tt> to be preloaded, maybe.
	 */
	public void preload(AlbumObject ao) {
		if ((ao == null) || contains(ao)) {
			// Nothing to preload
			return;
		}

		// Only the latest request is kept; a newer call replaces one not yet picked up.
		synchronized (preloadMonitor) {
			toLoad = ao;
			preloadMonitor.notify();
		}

		if (preloaderThread == null) {
			// We should start the thread
			preloaderThread = new Thread("PreloaderThread") {
				public void run() {
					log("Launching preloader thread");
					while (true) {
						log("preloading " + toLoad.getName());

						try {
							AlbumObject ao = toLoad;
							toLoad = null;
							getImage(ao);
						} catch (IOException ex1) {
							ex1.printStackTrace(System.err);
						}
						synchronized (preloadMonitor) {
							try {
								log("Waiting...");
								// The interrupt from dispose lands here and ends the loop.
								// A request made while loading is taken at once
								while (toLoad == null) {
									preloadMonitor.wait();
								}
							} catch (InterruptedException ex) {
								log("Preloader thread quitting");
								// We were asked to stop, e g when the cache
								// is disposed
								preloaderThread = null;
								break;
							}
						}
					}
				}
			};
			preloaderThread.setDaemon(true);
			preloaderThread.setPriority(Thread.MIN_PRIORITY);
			preloaderThread.start();
		}
	}

	/**
	 * Resize <tt>image</tt> to fit within <tt>boundingBox</tt>. Keeps original
	 * aspect ratio.
	 * 
	 * @param image
	 *            the image to scale
	 * @param boundingBox
	 *            the box to fit the image into
	 * @param highQualityScaling
	 *            true for better scaling result but much slower to calculate
	 * @param enlarge
	 *            true to also scale up images smaller than the box
	 * @return the scaled image, maybe
	 */
	static Image scaleToFit(Image image, Dimension boundingBox,
			boolean highQualityScaling, boolean enlarge) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);

		if (enlarge || (width > boundingBox.width)
				|| (height > boundingBox.height)) {
			// The larger ratio wins so both sides fit. E.g. 400x100 into 160x120: ratios 2.5 and
			// 0.83, result 160x40.
			double widthScale = (double) width / boundingBox.width;
			double heightScale = (double) height / boundingBox.height;
			double maxScale = Math.max(widthScale, heightScale);

			int scaleType = highQualityScaling ? Image.SCALE_SMOOTH
					: Image.SCALE_FAST;

			int newWidth = Math.max(1, (int) (width / maxScale));
			int newHeight = Math.max(1, (int) (height / maxScale));

			// The result is opaque RGB, so any transparency is lost.
			BufferedImage bi = new BufferedImage(newWidth, newHeight,
					BufferedImage.TYPE_INT_RGB);
			Graphics g = bi.getGraphics();
			g.drawImage(highQualityScaling ? image.getScaledInstance(newWidth, newHeight, scaleType) : image, 0, 0,
					newWidth, newHeight, null);
			return bi;
		} else {
			return image;
		}
	}

	public void setImageDimension(Dimension imageDim) {
		this.imageDim = imageDim;
	}

	/**
	 * Just a marker, placed in the cache while an image is being loaded.
	 */
	class LoadingImageIndicator {
	}
}
