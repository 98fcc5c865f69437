/*
 * One shared instance fetches images on a two-thread pool and keeps each download as a file in an
 * "images" folder of the app's cache directory. It reports the decoded bitmap to a handler as a
 * message. When loadDrawable gets a handler, it first tries to answer at once from the in-memory
 * map. Otherwise, and on every call without a handler, a pool task calls readBitmap, which decodes
 * the disk file or downloads it first. The same map is passed to each handler, and
 * deleteImageCacheFilesByPattern removes disk files by name.
 */
package uk.co.elvilia.androidapp.util.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;

/**
 * Loads images in the background. Loaded drawables are kept in memory by URL (the handlers put
 * them into the map this manager gives them), and the downloaded files on disk in the
 * application's cache under "&lt;id&gt;_&lt;format&gt;_&lt;hash of the URL&gt;".
 */
public class DrawableManager {
    private static final String TAG = DrawableManager.class.getSimpleName();

    private static final int MEMORY_CACHE_SIZE = 60;

    private static DrawableManager instance = null;

    /**
     * The true argument makes the map access-ordered, so each get moves an entry to the end.
     * removeEldestEntry runs after every put and drops the least recently used entry once a put
     * makes 61, so the map never holds more than MEMORY_CACHE_SIZE. It is synchronized because it
     * is handed to handlers and also read by callers of loadDrawable.
     */
    private final Map<String, FastBitmapDrawable> drawableMap = Collections.synchronizedMap(
            new LinkedHashMap<String, FastBitmapDrawable>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<String, FastBitmapDrawable> eldest) {
                    return size() > MEMORY_CACHE_SIZE;
                }
            });

    /**
     * At most two loads run at the same time; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    private DrawableManager() {
    }

    /**
     * Synchronized so that two threads arriving together cannot create two instances, which would
     * split the memory map and the pool.
     */
    public static synchronized DrawableManager getInstance() {
        if (instance == null) {
            instance = new DrawableManager();
        }
        return instance;
    }

    /**
     * Looks only at the memory map, not at the files on disk.
     */
    public boolean isDrawableCached(final String url) {
        return drawableMap.containsKey(url);
    }

    /**
     * Loads the image into the disk cache only.
     */
    public void loadDrawable(final String id, final String imageFormat, final String url) {
        loadDrawable(id, imageFormat, url, null);
    }

    /**
     * Sends Constants.MSG_BITMAP_LOADED with the bitmap, or MSG_BITMAP_ERROR, to the handler.
     */
    public void loadDrawable(final String id, final String imageFormat, final String url, final BitmapLoaderMessageHandler handler) {
        // The memory map is only consulted when there is a handler to answer; a call without one
        // always queues a task.
        if (handler != null) {
            // Set before any message goes out, so the handler has the map to store the bitmap it
            // receives.
            handler.setDrawableMap(drawableMap);
            final FastBitmapDrawable cached = drawableMap.get(url);
            if (cached != null) {
                // A cache hit is posted from the calling thread, and no task is queued.
                Message.obtain(handler, Constants.MSG_BITMAP_LOADED, cached.getBitmap()).sendToTarget();
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // For example, id "42", format "POSTER" and a URL whose hashCode is 255 give the
                // name "42_POSTER_ff". A null URL skips both disk and network and ends as an
                // error.
                final Bitmap bitmap = (url == null) ? null : readBitmap(new File(getCacheDir(), id + "_" + imageFormat + "_" + Integer.toHexString(url.hashCode())), url);
                if (handler != null) {
                    // A null bitmap (null URL, failed download or a file that won't decode) is
                    // sent as MSG_BITMAP_ERROR with a null object.
                    Message.obtain(handler, bitmap != null ? Constants.MSG_BITMAP_LOADED : Constants.MSG_BITMAP_ERROR, bitmap).sendToTarget();
                }
            }
        });
    }

    /**
     * Deletes the cached image files whose name matches the regular expression, e.g. "^42_POSTER_.*".
     */
    public void deleteImageCacheFilesByPattern(final String regex) {
        // matches() must cover the whole file name, so a prefix pattern needs a trailing ".*" to
        // match anything longer.
        final Pattern pattern = Pattern.compile(regex);
        final File[] files = getCacheDir().listFiles();
        // listFiles gives null when the folder can't be listed, and nothing is deleted then.
        if (files == null) {
            return;
        }
        for (final File file : files) {
            // Only successful deletions are logged; ".part" files match the pattern like any other
            // name.
            if (pattern.matcher(file.getName()).matches() && file.delete()) {
                Log.d(TAG, "Deleted cached image " + file.getName());
            }
        }
    }

    private File getCacheDir() {
        final File dir = new File(ELVILIAApplication.getInstance().getCacheDir(), "images");
        // Called before every write or listing so the folder exists; the false result for a folder
        // that already exists is ignored.
        dir.mkdirs();
        return dir;
    }

    /**
     * The file from the disk cache, or else downloaded into it; null when neither works.
     */
    private Bitmap readBitmap(final File file, final String url) {
        // An existing file is taken as complete, because a download reaches the final name only
        // through the rename below.
        if (!file.exists()) {
            final File part = new File(file.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // A non-200 answer returns null before any file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Image " + url + " answered " + connection.getResponseCode());
                    return null;
                }
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(part);
                try {
                    final byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                part.renameTo(file);
            } catch (final IOException e) {
                Log.w(TAG, "Failed to load image " + url, e);
                // Removes the partial file so that a failed download leaves nothing behind under
                // either name.
                part.delete();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // decodeFile returns null for data it can't decode, and the caller reports that as an
        // error.
        return BitmapFactory.decodeFile(file.getPath());
    }
}
