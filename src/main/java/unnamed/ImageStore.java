/*
 * Caches bitmaps for image views by integer id and URL, looking first in a size-bounded LRU memory
 * map, then a map of soft references, then a JPEG file on disk, and otherwise downloading over
 * HTTP in an AsyncTask. Two maps, one from id to the URL last stored for it and one from URL to
 * file path, are written to an index file by saveIndex and read back by loadIndex; loadIndex must
 * run before any lookup because both maps start null. While a download runs, the view shows a
 * TaskDrawable tied to its task, so a later request can tell whether it can reuse that task or
 * must cancel it. A single thumbnail per store is handled separately.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.torvedor.talkbox.view.ProfileImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@SuppressWarnings("rawtypes")
public class ImageStore {
	private static final String TAG = "ImageStore";
	/**
	 * Every displayImage call pushes the clear back by this many milliseconds, so both caches
	 * empty only after 10 seconds with no display call.
	 */
	private static final int CLEAR_DELAY_MILLIS = 10000;
	/**
	 * Static, so it is shared by all instances and reassigned by each constructor;
	 * removeEldestEntry reads it through the class.
	 */
	private static int maxSize;

	/**
	 * Access-ordered LinkedHashMap built in the constructor; callers lock on it because a plain
	 * map is not thread-safe and downloads add to it from background threads.
	 */
	protected final HashMap<String, Bitmap> memoryCache;
	/**
	 * Holds bitmaps pushed out of memoryCache; the garbage collector may clear any entry, so a
	 * present key does not mean a usable bitmap.
	 */
	protected static ConcurrentHashMap<String, SoftReference<Bitmap>> softCache;

	/**
	 * Shared decode settings: RGB_565 uses 2 bytes per pixel, inScaled false stops density
	 * scaling, and inPurgeable lets the system reclaim pixel memory.
	 */
	protected static BitmapFactory.Options decodeOptions;

	protected Bitmap defaultBitmap;
	protected File rootDir;
	protected File indexFile;
	/**
	 * Maps an image id to the URL key its file was stored under, not to a file path; that key is
	 * then looked up in urlToPath.
	 */
	protected Map<Integer, String> pathsById;
	/**
	 * Maps a URL key to the absolute path of its JPEG; the thumbnail entry is the other way round,
	 * with the thumb path as key and its URL as value.
	 */
	protected Map<String, String> urlToPath;
	protected String prefix;
	/**
	 * Set by every change to the two index maps and cleared only after saveIndex writes both of
	 * them.
	 */
	protected boolean dirty;
	/**
	 * Created on the thread that builds the store, so clearRunnable runs on that thread's looper.
	 */
	protected final Handler handler = new Handler();
	protected Context context;
	protected final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearCache();
		}
	};

	public ImageStore(Context context, File rootDir, String prefix, File indexFile, int maxSize) {
		this.context = context;
		this.indexFile = indexFile;

		this.rootDir = rootDir;
		this.prefix = prefix;
		ImageStore.maxSize = maxSize;

		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inScaled = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOptions.inDither = false;
		decodeOptions.inJustDecodeBounds = false;
		decodeOptions.inPurgeable = true;

		// With maxSize 20, the 21st put makes size() 21 > 20, so the least recently used entry is
		// moved into softCache and removed; the initial capacity is maxSize / 2, and access order
		// true makes get() count as use.
		memoryCache = new LinkedHashMap<String, Bitmap>(maxSize / 2, 0.75F, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				boolean remove = false;

				if (size() > ImageStore.maxSize) {
					softCache.put(eldest.getKey(),
							new SoftReference<Bitmap>(eldest.getValue()));
					remove = true;
				}

				return remove;
			}
		};

		softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(maxSize / 2);
	}

	/**
	 * With no index file, both maps start empty. Otherwise two objects are read in the order
	 * saveIndex writes them, and any read or cast failure leaves at least one map null, so both
	 * are replaced by empty maps and earlier stored paths are not reused.
	 */
	public synchronized void loadIndex() {
		assert indexFile != null;
		if (!FileUtils.isExistingFile(indexFile)) {
			pathsById = new ConcurrentHashMap<Integer, String>();
			urlToPath = new ConcurrentHashMap<String, String>();
			Logger.info("No ImageStore file found!");
		}
		else {
			pathsById = null;
			urlToPath = null;
			ObjectInputStream is = null;
			try {
				is = new ObjectInputStream(new FileInputStream(indexFile));
				pathsById = (ConcurrentHashMap<Integer, String>) is.readObject();
				urlToPath = (ConcurrentHashMap<String, String>) is.readObject();
				Logger.info("Successfully loading local image paths");
			}
			catch (StreamCorruptedException e) {
				Logger.error(e.getMessage());
			}
			catch (FileNotFoundException e) {
				Logger.error(e.getMessage());
			}
			catch (IOException e) {
				Logger.error(e.getMessage());
			}
			catch (ClassNotFoundException e) {
				Logger.error(e.getMessage());
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch (IOException e) {
						Logger.error(e.getMessage());
					}
				}
			}

			if (pathsById == null || urlToPath == null) {
				urlToPath = new ConcurrentHashMap<String, String>();
				pathsById = new ConcurrentHashMap<Integer, String>();
				Logger.error("Error occurred while loading image paths");
			}
		}
	}

	public void setDefaultBitmap(Bitmap bitmap) {
		defaultBitmap = bitmap;
	}

	public Bitmap getDefaultBitmap() {
		return defaultBitmap;
	}

	/**
	 * Does nothing unless dirty. On a failed open or write the flag stays set, so the next call
	 * tries again.
	 */
	public synchronized void saveIndex() {
		if (dirty) {
			ObjectOutputStream os = null;

			try {
				os = new ObjectOutputStream(new FileOutputStream(indexFile));
				os.writeObject(pathsById);
				os.writeObject(urlToPath);
				dirty = false;
			}
			catch (FileNotFoundException e) {
				// the index stays dirty
			}
			catch (IOException e) {
				// the index stays dirty
			}
			finally {
				if (os != null) {
					try {
						os.close();
					}
					catch (IOException e) {
						Logger.error("Error in saving image_store file");
					}
				}
			}
		}
	}

	/**
	 * pathsById gives the URL key, which is removed from both caches before its file is deleted;
	 * an unknown id changes nothing and leaves dirty unchanged.
	 */
	public synchronized void removeImage(Integer id) {
		String key = pathsById.remove(id);
		if (key != null) {
			synchronized (memoryCache) {
				memoryCache.remove(key);
			}
			softCache.remove(key);

			String path = urlToPath.remove(key);
			if (path != null) {
				FileUtils.deleteFile(new File(path));
			}
			dirty = true;
		}
	}

	/**
	 * Flow: a null url puts the default bitmap in place of a cache hit; otherwise a hit in either
	 * cache goes straight to the view. On a miss, the URL key stored for the id decides: if it
	 * differs from url and the network is up, the stored file is shown as placeholder while the
	 * new URL downloads; if it matches, or the device is offline, the stored file is decoded,
	 * cached and shown. With no stored key, the image downloads when online, else the default is
	 * shown.
	 */
	public synchronized void displayImage(Integer id, String url, ImageView imageView) {
		assert id != null;
		assert imageView != null;

		scheduleCacheClear();

		if (id.intValue() == -10) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		Bitmap image = getDefaultBitmap();

		Bitmap cachedBitmap = null;

		if (url == null) {
			// fail fast and fall out to load default
			cachedBitmap = image;
		}
		else {
			// check memory and soft caches
			cachedBitmap = getCachedBitmap(url);
		}

		if (cachedBitmap == null) {
			String path = pathsById.get(id);
			if (path != null) {
				// Here path holds the stored URL key, so a mismatch means the image for this id
				// has changed since it was saved.
				if (!path.equals(url) && AppUtils.isNetworkConnected()) {
					cachedBitmap = decodeStoredBitmap(path);
					startDownload(id, url, cachedBitmap != null ? cachedBitmap : image, imageView);
				}
				else {
					// Skipped when the view already shows a task for this same id and url, so a
					// reused view is not reset while that download is in flight.
					if (needsReload(id, url, imageView)) {
						cachedBitmap = decodeStoredBitmap(path);
						if (cachedBitmap != null) {
							cacheBitmap(path, cachedBitmap);
						}
						else {
							cachedBitmap = image;
						}
						imageView.setImageBitmap(cachedBitmap);
					}
				}
			}
			else {
				if (AppUtils.isNetworkConnected()) {
					startDownload(id, url, image, imageView);
				}
				else {
					if (needsReload(id, url, imageView)) {
						imageView.setImageBitmap(image);
					}
				}
			}
		}
		else {
			if (needsReload(id, url, imageView)) {
				imageView.setImageBitmap(cachedBitmap);
			}
		}

	}

	/**
	 * The argument is a URL key, not a file path; it returns null when no file is recorded for
	 * that key or the file cannot be decoded.
	 */
	public Bitmap decodeStoredBitmap(String url) {
		String path = urlToPath.get(url);
		if (path != null) {
			return BitmapFactory.decodeFile(path, decodeOptions);
		}
		else {
			return null;
		}
	}

	/**
	 * Tries the caches first and then the stored file; it never downloads, so an id that was never
	 * stored gives null.
	 */
	public Bitmap getBitmap(Integer id) {
		String url = pathsById.get(id);
		Bitmap result = null;
		if (url != null) {
			result = getCachedBitmap(url);
			if (result == null) {
				result = decodeStoredBitmap(url);
			}
		}
		return result;
	}

	/**
	 * The placeholder goes into a TaskDrawable set on the view before execute, so applyBitmap and
	 * needsReload can match this task through the view.
	 */
	protected void startDownload(Integer id, String url, Bitmap defaultImage, ImageView imageView) {
		if (url == null) {
			imageView.setImageBitmap(defaultBitmap);
		}
		else {
			if (needsReload(id, url, imageView)) {
				ImageLoadTask task = new ImageLoadTask(id, imageView, defaultImage);
				TaskDrawable downloadedDrawable = new TaskDrawable(task, defaultImage);
				imageView.setImageDrawable(downloadedDrawable);
				task.execute(url);
			}
		}
	}

	protected void startDownloadAt(Integer id, String url, Bitmap defaultImage,
			ImageView imageView, int index) {
		if (url == null) {
			imageView.setImageBitmap(defaultBitmap);
		}
		else {
			if (needsReload(id, url, imageView)) {
				ImageLoadTask task = new ImageLoadTask(id, imageView, defaultImage);
				TaskDrawable downloadedDrawable = new TaskDrawable(task, defaultImage);
				imageView.setImageDrawable(downloadedDrawable);
				task.execute(url);
			}
		}
	}

	/**
	 * Returns false only when the view's current drawable belongs to a task with the same id and
	 * url. Any other task found there is cancelled with interruption. task.url is set only once
	 * doInBackground starts, so a task still queued counts as no match and is cancelled.
	 */
	protected static boolean needsReload(Integer id, String url, ImageView imageView) {
		boolean ret = true;
		ImageLoadTask task = getTask(imageView);
		if (task != null) {
			String taskUrl = task.url;
			Integer taskId = task.imageId;
			if (taskUrl != null && taskId.equals(id) && taskUrl.equals(url)) {
				ret = false;
			}
			else {
				task.cancel(true);
			}
		}
		return ret;
	}

	/**
	 * Scans every drawable of a ProfileImageView. The first task with the same id and url gets the
	 * new index and force flag, and the method returns false; it returns true when no task matches
	 * or the view is not a ProfileImageView.
	 */
	protected static boolean updateMatchingTask(Integer id, String url, ImageView imageView,
			int index, boolean forceLoad) {
		boolean ret = false;

		ImageLoadTask[] tasks = getTasks(imageView);

		if (tasks != null) {

			for (int i = 0; i < tasks.length; i++) {
				ImageLoadTask task = tasks[i];

				if (task == null) {
					continue;
				}

				String taskUrl = task.url;
				Integer taskId = task.imageId;

				if (taskUrl != null && taskId.equals(id) && taskUrl.equals(url)) {
					task.requestIndex = index;
					task.forceLoad = forceLoad;
					return false;
				}
			}
		}

		return true;
	}

	protected static ImageLoadTask getTask(ImageView imageView) {
		ImageLoadTask task = null;
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof TaskDrawable) {
				task = ((TaskDrawable) drawable).getTask();
			}
		}
		return task;
	}

	/**
	 * Returns null for a null view or one that is not a ProfileImageView; slots whose drawable is
	 * not a TaskDrawable stay null.
	 */
	protected static ImageLoadTask[] getTasks(ImageView imageView) {
		ImageLoadTask[] tasks = null;

		if (imageView != null) {
			if (imageView instanceof ProfileImageView) {
				Drawable[] drawables = ((ProfileImageView) imageView).getDrawables();
				if (drawables != null) {
					tasks = new ImageLoadTask[drawables.length];
					for (int i = 0; i < drawables.length; i++) {
						Drawable drawable = drawables[i];
						if (drawable != null) {
							if (drawable instanceof TaskDrawable) {
								tasks[i] = ((TaskDrawable) drawable).getTask();
							}
						}
					}
				}
			}
		}

		return tasks;
	}

	/**
	 * Holds its view only weakly, so a download does not keep a discarded view alive. AsyncTask
	 * calls onCancelled in place of onPostExecute after cancel, so a cancelled task never touches
	 * the view.
	 */
	class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			return this.loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			this.applyBitmap(result);
		}

		@Override
		protected void onCancelled() {

		}

		protected WeakReference<ImageView> viewRef;
		protected String url;
		protected Integer imageId;
		protected Bitmap placeholder;
		protected int requestIndex;
		protected boolean forceLoad;

		public ImageLoadTask(ImageView imageView) {
			this(-1, imageView, null, -1, false);
		}

		public ImageLoadTask(Integer imageId, ImageView imageView, Bitmap placeholder) {
			this(imageId, imageView, placeholder, -1, false);
		}

		public ImageLoadTask(Integer imageId, ImageView imageView, Bitmap placeholder,
				int index, boolean forceLoad) {
			this.imageId = imageId;
			this.placeholder = placeholder;
			this.viewRef = new WeakReference<ImageView>(imageView);
			this.requestIndex = index;
			this.forceLoad = forceLoad;
		}

		/**
		 * Reads the old file for this id before any change, but deletes it and repoints the maps
		 * only after the new JPEG exists on disk. The new path carries a timestamp, so it never
		 * overwrites the old file. On a failed download, the placeholder is returned unless the
		 * task was cancelled.
		 */
		protected Bitmap loadInBackground(String... params) {
			url = params[0];

			// Download new image
			Bitmap bitmap = downloadBitmap(url);

			// Delete old if succeed in downloading new one
			String oldKey = pathsById.get(imageId);
			File oldFile = null;
			if (oldKey != null) {
				String fname = urlToPath.get(oldKey);
				if (fname != null) {
					oldFile = new File(fname);
				}
			}

			if (bitmap != null) {
				// Locks the store so the file write and the update of both maps are seen as one
				// step by the synchronized methods.
				synchronized (ImageStore.this) {
					cacheBitmap(url, bitmap);
					String path = buildImagePath(imageId);
					saveBitmapToFile(path, bitmap);

					if (new File(path).isFile()) {
						if (oldFile != null) {
							oldFile.delete();
							urlToPath.remove(oldKey);
						}

						pathsById.put(imageId, url);
						urlToPath.put(url, path);
						dirty = true;
					}
				}
			}
			else {
				bitmap = isCancelled() ? bitmap : placeholder;
			}

			return bitmap;
		}

		/**
		 * Sets the image only for a single-view request (index -1) whose view still shows this
		 * task's drawable; a view reused for another id keeps its newer content.
		 */
		protected void applyBitmap(Bitmap result) {
			if (result != null) {
				if (viewRef != null) {
					ImageView imageView = viewRef.get();
					if (requestIndex == -1 && this == getTask(imageView)) {
						imageView.setImageBitmap(result);
					}
				}
			}
		}
	}

	/**
	 * Accepts only status 200 or 206 and returns null on every other status, on a missing entity
	 * and on any exception, aborting the request in each exception case. The content length, when
	 * positive, is reported with a Wi-Fi flag before decoding. On SDK 8 and above an
	 * AndroidHttpClient is closed after every call.
	 */
	public static Bitmap downloadBitmap(String url) {
		final HttpClient client = HttpUtils.getHttpClient();
		HttpGet getRequest = null;
		try {
			getRequest = new HttpGet(url);
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK
					&& statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					if (entity.getContentLength() > 0) {
						DataUsageManager.getInstance()
								.addReceivedBytes(entity.getContentLength(),
										AppUtils.isWifiConnected());
					}
					Bitmap bitmap = BitmapFactory.decodeStream(new SkipInputStream(
							inputStream), null, decodeOptions);
					return bitmap;
				}
				finally {
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}
		}
		catch (IOException e) {
			if (getRequest != null) {
				getRequest.abort();
			}

		}
		catch (IllegalStateException e) {
			if (getRequest != null) {
				getRequest.abort();
			}
		}
		catch (Exception e) {
			if (getRequest != null) {
				getRequest.abort();
			}
		}
		finally {
			if (AppUtils.getSdkVersion() >= 8
					&& client instanceof AndroidHttpClient) {
				((AndroidHttpClient) client).close();
			}
		}
		return null;
	}

	/**
	 * skip on a network stream may return 0 before the end of data, which can stop BitmapFactory
	 * early. When that happens, one byte is read instead and counted. For skip(100) with the inner
	 * stream skipping 60 and then 0, one read gives 61 and the loop goes on; it stops at end of
	 * stream with fewer than n.
	 */
	static class SkipInputStream extends FilterInputStream {

		public SkipInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long m = 0L;
			while (m < n) {
				long _m = in.skip(n - m);
				if (_m == 0L) {
					if (read() < 0) {
						break;
					}
					else {
						_m = 1L;
					}
				}

				m += _m;
			}
			return m;
		}
	}

	/**
	 * Shows the placeholder while keeping only a weak link to its task, so getTask returns null
	 * once the task has been collected.
	 */
	class TaskDrawable extends BitmapDrawable {

		private final WeakReference<ImageLoadTask> taskRef;

		public TaskDrawable(ImageLoadTask task, Bitmap image) {
			super(context.getResources(), image);
			taskRef = new WeakReference<ImageLoadTask>(task);
		}

		public ImageLoadTask getTask() {
			return this.taskRef.get();
		}
	}

	protected void cacheBitmap(String url, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (memoryCache) {
				memoryCache.put(url, bitmap);
			}
		}
	}

	/**
	 * A memory hit is removed and put back to move it to the most recent end. A soft reference
	 * that the collector has cleared is dropped, so the next lookup skips it.
	 */
	protected Bitmap getCachedBitmap(String url) {
		Bitmap bitmap;

		synchronized (memoryCache) {
			bitmap = memoryCache.get(url);
			if (bitmap != null) {
				// LRU-policy: add again to the end if the image was used
				memoryCache.remove(url);
				memoryCache.put(url, bitmap);
				return bitmap;
			}
		}

		SoftReference<Bitmap> bitmapRef = softCache.get(url);
		if (bitmapRef != null) {
			bitmap = bitmapRef.get();
			if (bitmap != null) {
				return bitmap;
			}
			else {
				// the garbage collector has already cleared the SoftReference
				softCache.remove(url);
			}
		}

		return null;
	}

	public void clearCache() {
		synchronized (memoryCache) {
			memoryCache.clear();
		}
		softCache.clear();
	}

	protected void scheduleCacheClear() {
		handler.removeCallbacks(clearRunnable);
		handler.postDelayed(clearRunnable, CLEAR_DELAY_MILLIS);
	}

	Bitmap decodeFile(String path) {
		return BitmapFactory.decodeFile(path, decodeOptions);
	}

	/**
	 * Gives root/prefix + id + "_" + current millis + ".jpg"; for prefix "p" and id 42 that is
	 * root/p42_<millis>.jpg.
	 */
	protected String buildImagePath(Integer id) {
		return new StringBuilder().append(rootDir.getAbsolutePath()).append(File.separator)
				.append(prefix).append(id).append("_").append(System.currentTimeMillis())
				.append(".jpg").toString();
	}

	protected String buildThumbPath() {
		return new StringBuilder().append(rootDir.getAbsolutePath()).append(File.separator)
				.append(prefix).append("thumb.jpg").toString();
	}

	/**
	 * Writes JPEG at quality 100. A false result from compress or an IOException deletes the
	 * partial file; callers check that the file exists before trusting the write.
	 */
	protected void saveBitmapToFile(String path, Bitmap bitmap) {

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(new File(path));
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				out.close();
				out = null;
				new File(path).delete();
			}

		}
		catch (FileNotFoundException e) {
			e.printStackTrace();

		}
		catch (IOException e) {
			e.printStackTrace();
			new File(path).delete();
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Downloads in the background, then saves the file, updates the index and sets the view in
	 * onPostExecute on the main thread.
	 */
	class ThumbLoadTask extends AsyncTask<String, Integer, Bitmap> {

		ImageView view;
		String url;

		@Override
		protected Bitmap doInBackground(String... params) {
			return this.loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			this.applyBitmap(result);
		}

		public ThumbLoadTask(ImageView view) {
			this.view = view;
		}

		@Override
		protected void onPreExecute() {

		}

		protected Bitmap loadInBackground(String... params) {
			url = params[0];

			// Download new image
			Bitmap bitmap = downloadBitmap(url);
			return bitmap;
		}

		/**
		 * On failure the view is hidden instead of being given a placeholder.
		 */
		protected void applyBitmap(Bitmap result) {
			if (result != null) {
				synchronized (ImageStore.this) {
					String path = buildThumbPath();
					saveBitmapToFile(path, result);
					urlToPath.put(path, url);
					dirty = true;
				}
				view.setImageBitmap(result);
				view.setVisibility(View.VISIBLE);
			}
			else {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every call decodes the single thumb file. It is shown only when the URL recorded under the
	 * thumb path equals url and the decode worked; otherwise it is downloaded when online, or the
	 * view is hidden offline. A null url leaves the view untouched.
	 */
	public void displayThumb(String url, ImageView view) {
		if (url != null) {
			String path = buildThumbPath();
			Bitmap cached = decodeFile(path);
			String prevUrl = urlToPath.get(path);
			if (prevUrl != null && url.equals(prevUrl) && cached != null) {
				Logger.debug("Thumb = local");
				view.setImageBitmap(cached);
				view.setVisibility(View.VISIBLE);
			}
			else {
				if (AppUtils.isNetworkConnected()) {
					Logger.debug("Thumb = download");
					new ThumbLoadTask(view).execute(url);
				}
				else {
					Logger.debug("Thumb = else");
					view.setVisibility(View.GONE);
				}
			}
		}
	}
}
