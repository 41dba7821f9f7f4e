package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pccw.ptt.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Bitmap image cache for Bubble Images.<br>
 * Automatically handle downloading the images, cache and resize/scale the 
 *  images to appropriate display size.
 *  
 */
public class BubbleImageCache extends ImageStore {
    /**
     * Placeholder, mask and border bitmaps are all scaled to this size. Both values are pixels,
     * converted by AppUtils.toPixels.
     */
    public static final int thumbWidth = AppUtils.toPixels(220f);
    public static final int thumbHeight = AppUtils.toPixels(200f);

    /**
     * Constructor of BubbleImageCache
     * @param context Application context
     * @param rootDir the path of the dir to be used to store image files
     * @param prefix the prefix of the image files
     * @param indexFile the index file
     * @param options passed on to the base image store
     */
    public BubbleImageCache(Context context, File rootDir, String prefix,
            File indexFile, int options) {
        super(context, rootDir, prefix, indexFile, options);
    }

    /**
     * Load the image into an ImageView, reuse image data if available
     * @param source
     *            source image file (may be null)
     * @param url
     *            url bitmap to load
     * @param subDir
     *            folder to store file
     * @param viewHolder
     *            view to load image into
     * @param isHiRes
     *            display in hi-res
     */
    public synchronized void loadImage(
            final File source, final String url,
            final String subDir,
            final ImageView viewHolder, final boolean isHiRes) {
        // remove cache after a period of time
        scheduleCacheClear();

        // try obtain the bitmap to display
        Bitmap preview = null;
        // Lookup order is the memory cache, then the stored file, then a download or the source
        // file, then the placeholder. A null url gets a fresh placeholder, which then takes the
        // final branch. shouldLoad with a null url cancels any task on the view.
        if (url == null) {
            // no bitmap to load, use default image
            preview = createPlaceholder(isHiRes);
        } else {
            preview = getCachedBitmap(url);
        }
        if (preview == null) {
            // otherwise try decode the bitmap object previously stored
            preview = decodeStoredBitmap(url);
            // A null result means either no urlToPath entry or a file that could not be decoded;
            // both go on to the load path below.
            if (preview != null) {
                // shouldLoad both gates and cancels. A task for another url is cancelled and this
                // bitmap is cached and shown. If the view already has a task for this url, the
                // decoded bitmap is neither cached nor shown.
                if (shouldLoad(url, viewHolder)) {
                    cacheBitmap(url, preview);
                    viewHolder.setImageBitmap(preview);
                }
            } else { // if no data is stored at all
                // if there is a network connection or a source file to decode
                if (AppUtils.isNetworkConnected() || source != null) {
                    // asynchronously download and load the image into view
                    startLoad(source, url, subDir, viewHolder, isHiRes);
                } else if (shouldLoad(url, viewHolder)) {
                    // no network and nothing to download: just set to
                    // placeholder
                    viewHolder.setImageBitmap(createPlaceholder(isHiRes));
                }
            }
        } else if (shouldLoad(url, viewHolder)) {
            // Shown only when the view is not already loading this same url.
            viewHolder.setImageBitmap(preview);
        }
    }

    /**
     * Maps the stored file of one key to another key and drops the old key
     * from the memory caches.
     *
     * @param roomScopeKey   the current key
     * @param name   the new key
     */
    public synchronized void renameKey(String roomScopeKey, String name) {
        // load this file path from previously generated ones
        String path = urlToPath.get(roomScopeKey);
        // Only the memory caches and the index map change; the file stays where it is. The old key
        // keeps its urlToPath entry, so both keys lead to the same file.
        if(path != null) {
            // memoryCache has its own monitor, taken here while this instance's lock is held.
            // Other code must not take the two in the opposite order.
            synchronized (memoryCache) {
                memoryCache.remove(roomScopeKey);
            }
            softCache.remove(roomScopeKey);
            urlToPath.put(name, path);
            // dirty is set whenever this class changes urlToPath or deletes a stored file.
            dirty = true;
        }
    }

    /**
     * Stops the pending cache clear, writes the index and drops the bitmaps held in memory.
     */
    public synchronized void release() {
        handler.removeCallbacks(clearRunnable);
        saveIndex();
        clearCache();
    }

    /**
     * Indicate whether an imageview should load a specific url
     * 
     * If the specified view already has an ImageLoadTask task and its url is NOT the
     * same as the specified url, that task will be cancelled and this method
     * will return true.
     * 
     * @param url
     * @param viewHolder
     * @return true if the specified pair of image view and url have not been associated yet
     */
    protected static boolean shouldLoad(String url, ImageView viewHolder) {
        // True when the view has no task, or when its task targets another url (or a null url) and
        // has just been cancelled. False only when the running task already targets this url.
        boolean load = true;
        ImageLoadTask loadTask = getTask(viewHolder);
        if (loadTask != null) {
            String loadUrl = loadTask.url;
            if (loadUrl == null || !loadUrl.equals(url)) {
                loadTask.cancel(true);
            } else {
                // this view is already associated with the same url
                load = false;
            }
        }
        return load;
    }

    /**
     * Decode a bitmap from the file representing the specified key
     * @param key image url
     * @return bitmap if there is a file stored for the key, null otherwise
     * @see #buildCacheFile(String)
     * @see #urlToPath
     */
    @Override
    public Bitmap decodeStoredBitmap(String key) {
    	Bitmap preview = null;

        // load this path from previously generated ones
        String path = urlToPath.get(key);
        // if the path is not null, there is a file for this key
        if (path != null) {
            // inScaled false keeps the stored pixel size whatever the screen density.
            // inJustDecodeBounds is cleared explicitly so pixels are decoded even if
            // createBitmapOptions had it set.
            BitmapFactory.Options opts = AppUtils.createBitmapOptions();
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inDither = false; 
            opts.inJustDecodeBounds = false;
            opts.inPurgeable = true;
            // decodeFile returns null for a missing or unreadable file, so a stale urlToPath entry
            // behaves like a miss.
            preview = BitmapFactory.decodeFile(path, opts);
        }
        return preview;
    }

    /**
     * removes cache for the specified url
     * @param url
     */
    public synchronized void removeCache(String url) {
        String path = urlToPath.get(url);
        // The url keeps its urlToPath entry after the file is deleted. decodeStoredBitmap then
        // gets null, and loadImage goes back to loading.
        if (path != null) {
            synchronized (memoryCache) {
                memoryCache.remove(url);
            }
            softCache.remove(url);

            // delete the file
            FileUtils.deleteFile(new File(path));
            dirty = true;
        }
    }

    /**
     * Asynchronously load the image for the specified url,
     *  and display it in the view
     * @param source the source image file (may be null)
     * @param url image url
     * @param subDir the sub-directory to store the image file
     * @param viewHolder view
     * @param isHiRes whether this image is displayed in hi-res or not
     */
    protected void startLoad(File source,
            String url, String subDir,
            ImageView viewHolder, boolean isHiRes) {
        // A null url never starts a task and sets the placeholder without cancelling anything.
        // Otherwise the LoadingDrawable holding the task goes on the view before execute, so the
        // view is tied to the task before the background work starts.
        if (url == null) {
            viewHolder.setImageBitmap(createPlaceholder(isHiRes));
        } else if (shouldLoad(url, viewHolder)) {
            // create the task to do this, which is in a separate thread
            PreviewLoadTask task = new PreviewLoadTask(source, subDir,
                    viewHolder, isHiRes);
            // drawable is used to show the loading icon
            viewHolder.setImageDrawable(new LoadingDrawable(task, isHiRes));
            // execute the task to download the thumbnail file
            task.execute(url);
        }
    }

    /**
     * build the path+name of the file based on the current timestamp
     * @param path where the files should be stored
     */
    protected String buildCacheFile(String path) {
        // path is appended to the root directory without a separator, so it must begin with one:
        // "/bubbles" gives <root>/bubbles. The mkdirs result is not checked.
        String dirPath = rootDir.getAbsolutePath() + path;
        // ensure the dir path exists
        File storeDir = new File(dirPath);
        storeDir.mkdirs();
        
        String fullPath;
        // Names come from the current millisecond, and a name already on disk is retried until the
        // clock moves on. The file is not created here, so unique names rely on callers holding
        // the instance lock, as PreviewLoadTask does. The .png suffix matches the format written
        // by saveBitmapToFile.
        do {
            // Unique file name
            fullPath = dirPath + File.separator + prefix + System.currentTimeMillis()
                    + ".png";
        } while (new File(fullPath).exists()); // continue if the file already existed
        return fullPath;
    }

    /**
     * Saves the content of the bitmap to the specified file
     * @param path file path
     * @param bitmap the bitmap content to be stored
     */
    @Override
    protected void saveBitmapToFile(String path, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(path));
            // PNG is lossless, so the quality argument 100 has no effect. Failures are only
            // printed and never reach the caller.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * background task to asynchronously load the image
     *  and assign it to view
     * 
     */
    class PreviewLoadTask extends ImageLoadTask {
        /**
         * the source image file
         * (can be null)
         */
        private File sourceFile;
        /**
         * sub-directory to store the file
         */
        private String subDir;
        /**
         * whether the image will be displayed on hi-res window
         */
        private boolean isHiRes;

        /**
         * Constructor
         * @param source the source image file (or null)
         * @param file sub-directory to store the file
         * @param viewHolder view being displayed
         * @param hiRes whether the image is to be displayed in a hi-res window
         */
        public PreviewLoadTask(File source, String file, ImageView viewHolder,
                boolean hiRes) {
            super(viewHolder);
            sourceFile = source;
            subDir = file;
            isHiRes = hiRes;
        }
        
        /**
         * Do in background, executed in a separate thread,
         *  download the thumbnail and generate new thumbnail
         */
        @Override
        protected Bitmap loadInBackground(String... params) {
            // load the image from url, store it in file
            Bitmap result = null;
            // Stored in the inherited url field, which shouldLoad compares against later requests
            // for the same view.
            url = params[0];

            Bitmap ret = null;
            // if the source file exists ... resize it and save to ret
            if (FileUtils.isExistingFile(sourceFile)) {
                try {
                    // BitmapDecoder bounds the decode at 600 by 600. On OutOfMemoryError memory is
                    // released and ret stays null, so the download below is used instead.
                    try {
                        // try resize the source into 600*600 pixel
                        ret = BitmapUtils.decode(sourceFile, 600, 600);
                    } catch (OutOfMemoryError ex) {
                        // force GC
                        System.gc();
                        // clear cache
                        clearCache();
                    }
                    // if the decode is successful
                    if (ret != null) {
                        // Only wider-than-screen images are shrunk, keeping the aspect ratio:
                        // 600x400 on a 480-pixel-wide screen becomes 480x320. The new size always
                        // differs, so ret is a separate bitmap and can be recycled.
                        int width = ret.getWidth();
                        int height = ret.getHeight();
                        // if the width is still bigger than device screen width
                        if(width > CountryCodes.screenWidth) {
                            // resize to fit the screen width
                            result = Bitmap.createScaledBitmap(ret,
                                    CountryCodes.screenWidth, (int) (CountryCodes.screenWidth * ((float) height / (float) width)), true);
                            ret.recycle();
                            ret = result;
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    // result is null unless scaling already finished, so any failure here falls
                    // through to the download.
                    ret = result;
                }
            } // if not success to decode from local file, try download
            if (ret == null) {
                // Runs when there is no source file or decoding it failed. A downloaded bitmap is
                // not narrowed to the screen width.
                ret = downloadBitmap(url);
                Logger.print("Download preview image...");
            }
            // if the final result image is OK
            if (ret != null) {
            	int width = ret.getWidth();
            	int height = ret.getHeight();
                result = ret;
                // Same monitor as loadImage, removeCache and renameKey. The memory cache, the new
                // file name, urlToPath and the index file therefore change together, and
                // buildCacheFile relies on this for unique names.
                synchronized (BubbleImageCache.this) {
                    // cache this for later use
                    cacheBitmap(url, result);
                    // generate file name based on url and sub-directory
                    String path = buildCacheFile(subDir);
                    // store file to this file name
                    saveBitmapToFile(path, result);
                    // map url with the file path, in memory
                    urlToPath.put(url, path);
                    dirty = true;
                    // write the map into the index file
                    saveIndex();
                }
            } else if (!isCancelled()) { // if no success after all ... just show the default loading image
                // A cancelled task returns null. The placeholder is shown but never cached or
                // stored, so the next loadImage tries again.
                result = createPlaceholder(isHiRes);
            }
            return result;
        }

        /**
         * replace the image being displayed on by the parameter bitmap
         * @param bitmap new bitmap
         */
        @Override
        protected void applyBitmap(Bitmap bitmap) {
        	// A null bitmap comes from a cancelled task; the view keeps whatever it shows.
        	if (bitmap != null) {
	            if (viewRef != null) {
	        		ImageView viewHolder = viewRef.get();
		            ImageLoadTask bitmapLoadTask = BubbleImageCache.getTask(viewHolder);
		            // change bitmap only if this task is associated with viewHolder
		            // (ie. in case the task is cancelled while executing,
		            // don't change bitmap of this viewHolder)
		            if (this == bitmapLoadTask) {
		            	viewHolder.setImageBitmap(bitmap);
		            }
	            }
        	}
        }
    }

    /**
     * Loading drawable: display this while image is downloading/loading to the view
     */
    class LoadingDrawable extends TaskDrawable {
        /**
         * Held weakly so a drawable left on a view does not keep a finished or abandoned task
         * alive. getTask then returns null.
         */
        private final WeakReference<ImageLoadTask> taskRef;

        /**
         * Constructor
         * @param task: the asynchronous task such as downloading and changing the icon 
         * @param isHiRes whether the image is displayed on a hi-res window
         */
        public LoadingDrawable(ImageLoadTask task, boolean isHiRes) {
            super(task, createPlaceholder(isHiRes));
            taskRef = new WeakReference<>(task);
        }

        /**
         * @return task object referenced by this object
         */
        @Override
        public ImageLoadTask getTask() {
            return taskRef.get();
        }
    }
    
    /**
     * Resize the image stored at <code>R.drawable.image_loading</code>,
     *  to display at the loading view
     * @param isHiRes whether the image is displayed on hi-res window or not
     * @return the modified loading image to be displayed when downloading
     */
    private Bitmap createPlaceholder(boolean isHiRes) {
        // Builds a new bitmap on every call, owned by the caller. If decodeResource returns null,
        // createScaledBitmap throws.
        Bitmap in0 = BitmapFactory.decodeResource(AppUtils.context
                .getResources(), R.drawable.image_loading, decodeOptions);
        Bitmap in1 = Bitmap.createScaledBitmap(in0, thumbWidth, thumbHeight,
                true);
            
        // createScaledBitmap may return its input when the size already matches, so in0 is
        // recycled only when a copy was made.
        if (in0 != in1) {
            in0.recycle();
        } else {
            in1 = in0;
        }
        Bitmap outPlaceholder = null;
        
        if(in1 != null) {
        	int width = in1.getWidth();
        	int height = in1.getHeight();
        	// Same clamp as in PreviewLoadTask. At 3x density the 660x600 placeholder on a
        	// 600-pixel-wide screen becomes 600x545.
        	if(width > CountryCodes.screenWidth) {
        		outPlaceholder = Bitmap.createScaledBitmap(in1, CountryCodes.screenWidth, (int) (CountryCodes.screenWidth * ((float) height / (float) width)), true);
        		in1.recycle();
        	}else {
        		outPlaceholder = in1;
        	}
        }
        return outPlaceholder;
    }

    /**
     * Resize the image stored at <code>R.drawable.mask_photobubble_hi_res</code>,
     *  to display at the view
     * @return Bitmap
     */
    private Bitmap createMaskBitmap() {
        // Same scale-and-recycle steps as createPlaceholder, without the screen-width clamp.
        Bitmap in0 = BitmapFactory.decodeResource(AppUtils.context
                .getResources(), R.drawable.mask_photobubble_hi_res, decodeOptions);
        Bitmap in1 = Bitmap.createScaledBitmap(in0, thumbWidth, thumbHeight,
                true);
        
        if (in0 != in1) {
            in0.recycle();
        } else {
            in1 = in0;
        }
        return in1;
    }

    /**
     * Resize the image stored at <code>R.drawable.border_photobubble_hi_res</code>,
     *  to display at the view
     * @return Bitmap
     */
    private Bitmap createBorderBitmap() {
        // Same scale-and-recycle steps as createPlaceholder, without the screen-width clamp.
        Bitmap in0 = BitmapFactory.decodeResource(AppUtils.context
                .getResources(), R.drawable.border_photobubble_hi_res, decodeOptions);
        Bitmap in1 = Bitmap.createScaledBitmap(in0, thumbWidth, thumbHeight,
                true);
            
        if (in0 != in1) {
            in0.recycle();
        } else {
            in1 = in0;
        }
        return in1;
    }
}
