/*
 * A size-bounded store of byte blobs on disk, one file per long key, kept in a single directory.
 * The constructor rebuilds the index from the files already there, oldest modification time first;
 * insert writes a blob and lookup reads one. Both update the shared entries map and totalBytes
 * under the instance lock, and trim then deletes the least recently used files until both limits
 * hold. close only empties the in-memory index and leaves the files where they are.
 */
package com.belvinor.flying.bitmap.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A persistent store of byte blobs under long keys, one file per key in a directory. It keeps at
 * most maxEntries blobs and maxBytes bytes, dropping the least recently used first; reset empties
 * it on opening.
 */
public class DiskCache {

    /**
     * Only files with this suffix and a numeric name survive the scan at opening, so leftover .tmp
     * files from an interrupted insert are removed there.
     */
    private static final String SUFFIX = ".blob";

    private final File dir;
    private final int maxEntries;
    private final long maxBytes;
    /** key to blob size, in least recently used order */
    private final LinkedHashMap<Long, Long> entries = new LinkedHashMap<Long, Long>(16, 0.75f, true);
    /**
     * Sum of the sizes held in entries; insert and trim keep it in step with the map.
     */
    private long totalBytes;

    public DiskCache(String path, int maxEntries, int maxBytes, boolean reset) throws IOException {
        this.dir = new File(path);
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
        // An existing directory is reused; otherwise it must be creatable.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create cache dir " + path);
        }
        File[] files = dir.listFiles();
        List<File> blobs = new ArrayList<File>();
        // A null listing, as from an I/O error, is treated as an empty directory.
        for (File file : files == null ? new File[0] : files) {
            if (reset || !file.getName().endsWith(SUFFIX)) {
                file.delete();
            } else {
                blobs.add(file);
            }
        }
        // Oldest first, so that putting the files into the access-ordered map in this order makes
        // the least recently touched file its eldest entry.
        Collections.sort(blobs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long d = a.lastModified() - b.lastModified();
                // The sign of the difference is returned instead of casting the long to int, which
                // could overflow and flip the order.
                return d < 0 ? -1 : (d > 0 ? 1 : 0);
            }
        });
        for (File blob : blobs) {
            String name = blob.getName();
            try {
                // For example, "42.blob" gives key 42; a name such as "x.blob" throws and the file
                // is deleted.
                entries.put(Long.parseLong(name.substring(0, name.length() - SUFFIX.length())), blob.length());
                totalBytes += blob.length();
            } catch (NumberFormatException e) {
                blob.delete();
            }
        }
        // Limits may be smaller than on the last run, so the old blobs are trimmed now.
        trim();
    }

    public synchronized void insert(long key, byte[] data) throws IOException {
        // The blob is written under a temporary name and then renamed, so a half-written file
        // never carries the .blob name.
        File tmp = new File(dir, key + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(fileOf(key))) {
            tmp.delete();
            throw new IOException("cannot store cache entry " + key);
        }
        // put returns the previous size, so replacing a 100-byte blob with 60 bytes changes
        // totalBytes by -40.
        Long old = entries.put(key, (long) data.length);
        totalBytes += data.length - (old == null ? 0 : old);
        trim();
    }

    /**
     * The blob stored under key, or null when there is none.
     */
    public synchronized byte[] lookup(long key) throws IOException {
        // get also moves the key to the most recently used end of the map.
        if (entries.get(key) == null) {
            return null;
        }
        File file = fileOf(key);
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            // A single read may return fewer bytes than asked for, so it loops until the array is
            // full.
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    throw new IOException("cache entry " + key + " truncated");
                }
                off += n;
            }
        } finally {
            in.close();
        }
        // The new modification time makes the next opening restore this entry as recently used.
        file.setLastModified(System.currentTimeMillis());
        return data;
    }

    /**
     * After this, lookups return null until keys are inserted again; the blob files stay on disk.
     */
    public synchronized void close() {
        entries.clear();
        totalBytes = 0;
    }

    private File fileOf(long key) {
        return new File(dir, key + SUFFIX);
    }

    /**
     * Evicts from the eldest entry, deleting its file; with maxEntries 2 and three entries, one
     * pass removes the eldest. With maxBytes 100, a single 150-byte blob is itself removed,
     * leaving the cache empty.
     */
    private void trim() {
        Iterator<Map.Entry<Long, Long>> it = entries.entrySet().iterator();
        while ((entries.size() > maxEntries || totalBytes > maxBytes) && it.hasNext()) {
            Map.Entry<Long, Long> eldest = it.next();
            fileOf(eldest.getKey()).delete();
            totalBytes -= eldest.getValue();
            it.remove();
        }
    }
}
