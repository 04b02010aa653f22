/*
 * Orders files for MainActivity.keepNewestFiles by last-modified time, newest first.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

public final class FileTimeComparator implements Comparator<File> {
    @Override
    public final int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
