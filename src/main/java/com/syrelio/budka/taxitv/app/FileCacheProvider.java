/*
 * Downloads URL resources into a private cache directory and hands back their local paths. Each
 * resource is stored as a content file named from an MD5 hash of URL and extension, beside an
 * empty marker file whose name carries its expiry timestamp. While downloading, content goes to a
 * "_tmp" file that is renamed on success. addToCache skips resources already on disk, in flight or
 * queued; a background scan of the directory then either drops the whole queue on a size or count
 * limit or starts the next load, one at a time, and each loader callback starts the next check. A
 * scheduled single-thread cleaner deletes expired, orphaned and unrecognised files.
 */
package com.syrelio.budka.taxitv.app;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.interfaces.IFileCacheProvider;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.FileCacheResource;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Local file cache provider class.
 *
 * Caches resources given by URLs in local storage of the device:
 * each resource identified by file extension and MD5 hash of URL and extension of this resource
 * (ex.: af25893ac6c95b007f89f7126767bace.png).
 *
 * Prevents repeated loading of already cached resources.
 *
 * Checks cache dir size and cached resources count before loading queued resources,
 * the queue is dropped when a limit is reached.
 */
public class FileCacheProvider implements IFileCacheProvider {

    private final IGeoScreenApp app;
    /**
     * Pending downloads in FIFO order, taken from index 0; holds at most one entry per URL because
     * addToCache replaces a duplicate in place.
     */
    private final List<FileCacheResource> queue = new ArrayList<>();
    /**
     * Non-null while a download is in flight; it is the guard that keeps loads to one at a time,
     * and the loader callback clears it.
     */
    private FileCacheResource loadingResource = null;
    /**
     * Ends with a slash so file names can be appended directly.
     */
    private final String cachePath;

    /**
     * Null while no cleanup is scheduled; set by startCleaner and reset by stopCleaner.
     */
    private ScheduledExecutorService cleaner = null;
    /**
     * Posts event logging and queue decisions from background threads back to the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FileCacheProvider(IGeoScreenApp app) {
        this.app = app;
        this.cachePath = app.getCacheDir().getAbsolutePath() + "/geoscreen_file_cache/";
    }

    @Override
    public String getFromCache(FileCacheResource resource) {
        // Returns the absolute path of the content file, or an empty string on a miss, which
        // addToCache uses as its "not cached" test.
        String fileName = cacheFileName(resource);
        if (fileName.isEmpty()) return "";
        File file = new File(cachePath + fileName);
        if (file.isFile() && file.exists()) {
            return file.getAbsolutePath();
        }
        return "";
    }

    @Override
    public void addToCache(FileCacheResource resource) {
        // A null time means no usable clock, so the request is dropped rather than queued.
        Date date = app.timeProvider().validCurrentTime();

        if (date == null) {
            trace("addToCache ignored - invalid current date-time", "", resource);
            return;
        }

        if (!checkDirForCache()) {
            warn("addToCache failed for - no dir for cache", "", resource);
            return;
        }

        // Already cached: only the marker is moved to this request's ttlTimestamp, with no
        // download.
        if (!getFromCache(resource).isEmpty()) {
            updateTTL(resource);
            trace("addToCache - content file already downloaded", "", resource);
            return;
        }

        // Same URL in flight: refresh its marker instead of queueing it a second time.
        if (loadingResource != null) {
            if (loadingResource.url.equals(resource.url)) {
                updateTTL(resource);
                return;
            }
        }

        // A repeated URL keeps its queue position but takes the newer request, and no new limit
        // check is started.
        for (int i=0; i<queue.size(); i++) {
            if (queue.get(i).url.equals(resource.url)) {
                // Replace the queued entry with the newer request
                queue.set(i, resource);
                return;
            }
        }

        trace("addToCache - adding to queue for id " + resource.id, "", resource);
        queue.add(resource);
        // If a load is already running, loadNextResource returns early and the running load's
        // callback picks up this entry later.
        checkCacheLimitsAndLoadNextResource();
    }

    @Override
    public void updateTTL(FileCacheResource resource) {
        Date date = app.timeProvider().validCurrentTime();
        if (date == null) {
            trace("updateTTL ignored - invalid current date-time", "", resource);
            return;
        }

        // For hash "abc" and ttlTimestamp 2575803718 the marker is "abc_ttl_2575803718"; the
        // prefix search finds an existing marker whatever its timestamp.
        String ttlPrefix = fileNameHashForResource(resource) + "_ttl_";
        String ttlFileName = ttlPrefix + resource.ttlTimestamp;
        File[] ttlSearch = new File(cachePath).listFiles((directory, name) -> name.startsWith(ttlPrefix));
        File newTTLFile = new File(cachePath + ttlFileName);

        // With exactly one old marker, renaming it moves the expiry in one step; with none or
        // several, all are deleted and one fresh marker is created.
        if (ttlSearch != null && ttlSearch.length == 1) {
            File oldTTLFile = ttlSearch[0];
            String descr = "oldTTLFile: " + oldTTLFile.getAbsolutePath() + "; newTTLFile: " + newTTLFile.getAbsolutePath();
            trace("updateTTL - renaming old ttl file for id " + resource.id, descr, resource);
            if (!oldTTLFile.renameTo(newTTLFile)) {
                warn("updateTTL - failed to rename old ttl file for id " + resource.id, descr, resource);
            }
            return;
        }

        // listFiles returns null when the directory is missing or unreadable; then creation is
        // tried directly.
        if (ttlSearch != null) {
            for (File ttlFile : ttlSearch) {
                trace("updateTTL - removing old ttl file for id " + resource.id, "file: " + ttlFile.getAbsolutePath(), resource);
                if (!ttlFile.delete()) {
                    warn("updateTTL - failed to removed old ttl file for id " + resource.id, "file: " + ttlFile.getAbsolutePath(), resource);
                }
            }
        }
        String descr = "file: " + newTTLFile.getAbsolutePath();
        try {
            trace("updateTTL - creating new file for id " + resource.id, descr, resource);
            // createNewFile returns false when the file already exists, which is logged as a
            // warning.
            if (!newTTLFile.createNewFile()) {
                warn("updateTTL - failed to create new file for id " + resource.id, descr, resource);
            }
        } catch (Throwable e) {
            warn("updateTTL - failed to create new file for id " + resource.id, descr + "\n" + Utils.getStackTrace(e), resource);
        }
    }

    /**
     * Remove all cached resources with outdated TTL date
     * TTL expected in format "[hash]_ttl_[timestamp]" ex.: af25893ac6c95b007f89f7126767bace_ttl_2575803718
     *
     * Should be called in background thread.
     *
     * @param date - current local date / time
     *
     */
    private void clearExpired(Date date) {
        File[] files = new File(cachePath).listFiles();
        if (files == null) return;

        List<File> toRemove = new ArrayList<>();

        Map<String, File> extFiles = new HashMap<>();
        Map<String, File> tmpFiles = new HashMap<>();
        Map<String, Pair<File, Long>> ttlFiles = new HashMap<>();

        // Build cached content groups
        for (File file : files) {
            if (!file.isFile()) continue;
            // Markers are matched first: "abc_ttl_2575803718" splits into "abc" and a timestamp; a
            // part that fails to parse marks the file for removal.
            String[] ttl = file.getName().split("_ttl_");
            if (ttl.length == 2) {
                try {
                    Long ts = Long.parseLong(ttl[1]);
                    ttlFiles.put(ttl[0], new Pair<>(file, ts));
                } catch (Throwable ignore) {
                    toRemove.add(file);
                }
            } else {
                // Tmp files are matched before content files because "abc_tmp.png" would otherwise
                // key as "abc_tmp"; it splits into key "abc" and ".png".
                String[] tmp = file.getName().split("_tmp");
                if (tmp.length == 2) {
                    tmpFiles.put(tmp[0], file);
                } else {
                    // "abc.png" gives key "abc"; a name with no dot or with more than one dot fits
                    // no group and is removed.
                    String[] ext = file.getName().split("\\.");
                    if (ext.length == 2) {
                        extFiles.put(ext[0], file);
                    } else {
                        toRemove.add(file);
                    }
                }
            }
        }

        // Keep tmp files only while loading is in progress (ttl file present, content file absent)
        for (String key : tmpFiles.keySet()) {
            // A tmp file is stale once its content file exists, and orphaned when it has no
            // marker.
            if (extFiles.containsKey(key) || !(ttlFiles.containsKey(key))) {
                toRemove.add(tmpFiles.get(key));
            }
        }

        // Content without a marker is removed, so deleting a marker is enough to evict its
        // content.
        for (String key : extFiles.keySet()) {
            if (!(ttlFiles.containsKey(key))) {
                toRemove.add(extFiles.get(key));
            }
        }

        // Timestamps are in seconds; with now 2575803718 and marker 2575803718 the marker has
        // expired and its content and tmp files go with it.
        long nowTimestamp = date.getTime() / 1000;
        for (String key : ttlFiles.keySet()) {
            Pair<File, Long> p = ttlFiles.get(key);
            if (p == null) continue;
            if (nowTimestamp >= p.second) {
                toRemove.add(p.first);
                File extFile = extFiles.get(key);
                if (extFile != null) {
                    toRemove.add(extFile);
                }
                File tmpFile = tmpFiles.get(key);
                if (tmpFile != null) {
                    toRemove.add(tmpFile);
                }
            }
        }

        for (File file : toRemove) {
            if (file == null) continue;
            String fileName = file.getName();
            String descr = file.getAbsolutePath();
            try {
                // This runs on the cleaner thread, so logging is posted to the main looper using
                // the captured name and path.
                mainHandler.post(() -> trace("removing file from cache: " + fileName, descr));
                if (!file.delete()) {
                    mainHandler.post(() -> warn("remove file from cache failed: " + fileName, descr));
                }
            } catch (Throwable t) {
                mainHandler.post(() ->
                        warn("remove file from cache failed with exception: " + fileName, descr + "\n" + Utils.getStackTrace(t))
                );
            }
        }
    }

    /**
     * Start scheduled expired content cleanup
     *
     */
    public void startCleaner(int period, int initialDelay) {
        // A second call while running does nothing; rescheduling needs stopCleaner first.
        if (cleaner != null) return;
        cleaner = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay in seconds means runs never overlap; the catch keeps the schedule alive,
        // since an uncaught exception would cancel later runs.
        cleaner.scheduleWithFixedDelay(() -> {
            try {
                Date date = app.timeProvider().validCurrentTime();
                if (date != null) {
                    clearExpired(date);
                }
            } catch (Throwable t) {
                mainHandler.post(() -> warn("Exception at FileCacheProvider::clearExpired()", Utils.getStackTrace(t)));
            }
        }, initialDelay, period, TimeUnit.SECONDS);
    }

    /**
     * Stop scheduled expired content cleanup
     *
     */
    public void stopCleaner() {
        if (cleaner != null) {
            // Shutdown stops further scheduled runs, and clearing the field lets startCleaner
            // schedule again.
            cleaner.shutdown();
            cleaner = null;
        }
    }

    private void checkCacheLimitsAndLoadNextResource() {
        // Read before the scan and used later in the posted block.
        Date date = app.timeProvider().validCurrentTime();

        // Kilobytes to bytes, e.g. 51200 KB gives 52428800 bytes.
        final long maxSizeBytes = app.appSettings().webViewNativeCacheMaxSizeKb() * 1024L;
        final long maxFilesCount = app.appSettings().webViewNativeCacheMaxFilesCount();

        // The directory scan runs off the main thread; the decision is posted back so the queue
        // changes on the main looper.
        AsyncTask.execute(() -> {
            final CacheDirStats stats = getCacheDirStats();

            mainHandler.post(() -> {
                // Reaching a limit drops the whole queue, not only the newest entry; files already
                // cached stay until the cleaner expires them.
                if (stats.size >= maxSizeBytes) {
                    warn("cache loading ignored - dir size limit", "dirMaxSize: " + maxSizeBytes + " bytes; dirSize: " + stats.size + " bytes");
                    queue.clear();
                } else if (stats.cachedResourcesCount() >= maxFilesCount) {
                    warn("cache loading ignored - dir files max count limit", "filesMaxCount: " + maxFilesCount + "; resourcesCount: " + stats.cachedResourcesCount());
                    queue.clear();
                } else {
                    if (date == null) {
                        trace("cache loading ignored - invalid current date-time", "");
                        queue.clear();
                    } else {
                        loadNextResource(date);
                    }
                }
            });

        });
    }

    /**
     * Skips entries whose expiry has passed: at now 1000, ttlTimestamp 1000 is discarded and 1001
     * is returned; null when all are expired.
     */
    private FileCacheResource getNextValidResourceFromQueue(Date date) {
        long nowTimestamp = date.getTime() / 1000;
        while (!queue.isEmpty()) {
            FileCacheResource res = queue.remove(0);
            if (nowTimestamp >= res.ttlTimestamp) continue;
            return res;
        }
        return null;
    }

    private void loadNextResource(Date date) {
        // Only one download at a time; the callback of the running load calls again when it
        // finishes.
        if (loadingResource != null) return;
        if (queue.isEmpty()) return;

        FileCacheResource resource = getNextValidResourceFromQueue(date);
        if (resource == null) return;

        loadingResource = resource;
        // The marker is written before downloading so the cleaner sees marker plus tmp without
        // content as a load in progress and keeps the tmp file.
        updateTTL(resource);
        trace("loadNextResource - start for id " + resource.id, "", resource);

        // The loader writes to the tmp path, so a half-written file is never found by
        // getFromCache.
        app.contentLoader().load(resource, cachePath + tmpCacheFileName(resource), (res, e) -> {
            loadingResource = null;

            // A null error is success. On failure the tmp file stays beside its marker until the
            // marker expires.
            if (e == null) {
                trace("loadNextResource - success for id " + resource.id, "", resource);
                renameTmpFileForResource(resource);
            }

            // Runs after success and failure alike, so one failed download does not stall the
            // queue.
            checkCacheLimitsAndLoadNextResource();
        });
    }

    /**
     * On a failed rename the tmp file stays and getFromCache keeps missing, so a later addToCache
     * queues the resource again.
     */
    private void renameTmpFileForResource(final FileCacheResource resource) {
        File tmpFile = new File(cachePath + tmpCacheFileName(resource));
        File destFile = new File(cachePath + cacheFileName(resource));
        String descr = "tmpFile: " + tmpFile.getAbsolutePath() + "; destFile: " + destFile.getAbsolutePath();
        try {
            if (!tmpFile.renameTo(destFile)) {
                warn("loadNextResource - failed to rename tmp file for id " + resource.id, descr, resource);
            }
        } catch (Throwable e) {
            warn("loadNextResource - failed to rename tmp file for id " + resource.id, descr + "\n" + Utils.getStackTrace(e), resource);
        }
    }

    // Extension is part of the hash, so one URL may be cached under several extensions
    private String fileNameHashForResource(FileCacheResource resource) {
        return Utils.md5(resource.url + "." + resource.fileExtension);
    }

    /**
     * For hash "abc" and extension "png" gives "abc.png".
     */
    private String cacheFileName(FileCacheResource resource) {
        return fileNameHashForResource(resource) + "." + resource.fileExtension;
    }

    /**
     * For hash "abc" and extension "png" gives "abc_tmp.png", the form clearExpired splits on
     * "_tmp".
     */
    private String tmpCacheFileName(FileCacheResource resource) {
        return fileNameHashForResource(resource) + "_tmp." + resource.fileExtension;
    }

    /**
     * Creates missing parent directories too; false only when creation fails.
     */
    private boolean checkDirForCache() {
        File dir = new File(cachePath);
        if (dir.isDirectory()) return true;
        return dir.mkdirs();
    }

    /**
     * Overloads taking a resource go through dispatchEvent with a level filter and JSON payload;
     * the two-argument ones below call the event service directly.
     */
    private void trace(String message, String descr, FileCacheResource resource) {
        dispatchEvent(
                Event.Level.Trace,
                message,
                descr,
                resource);
    }

    private void warn(String message, String descr, FileCacheResource resource) {
        dispatchEvent(
                Event.Level.Warning,
                message,
                descr,
                resource);
    }

    private void trace(String message, String descr) {
        app.eventService().trace(Event.Type.FileCacheProvider, message, descr);
    }

    private void warn(String message, String descr) {
        app.eventService().warn(Event.Type.FileCacheProvider, message, descr);
    }

    /**
     * Calculate directory (disk) cache information
     *
     * @return - CacheDirStats object
     */
    private CacheDirStats getCacheDirStats() {
        // Counts regular files only, including markers and tmp files; a missing directory gives
        // zero size and count, so no limit is hit.
        CacheDirStats stats = new CacheDirStats();
        File[] files = new File(cachePath).listFiles();
        if (files == null) return stats;
        for (File f : files) {
            if (f.isFile()) {
                stats.size += f.length();
                stats.filesCount++;
            }
        }
        return stats;
    }

    static class CacheDirStats {
        long size = 0L;
        long filesCount = 0L;

        /**
         * Assumes files come in pairs, so tmp and orphan files inflate it: 7 files count as 3
         * resources.
         */
        long cachedResourcesCount() {
            // Each cached resource has a content file and a ttl file
            return filesCount / 2;
        }
    }

    private void dispatchEvent(Event.Level level, String message, String descr, FileCacheResource resource) {
        // The level is checked before the JSON payload is built, so filtered events cost nothing
        // more.
        if (!app.eventService().eventLevelMoreOrEqualMinLevel(level)) return;
        app.eventService().dispatch(level, Event.Type.FileCacheProvider, message, buildEventMessage(descr, resource));
    }

    /**
     * "message" is added only when non-empty and "resource" only when a resource is given.
     */
    private JsonObject buildEventMessage(String message, FileCacheResource resource) {
        JsonObject msg = new JsonObject();
        if (message != null && !message.isEmpty()) {
            msg.addProperty("message", message);
        }
        if (resource != null) {
            JsonObject res = new JsonObject();
            res.addProperty("id", resource.id);
            res.addProperty("url", resource.url);
            res.addProperty("fileExtension", resource.fileExtension);
            res.addProperty("ttl", resource.ttl);
            res.addProperty("ttlTimestamp", resource.ttlTimestamp);
            res.addProperty("checksum", resource.checksum);
            msg.add("resource", res);
        }
        return msg;
    }
}
