/*
 * Downloads media and cached resources to local files over HTTP, resuming partial files and
 * optionally checking an MD5 checksum, then reports the outcome to a callback on the main thread.
 * Each public load starts a worker thread that sends a HEAD request for the full length, then a
 * GET that asks only for the bytes the file still lacks, and appends them. The two results are
 * merged into success, a ContentMissingException (the server answered with an unexpected status or
 * length) or a ContentLoadingException. A separate background task deletes files in the media
 * folder that no current media item names.
 */
package com.syrelio.budka.taxitv.app;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.syrelio.budka.taxitv.GeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.IAsyncResultCallback;
import com.syrelio.budka.taxitv.interfaces.IContentLoader;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.FileCacheResource;
import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.utils.MD5;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class ContentLoader implements IContentLoader {
    /**
     * Used for both the connect and the read timeout of every HEAD and GET, so a stalled transfer
     * fails after 30 s of silence rather than blocking its worker thread.
     */
    private final static int DEFAULT_TIMEOUT =  30 * 1000; // 30 seconds

    /**
     * Supplies the session URL builder for media downloads and the event service that every trace,
     * info and warn call writes to.
     */
    private final IGeoScreenApp app;

    public ContentLoader(IGeoScreenApp app) {
        this.app = app;
    }

    Boolean isForceSSLRequired = true;
    SSLSocketFactory defaultSSLFactory = null;
    public void setForceSSLCheck(Boolean forceSSLRequired){
        if (forceSSLRequired == isForceSSLRequired) return;
            isForceSSLRequired = forceSSLRequired;
        if (!forceSSLRequired) {
            if (defaultSSLFactory == null) {
                defaultSSLFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLFactory);

        }
        else{
            if (defaultSSLFactory != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLFactory);
            }
        }
    }
    /**
     * Keeps the last cleanup task so that a newer media list cancels the previous run before a new
     * one starts.
     */
    private RemoveOldFilesMediaFilesTask removeOldFilesTask;

    @Override
    public void removeOldMediaFiles(List<MediaItem> validMedia) {
        if (removeOldFilesTask != null && !removeOldFilesTask.isCancelled()) {
            removeOldFilesTask.cancel(true);
        }
        removeOldFilesTask = new RemoveOldFilesMediaFilesTask();
        // The list is copied into an array because AsyncTask.execute takes varargs; an empty list
        // gives an empty array, so every file in the folder is deleted.
        MediaItem[] mediaItems = new MediaItem[validMedia.size()];
        removeOldFilesTask.execute(validMedia.toArray(mediaItems));
    }

    @Override
    public void load(final MediaItem media, final IAsyncResultCallback<MediaItem> callback){
        // Only media downloads need the shared media folder; resource downloads write to whatever
        // path the caller passes in.
        if(!checkDirForMedia()){
            warn("Cannot create folder for media at loadMediaContent(...) method",
                        "Attempt to create \"" + GeoScreenApp.MediaContentDir + "\" is failed");
            if(callback != null){
                callback.onCompleted(media, new IContentLoader.ContentLoadingException());
            }
            return;
        }
        // Network calls cannot run on the main thread, so each download gets its own thread; two
        // loads of the same media can therefore write to one file at once.
        new Thread(){
            @Override
            public void run() {
                // If URL encoding throws, an empty string is passed on to the session URL builder.
                String sessionURL = app.geoScreenAPI().getSessionURL(getEncodedURL(media.getURL()));
                // The Void result of the inner callback is dropped, and the original media item is
                // handed back along with the error.
                loadContentWithResuming(sessionURL,
                            String.valueOf(media.getId()),
                            media.getFullPath(),
                            media.getChecksum(),
                        callback == null ? null : (res, err) -> callback.onCompleted(media, err));
            }
        }.start();
    }

    @Override
    public void load(final FileCacheResource resource, final String cacheFileFullPath, final IAsyncResultCallback<FileCacheResource> callback) {
        new Thread(){
            @Override
            public void run() {
                loadContentWithResuming(resource.url,
                        resource.id,
                        cacheFileFullPath,
                        resource.checksum,
                        callback == null ? null : (res, err) -> callback.onCompleted(resource, err));
            }
        }.start();
    }

    /**
     * Returns true when the folder already exists or mkdirs creates it; a plain file at that path
     * makes it fail.
     */
    private boolean checkDirForMedia(){
        File loadingFolder = new File(GeoScreenApp.MediaContentDir); // create caching folder if it doesn't exist
        boolean canDownload = loadingFolder.isDirectory();
        if(!canDownload){
            canDownload = loadingFolder.mkdirs();
        }
        return canDownload;
    }

    /**
     * Returns (passed, computed checksum). A checksum that cannot be computed, or that comes back
     * null or empty, counts as a pass; only a real mismatch fails and deletes the file.
     */
    private Pair<Boolean, String> validateFileCheckSum(final File file, final String expectedChecksum, final String resourceId) {
        Pair<Boolean, String> result = new Pair<>(true, "");
        // An empty expected checksum means nothing to verify, so the file is accepted as is.
        if(expectedChecksum.isEmpty()){
            return result;
        }
        String checksum = "";
        try {
            checksum = MD5.calculateMD5(file);
        } catch (Throwable e) {
            warn("Exception: cannot detect checksum [#"+resourceId+"]",Utils.getStackTrace(e));
            return result;
        }
        if(checksum == null || checksum.isEmpty()){
            warn("Cannot calculate checksum for content #" + resourceId,"Valid checksum: "+expectedChecksum);
            return result;
        }
        // The comparison ignores case, so "AB12…" and "ab12…" match.
        if(!checksum.equalsIgnoreCase(expectedChecksum)){
            warn("Content checksum doesn't match #"+resourceId,"Valid checksum: "+expectedChecksum+"\nFile checksum: "+checksum);
            try {
                if(!file.delete()) {
                    warn("Failed to remove file after detecting wrong checksum [#"+resourceId+"]","");
                }
            } catch (Throwable e) {
                warn("Exception: cannot remove file after detecting wrong checksum [#"+resourceId+"]",Utils.getStackTrace(e));
            }
            // The file is deleted first, so the next load starts from zero and does not try to
            // resume a corrupt file.
            return new Pair<>(false, checksum);
        }
        return new Pair<>(true, checksum);
    }

        /**
         * Result of the HEAD request: a length of 0 means no usable size, and isContentMissing
         * marks a non-2xx reply or an empty URL.
         */
        private static class RemoteFileContentLength{
            final long length;
            final boolean isContentMissing;
            RemoteFileContentLength(long length, boolean isContentMissing){
                this.length = length;
                this.isContentMissing = isContentMissing;
            }
        }

    /**
     * success means the file on disk reached the full length and passed the checksum;
     * isContentMissing means the GET got a wrong status or length.
     */
    private static class LoadContentResult{
        final boolean success;
        final boolean isContentMissing;
        LoadContentResult(final boolean success, final boolean isContentMissing){
            this.success = success;
            this.isContentMissing = isContentMissing;
        }
    }

    private void loadContentWithResuming(final String urlToFile,
                                       final String resourceId,
                                       final String filePath,
                                       final String checksum,
                                       final IAsyncResultCallback<Void> callback){
        // An empty URL skips the network entirely and is treated as missing content.
        RemoteFileContentLength remoteFileContentLength =
                urlToFile.length() > 0
                        ? getRemoteFileContentLength(urlToFile, resourceId)
                        : new RemoteFileContentLength(0,true);
        LoadContentResult loadContentResult = new LoadContentResult(false, false);
        // A length of 0 or -1 (no Content-Length header, or an error) skips the download, so the
        // result stays (false, false).
        if(remoteFileContentLength.length > 0) {
            loadContentResult =
                    loadContentWithResuming(urlToFile,
                                            resourceId,
                                            filePath,
                                            checksum,
                                            remoteFileContentLength.length);
        }

        boolean success = loadContentResult.success;
        // Missing content from either request wins over a generic failure. For example, a HEAD
        // that returns 404 gives (0, true), which leads to a ContentMissingException, while a
        // timeout gives (0, false), which leads to a ContentLoadingException.
        boolean isContentMissing = remoteFileContentLength.isContentMissing || loadContentResult.isContentMissing;
        if(callback != null) {
            // Callers always get the callback on the main looper, whichever worker thread ran the
            // download.
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(null, success ? null : isContentMissing ? new ContentMissingException() : new ContentLoadingException()));
        }
    }

    /**
     * The long getter exists only from API 24 (N); older devices use the int version, which cannot
     * report more than 2 GB. Both return -1 when the header is absent.
     */
    private long getContentLength(HttpURLConnection connection){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return connection.getContentLengthLong();
        }
        return connection.getContentLength();
    }

    /**
     * Works from the current file length. If it equals the HEAD length, nothing is fetched.
     * Otherwise a GET with a Range header from that offset appends the remainder. Completion is
     * always judged afterwards from the file length, so a run that throws can still succeed when
     * the file was already whole.
     */
    private LoadContentResult loadContentWithResuming(final String urlToFile,
                                             final String resourceId,
                                             final String filePath,
                                             final String expectedChecksum,
                                             final long contentLengthFromHeadRequest){
        boolean isFileComplete = false;
        boolean isContentMissing = false;
        long downloadedContentLength = 0;
        boolean isFullContentAlreadyLoaded = false;
        HttpURLConnection connection = null;
        File file = null;
        try {
            // An oversized file is removed here; a deleted or absent file reports a length of 0,
            // so the download starts from the beginning.
            file = prepareFileToWriting(filePath, contentLengthFromHeadRequest);

            long loadedFileSize = file.length();
            isFullContentAlreadyLoaded = loadedFileSize == contentLengthFromHeadRequest;
            if(!isFullContentAlreadyLoaded) {
                connection = (HttpURLConnection) new URL(urlToFile).openConnection();
                connection.setConnectTimeout(DEFAULT_TIMEOUT);
                connection.setReadTimeout(DEFAULT_TIMEOUT);
                // Disables compression so that Content-Length counts raw file bytes and can be
                // compared with the file size on disk.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (loadedFileSize > 0) {
                    // For example, with 400 of 1000 bytes on disk this sends "bytes=400-", so the
                    // server should return 206 with 600 bytes.
                    connection.setRequestProperty("Range", "bytes=" + loadedFileSize + "-");
                }
                int responseCode = connection.getResponseCode();
                downloadedContentLength = getContentLength(connection);
                // The length must equal exactly the remaining byte count. A server that ignores
                // Range and sends the whole 1000 bytes with a 200 fails this check, so the data is
                // not appended twice.
                if (isHTTPStatusOK(responseCode)
                        && (downloadedContentLength == contentLengthFromHeadRequest - loadedFileSize)) {
                    info("Resuming to load content: " + resourceId, "File size = " + loadedFileSize + "; Content length = " + contentLengthFromHeadRequest);
                    // The file is only appended to here; the success flag below is derived from
                    // the file length, not from this call.
                    loadContentToFile(connection, file);
                } else {
                    String location = connection.getHeaderField("Location");
                    warn("loadContentWithResuming(...) is failed", "Response code: " + responseCode +
                            "\nContent length: " + downloadedContentLength +
                            "\nLocation: " + location +
                            "\nRequest bytes offset: " + loadedFileSize +
                            "\nContent length from HEAD request: " + contentLengthFromHeadRequest);
                    // This flag is set only on this branch; any exception leaves it false, which
                    // leads to a ContentLoadingException.
                    isContentMissing = true;
                }
            }
        } catch (UnknownHostException unknownHostException) {
            trace("UnknownHostException at loadContentWithResuming(...)",Utils.getStackTrace("Load content from:  "+urlToFile,unknownHostException));
        } catch (Throwable e) {
            warn("Exception: loadContentWithResuming(...) is failed",Utils.getStackTrace("Load content from:  "+urlToFile,e));
        } finally {
            if(connection != null)
                connection.disconnect();
        }

        // With HEAD 1000, a file of exactly 1000 bytes counts as complete even if the GET broke
        // off after writing the last bytes.
        isFileComplete = contentLengthFromHeadRequest > 0
                && file != null
                && file.length() == contentLengthFromHeadRequest;
        if(isFileComplete){
            Pair<Boolean, String> checksumValidationRes = new Pair<>(true, "");
            // With no expected checksum, a complete length alone means success.
            if(expectedChecksum != null && !expectedChecksum.isEmpty()){
                checksumValidationRes = validateFileCheckSum(file, expectedChecksum, resourceId);
                isFileComplete = checksumValidationRes.first;
            }
            if(isFileComplete)
                info(isFullContentAlreadyLoaded ? "Content ["+resourceId+"] already was available on device" : "Content loaded ["+resourceId+"]",
                    "Loaded content from: " + urlToFile+
                    "\n Checksum validation is " + (checksumValidationRes.first ? "succeeded" : "failed") +
                    "\n Content checksum: " + (expectedChecksum != null ? expectedChecksum : "null") +
                    "\n File checksum: " + checksumValidationRes.second);
        }
        // The checksum step can turn a complete file into a failure but never changes
        // isContentMissing.
        return new LoadContentResult(isFileComplete, isContentMissing);
    }

    /**
     * Sends HEAD only to learn the full size. Any 200 or 206 counts as found, even one with no
     * Content-Length, which yields -1.
     */
    private RemoteFileContentLength getRemoteFileContentLength(String urlToFile, String resourceId) {
        long downloadedContentLength = 0;
        boolean isContentMissing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlToFile).openConnection();
            connection.setConnectTimeout(DEFAULT_TIMEOUT);
            connection.setReadTimeout(DEFAULT_TIMEOUT);
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("Accept-Encoding", "identity");
            int responseCode = connection.getResponseCode();
            if (isHTTPStatusOK(responseCode)) {
                downloadedContentLength = getContentLength(connection);
                trace("HEAD request #"+resourceId+" succeeded [code: " + responseCode +"]", "URL: " + urlToFile + "\n" + "Content Length: " + downloadedContentLength);
            } else {
                String location = connection.getHeaderField("Location");
                // Redirects also land here, because HttpURLConnection does not follow redirects
                // across protocols, such as from http to https. The Location header is logged for
                // that reason.
                isContentMissing = true;
                warn("Cannot determine file length with HEAD request #"+resourceId, "URL: " + urlToFile + "\n" + "Response Code: " + connection.getResponseCode() + "\n" +"Location: "+location);
            }
        } catch (UnknownHostException unknownHostException) {
            // Network errors are not marked as missing, so the caller reports a loading error
            // rather than missing content.
            downloadedContentLength = 0;
            trace("UnknownHostException at getRemoteFileContentLength(String urlToFile)",Utils.getStackTrace("URL:  "+urlToFile,unknownHostException));
        } catch (Throwable e) {
            downloadedContentLength = 0;
            warn("Exception: getRemoteFileContentLength(String urlToFile) is failed",Utils.getStackTrace("URL:  "+urlToFile,e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return new RemoteFileContentLength(downloadedContentLength, isContentMissing);
    }

    /**
     * Appends the response body to the file when the file already has bytes, and otherwise writes
     * it from the start; total begins at the existing size so the progress log shows the overall
     * position.
     */
    private void loadContentToFile(HttpURLConnection connection, File file) throws IOException {
        int count;
        long total = file.length();
        BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
        // The append flag comes from the existing length, so a 0-byte or deleted file is
        // overwritten from the start.
        FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath(), total != 0);
        BufferedOutputStream output = new BufferedOutputStream(fileOutputStream, 1024);
        byte[] data = new byte[1024];
        long logSkip = 0;
        try {
            // read returns -1 at end of stream; a read of 0 bytes just loops again.
            while ((count = input.read(data, 0, data.length)) >= 0) {
                output.write(data, 0, count);
                total += count;
                // Logs the first chunk and then every 50th chunk, about every 50 KB with 1024-byte
                // reads.
                if(logSkip % 50 == 0) {
                    Log.d("Content loading", "Loaded: " + total + " from \"" + connection.getURL().toString() + "\"");
                }
                ++logSkip;
            }
            output.flush();
        } finally {
            output.close();
        }
    }

    /**
     * Returns the File whether or not it exists; only a file longer than the expected size is
     * removed. For example, 1200 bytes on disk against 1000 expected triggers the delete.
     */
    private File prepareFileToWriting(final String filePath, final long fileSizeValue) {
        File file = new File(filePath);
        if (file.exists()){
            final long fileLength = file.length();

            // A file larger than the expected content can't be resumed, so remove it
            if(fileSizeValue < fileLength) {
                boolean deleteResult = file.delete();
                warn("File length is more than content length at prepareFileToWriting",
                        "File \""+file.getAbsolutePath()+"\" length: "+fileLength+" bytes" +
                            "\nNew content length: "+ fileSizeValue +" bytes" +
                            "\nAttempt to remove file: "+ (deleteResult ? "succeeded" : "failed"));
            }
        }
        return file;
    }

    /**
     * Deletes every regular file in the media folder whose name matches no item's file name.
     * Subfolders are left in place, and the matching uses names only.
     */
    private class RemoveOldFilesMediaFilesTask extends AsyncTask<MediaItem, Void, Void>{
        @Override
        protected Void doInBackground(MediaItem... vMedia) {
            File cacheFolder = new File(GeoScreenApp.MediaContentDir);
            File[] cachedFolderFiles = cacheFolder.listFiles();
            // listFiles returns null when the folder is missing or unreadable, so there is nothing
            // to clean.
            if(cachedFolderFiles == null) return null;
            for (File cachedFile : cachedFolderFiles) {
                if(cachedFile == null) continue;
                if(cachedFile.isFile()) {
                    //check for validity of cached file
                    boolean deleteCachedFile = true;
                    for (MediaItem media : vMedia) {
                        // The names must match exactly, including case.
                        if(cachedFile.getName().equals(media.getFileName())){
                            deleteCachedFile = false;
                            break;
                        }
                    }
                    //cached file seems to be not valid - delete it
                    if (deleteCachedFile && !cachedFile.delete()){
                        warn("RemoveOldFilesMediaFilesTask couldn't delete file", "Attempt to delete \""+cachedFile.getName()+"\" is failed");
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns an empty string instead of throwing or returning null when encoding fails, so the
     * caller can always continue.
     */
    private String getEncodedURL(final String urlToFile){
        String encodedURL = "";
        try{
            encodedURL = Utils.getEncodedURL(urlToFile);
        }catch (Throwable e){
            warn("Exception: getEncodedURL is failed for url ["+urlToFile+"]",Utils.getStackTrace(e));
        }
        return encodedURL != null ? encodedURL : "";
    }

    private void trace(String message, String description) { app.eventService().trace(Event.Type.ContentLoader, message, description); }
    private void info(String message, String description) { app.eventService().info(Event.Type.ContentLoader, message, description); }
    private void warn(String message, String description) {
        app.eventService().warn(Event.Type.ContentLoader, message, description);
    }

    /**
     * Only 200 and 206 count as success; redirects and other 2xx codes are treated as failures.
     */
    private boolean isHTTPStatusOK(int code) {
        return code == HttpURLConnection.HTTP_OK
                || code == HttpURLConnection.HTTP_PARTIAL;
    }
}
