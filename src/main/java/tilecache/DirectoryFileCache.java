/*
 * Marks file caches that expose a directory, redeclaring getDirectory to return a File.
 */
package tilecache;

import java.io.File;

public interface DirectoryFileCache extends FileCache
{
    @Override
    public File getDirectory();
}
