package tilecache;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File cache addressed by string keys.
 */
@Deprecated
public interface FileCache
{
    /**
     * Place a Bitmap in the cache.
     */
    public boolean putBitmap(String key, Bitmap bitmap) throws IOException;
    
    public boolean putStream(final String key, final InputStream inputStream, final IoUtils.CopyListener listener) throws IOException;
    
    /**
     * Retrieve a file from the cache
     * 
     * @param key
     *            key identifying the file
     */
    public File get(final String key);
    
    public File getDirectory();
}
