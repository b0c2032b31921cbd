/*
 * Keeps the device's playlist of media items, picks the next item to show for each view type,
 * drives background downloads of item content, and records impressions and status events. The
 * constructor loads stored items asynchronously; server data that arrives before that callback is
 * parked in pendingNewMedia and applied from the callback. Server updates go through
 * newMediaInfoIsLoaded, which parses the playback JSON into playbacks, carries stats and download
 * flags from old items to new ones, and rebuilds mediaItems per playback (shuffled by category,
 * kept in prior shuffled order, or sorted). Downloads run at most one per media type at a time,
 * tracked in loadingContent, and each completion callback updates flags, persists them, broadcasts
 * and starts the next download. getNextMediaItem scans mediaItems circularly from a per-view-type
 * position held in nextMediaIndex.
 */
package com.syrelio.budka.taxitv.app;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrelio.budka.taxitv.interfaces.IContentLoader;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.IMediaService;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.DeviceStorageStats;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.models.MediaShowingStats;
import com.syrelio.budka.taxitv.models.Playback;
import com.syrelio.budka.taxitv.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MediaService implements IMediaService {

    private final IGeoScreenApp app;
    /**
     * Playback id to the epoch second of its last shuffle; a missing entry means the playback was
     * never shuffled, which makes shouldShuffleMedia(int) return true.
     */
    private final Map<Integer, Long> lastShuffleTime = new HashMap<>();
    /**
     * Current playlist, built as consecutive groups per playback; updateMediaCollection replaces
     * the whole list rather than editing it, so an older reference keeps the previous order.
     */
    private List<MediaItem> mediaItems = new ArrayList<>();
    /**
     * Media types with a download in flight; only key presence is read, so each type has at most
     * one download running.
     */
    private final Map<MediaItem.Type, Boolean> loadingContent = new HashMap<>();
    /**
     * View type code to the index where the next search starts; a stored value may equal the list
     * size, which the search wraps to 0.
     */
    private final Map<Integer, Integer> nextMediaIndex = new HashMap<>();
    /**
     * View type code to a comma-separated list of item ids handed out since the last
     * MediaServiceLoaded report, which clears it.
     */
    private final Map<Integer, String> requestedMediaIDs = new HashMap<>();
    /**
     * Number of storage checks that could not read usable stats since the last report; such checks
     * still let downloads proceed.
     */
    private int freeStorageSpaceCheckFailedCount = 0;
    /**
     * Number of storage checks below the threshold since the last report; each of these stops that
     * download round.
     */
    private int freeStorageSpaceCheckNotPassCount = 0;
    /**
     * Null means not yet read from storage; getSelectedGeoStreamIds fills it lazily.
     */
    private List<Integer> selectedGeoStreamIds;
    /**
     * Parsed from the playback JSON, keyed by playback id; an item whose playback id is absent
     * here is never displayed.
     */
    private final Map<Integer, Playback> playbacks = new HashMap<>();
    /**
     * True when any playback lists a split side view type; while set, FullScreen requests get no
     * item.
     */
    private boolean isSplitViewModeOn = false;

    /**
     * Server media received before the stored items finished loading; consumed and cleared by the
     * constructor callback.
     */
    private List<MediaItem> pendingNewMedia;
    private boolean isLoadedDataFromDB;

    /**
     * Id and uptime of the last successful impression start, both 0 after a failed start;
     * trackImpressionEnd measures duration only against this pair.
     */
    private int lastStartImpressionMediaID = 0;
    private long lastStartImpressionTimestamp = 0;
    /**
     * Whole seconds of playback since the last server sync, persisted so the offline limit
     * survives restarts.
     */
    private long mediaPlayedTimeWithoutSync;


    /**
     * The played-time counter is restored synchronously, while items arrive in a callback, so
     * calls made before it runs see an empty playlist.
     */
    public MediaService(IGeoScreenApp app) {
        this.app = app;

        mediaPlayedTimeWithoutSync = app.dataStorage().getMediaPlayedTimeWithoutSync();

        app.dataStorage().getAllMediaItems((mediaItems, error) -> {
            isLoadedDataFromDB = true;

            boolean notifyLoaded = false;

            if (mediaItems.size() > 0) {
                String playback = app.dataStorage().getPlaybackInfo();
                // Playbacks must be parsed before updateMediaCollection, because grouping,
                // shuffling and display checks all read the playbacks map.
                updatePlaybacks(playback);
                updateMediaCollection(mediaItems);
                notifyLoaded = true;
            }

            // Pending server data replaces the stored list; newMediaInfoIsLoaded starts downloads
            // and broadcasts mediaListLoadedIntent through its report, so notifyLoaded is cleared
            // to avoid a second broadcast.
            if (pendingNewMedia != null) {
                String playback = app.dataStorage().getPlaybackInfo();
                newMediaInfoIsLoaded(pendingNewMedia, playback);
                pendingNewMedia = null;
                notifyLoaded = false;
            }
            else {
                // Only needed here because the pending branch already starts downloads inside
                // newMediaInfoIsLoaded.
                loadMediaContent();
            }

            if (notifyLoaded) {
                Intent intent = new Intent("mediaListLoadedIntent");
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
            }
        });
    }

    @Override
    public boolean isMediaStillActive(MediaItem item) {
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem currentItem = mediaItems.get(i);
            if (currentItem.getId() == item.getId() &&
                    Utils.equalURLs(currentItem.getURL(), item.getURL()) &&
                    currentItem.canDisplayContentByDateTime(app.timeProvider().validCurrentTime(), app.appSettings().timezone())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean skipNextMedia(Playback.ViewType viewType, int mediaId) {
        MediaItem nextItem = getNextMediaItem(false, viewType);
        if (nextItem != null && nextItem.getId() == mediaId) {
            getNextMediaItem(true, viewType);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public MediaItem getNextMediaItem(Playback.ViewType viewType) {
        // Advances the position and records the result, including null as "null", for the next
        // MediaServiceLoaded report.
        MediaItem mediaItem = getNextMediaItem(true, viewType);
        addRequestedMediaItem(viewType, mediaItem);
        return mediaItem;
    }

    @Override
    public MediaItem getNextMediaItem(boolean moveNext, Playback.ViewType viewType) {
        MediaItem item = null;
        if (isLoadEnoughMediaItems()) {

            Integer index = nextMediaIndex.get(viewType.getCode());
            // With no usable stored position the start is 0 or a random index, depending on the
            // settings flag.
            if (index == null || index < 0) {
                index = app.appSettings().isStartMediasFromFirst() ? 0 : new Random().nextInt(mediaItems.size());
            }

            // The list may have shrunk since the position was stored, so an out-of-range index
            // wraps to the start.
            if (index >= mediaItems.size()) {
                index = 0;
            }

            int start = index;

            //Find media item from list
            for (; ; ++index) {
                MediaItem i = mediaItems.get(index);
                if (canDisplayMediaItem(i, viewType)) {
                    item = i;
                    break;
                }

                // Wrapping sets index to -1 so the loop increment lands on 0.
                if (index + 1 >= mediaItems.size()) {
                    index = -1;
                }

                // Stops once every item has been tried: with 4 items and start 2, the checks run
                // 2, 3, 0, 1, and at 1 the next index equals start; with 1 item and start 0, one
                // check is made, index becomes -1 and -1 + 1 equals start.
                if (index + 1 == start) {
                    break;
                }
            }

            // Stores the position after the found item so the next call begins with the following
            // one; a failed search leaves the position unchanged.
            if (item != null && moveNext) {
                nextMediaIndex.put(viewType.getCode(), index + 1);
            }

            // Fires if any playback is due for a reshuffle; the item already chosen comes from the
            // old order and the stored position is then applied to the rebuilt list.
            if (moveNext && shouldShuffleMedia()) {
                List<MediaItem> oldMedia = mediaItems;
                Integer oldIndex = nextMediaIndex.get(viewType.getCode());

                try {
                    updateMediaCollection(mediaItems);
                } catch (Throwable t) {
                    warn("Exception - cannot update media collection media inside getNextMediaItem method", Utils.getStackTrace(t));
                    // Restores both the list and this view type's position so a failed rebuild
                    // leaves the playlist as it was.
                    mediaItems = oldMedia;
                    nextMediaIndex.put(viewType.getCode(), oldIndex);
                }
            }
        } else {
            trace("Still do not have enough loaded media items [mediaSize = " + mediaItems.size() +
                    "; loaded = " + getNumberOfAvailableMediaItems() +
                    "; missing on server = " + getNumberOfMissingMediaItems() + "]", "");
        }

        return item;
    }

    /**
     * Ready items plus items missing on the server must reach the threshold share of the list:
     * with 10 items, 6 ready, 1 missing and threshold 0.7, 7 / 10 = 0.7 passes; the sum is a
     * float, so the division is not truncated.
     */
    private boolean isLoadEnoughMediaItems() {
        if (mediaItems.isEmpty())
            return false;

        float availableMediaMetExpectations =
                getNumberOfAvailableMediaItems() + getNumberOfMissingMediaItems();
        return getMediaSize() > 0 && ((availableMediaMetExpectations / getMediaSize()) >= app.appSettings().getMediaThreshold());
    }

    @Override
    public int getMediaSize() {
        return mediaItems.size();
    }

    @Override
    public int getNumberOfAvailableMediaItems() {
        int res = 0;
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem item = mediaItems.get(i);

            if (item.isContentReadyToDisplay) {
                res++;
            }
        }

        return res;
    }

    @Override
    public boolean hasAudioMedia() {
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem item = mediaItems.get(i);
            if (item.isAudio()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getNumberOfMissingMediaItems() {
        int res = 0;
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem item = mediaItems.get(i);

            if (item.isContentMissingOnServer) {
                res++;
            }
        }

        return res;
    }

    @Override
    public void resetMediaInfo() {
        updatePlaybacks("[]");
        app.dataStorage().updatePlaybackInfo("[]");

        updateMediaCollection(new ArrayList<>());
        app.dataStorage().updateMedia(new ArrayList<>());

        resetMediaPlayedTimeWithoutSync();

        setSelectedGeoStreamIds(new ArrayList<>());
    }

    @Override
    public void resetSelectedGeoStreamIds() {
        // Writes only when the selection was never loaded or is non-empty, so an already empty
        // selection is not saved again.
        if (selectedGeoStreamIds == null || selectedGeoStreamIds.size() > 0) {
            setSelectedGeoStreamIds(new ArrayList<>());
        }
    }

    @Override
    public void sameMediaInfoLoaded() {
        //Reset alreadyTriedToDownload flag to allow media reload attempt
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem item = mediaItems.get(i);
            if (!item.isContentReadyToDisplay && item.alreadyTriedToDownload) {
                item.alreadyTriedToDownload = false;
            }
        }

        checkSelectedGeoStreamIDs();

        resetMediaPlayedTimeWithoutSync();

        loadMediaContent();
        // Reports with a loaded count and new count of 0, while media stats still cover the whole
        // current list.
        reportMediaLoadedBasedOnCurrentData();
    }

    @Override
    public boolean isSplitViewModeOn() {
        return isSplitViewModeOn;
    }

    @Override
    public boolean isReachedOfflineTimeLimit() {
        AppSettings appSettings = app.appSettings();
        return appSettings.isSupportGeoStream() &&
                appSettings.checkOfflineMaxTime() &&
                appSettings.getOfflineMaxTime() > 0 &&
                (this.mediaPlayedTimeWithoutSync >= appSettings.getOfflineMaxTime());
    }

    @Override
    public void newMediaInfoIsLoaded(List<MediaItem> newItems, String playback) {
        app.dataStorage().updatePlaybackInfo(playback);

        resetMediaPlayedTimeWithoutSync();

        if (!isLoadedDataFromDB) {
            pendingNewMedia = newItems;
            return;
        }

        updatePlaybacks(playback);

        // Must run while mediaItems still holds the old list, since it matches new items against
        // old ones by id.
        int newMediaCount = updateNewMediaItems(newItems);

        List<MediaItem> mediaToReserve = new ArrayList<>(newItems);
        // Receives a copy of the new list so the loader can keep files the new list still uses.
        app.contentLoader().removeOldMediaFiles(mediaToReserve);

        for (int i = 0; i < newItems.size(); ++i) {
            MediaItem newItem = newItems.get(i);
            for (int j = 0; j < mediaItems.size(); ++j) {
                MediaItem oldItem = mediaItems.get(j);
                // Download state follows the URL rather than the id, because the content file is
                // tied to the URL; when several old items share a URL the last match sets the
                // flags.
                if (Utils.equalURLs(newItem.getURL(), oldItem.getURL())) {
                    newItem.isContentReadyToDisplay = oldItem.isContentReadyToDisplay;
                    newItem.isContentMissingOnServer = oldItem.isContentMissingOnServer;

                    //If we have obtained new checksum for new media we should re-upload it
                    if (newItem.isContentReadyToDisplay &&
                            !newItem.getChecksum().equalsIgnoreCase(oldItem.getChecksum())) {
                        newItem.isContentReadyToDisplay = false;
                    }
                }
            }
        }

        // Runs after the flags are copied so the rebuilt list, then the persisted list, carries
        // them.
        updateMediaCollection(newItems);
        app.dataStorage().updateMedia(mediaItems);

        loadMediaContent();
        // Called after updatePlaybacks so a selection that no longer matches a playback id is
        // cleared.
        checkSelectedGeoStreamIDs();

        reportInfoMediaLoadedEvent(newItems, newMediaCount);
    }

    private void reportMediaLoadedBasedOnCurrentData() {
        reportInfoMediaLoadedEvent(new ArrayList<>(), 0);
    }

    @Override
    public boolean isWaitingGeoStreamSelection() {
        return app.appSettings().isSupportGeoStream() && getSelectedGeoStreamIds().size() == 0;
    }

    @Override
    public List<Integer> getSelectedGeoStreamIds() {
        if (!app.appSettings().isSupportGeoStream())
            return new ArrayList<>();

        if (selectedGeoStreamIds == null) {
            selectedGeoStreamIds = app.dataStorage().loadSelectedGeoStreamIds();
        }
        return selectedGeoStreamIds;
    }

    @Override
    public void setSelectedGeoStreamIds(List<Integer> streamIds) {
        this.selectedGeoStreamIds = streamIds;
        app.dataStorage().saveSelectedGeoStreamIds(streamIds);
    }

    @Override
    public void trackImpressionStart(int mediaId, long timeSinceLastDisplayed, boolean isSucceeded) {
        // A failed start clears the pair, so the matching end usually records a duration of 0.
        lastStartImpressionMediaID = isSucceeded ? mediaId : 0;
        lastStartImpressionTimestamp = isSucceeded ? SystemClock.uptimeMillis() : 0;

        if (timeSinceLastDisplayed > 0) {
            // Milliseconds are truncated to whole seconds: 2500 adds 2, and anything under 1000
            // adds nothing although it is still persisted.
            mediaPlayedTimeWithoutSync += timeSinceLastDisplayed / 1000;

            app.dataStorage().setMediaPlayedTimeWithoutSync(mediaPlayedTimeWithoutSync);
        }

        trackImpression(mediaId, isSucceeded, true, 0);
    }

    @Override
    public void trackImpressionEnd(int mediaId, boolean isSucceeded) {
        // Duration is measured only when this end matches the last successful start: a start at
        // uptime 10000 and end at 25000 give 15000 ms.
        long timeDiffMs =
                mediaId != lastStartImpressionMediaID ? 0 : SystemClock.uptimeMillis() - lastStartImpressionTimestamp;
        // Ignore negative or longer than one day durations
        if (timeDiffMs < 0 || timeDiffMs > 86400000L) {
            timeDiffMs = 0;
        }
        trackImpression(mediaId, isSucceeded, false, timeDiffMs);
    }

    /**
     * Persisted as well, so the offline limit check after a restart starts from 0.
     */
    private void resetMediaPlayedTimeWithoutSync() {
        mediaPlayedTimeWithoutSync = 0;
        app.dataStorage().setMediaPlayedTimeWithoutSync(mediaPlayedTimeWithoutSync);
    }

    //Private Helpers

    private void trackImpression(int mediaId, boolean isSucceeded, boolean isStart, long displayedTimeMs) {
        // Only the first item with the id is updated; an id not in the playlist is ignored.
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem item = mediaItems.get(i);
            if (item.getId() == mediaId) {
                trackImpressionForMedia(item, isSucceeded, isStart, displayedTimeMs);
                break;
            }
        }
    }

    /**
     * Counts the success or failure on the start or end stats, adds whole display seconds on a
     * successful end, and persists the item after every call.
     */
    private void trackImpressionForMedia(
            MediaItem item,
            boolean isSucceeded,
            boolean isStart,
            long displayedTimeMs) {

        if (isSucceeded) {
            item.impressionSucceeded(isStart);
        } else {
            item.impressionFailed(isStart);
        }

        if (isSucceeded && !isStart) {
            item.incTotalDisplayTime(displayedTimeMs / 1000);
        }

        app.dataStorage().updateMedia(item);

        long intervalMs = item.getShowIntervalInSec() * 1000L;

        // Warns when a successful display ran past its show interval by more than the threshold: a
        // 10 s interval gives 10000 ms, and 13500 ms shown with a 3000 ms threshold exceeds it by
        // 3500 and warns.
        if (isSucceeded && !isStart && displayedTimeMs > 0 && (displayedTimeMs - intervalMs) > app.appSettings().mediaDisplayDelayThreshold())
            warn("Delayed media display for mediaId #" + item.getId() + " " + displayedTimeMs + "/" + intervalMs + " ms", item.toString());
    }

    private JsonObject getMediaStatForInfoEvent(MediaItem item) {
        MediaShowingStats start = item.getStartShowingStats();
        MediaShowingStats end = item.getEndShowingStats();
        JsonObject res = new JsonObject();
        // A failure while filling returns the properties added so far, so one bad item does not
        // drop the whole report.
        try {
            res.addProperty("isd", item.isContentReadyToDisplay);
            res.addProperty("imos", item.isContentMissingOnServer);
            res.addProperty("attd", item.alreadyTriedToDownload);
            res.addProperty("tdt", item.getTotalDisplayTime());

            res.addProperty("csss", start.succeededShowingCount);
            res.addProperty("cfss", start.failedShowingCount);
            res.addProperty("tlsss", start.lastSucceededShowingTime);
            res.addProperty("tlfss", start.lastFailedShowingTime);

            res.addProperty("cses", end.succeededShowingCount);
            res.addProperty("cfes", end.failedShowingCount);
            res.addProperty("tlses", end.lastSucceededShowingTime);
            res.addProperty("tlfes", end.lastFailedShowingTime);
        } catch (Throwable t) {
            warn("Exception at getMediaStatForInfoEvent", Utils.getStackTrace(t));
        }

        return res;
    }

    /**
     * Broadcasts mediaListLoadedIntent every time, before building the report; per-item stats are
     * keyed by id, so items sharing an id end up in one entry.
     */
    private void reportInfoMediaLoadedEvent(List<MediaItem> newItems, int newMediaCount) {
        Intent intent = new Intent("mediaListLoadedIntent");
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);

        JsonObject mediaStats = new JsonObject();

        int readyMediaCount = 0;
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem item = mediaItems.get(i);

            try {
                mediaStats.add(String.valueOf(item.getId()), getMediaStatForInfoEvent(item));
            } catch (Throwable t) {
                warn("Exception at adding mediaStats object", Utils.getStackTrace(t));
            }

            if (item.isContentReadyToDisplay) {
                ++readyMediaCount;
            }
        }

        List<Integer> selectedIDsList = getSelectedGeoStreamIds();

        JsonArray idsJsonArray = new JsonArray(selectedIDsList.size());
        for (Integer id : selectedIDsList) {
            idsJsonArray.add(id);
        }

        try {
            JsonObject value = new JsonObject();

            value.add("media_stats", mediaStats);

            value.addProperty("ready_media_count", readyMediaCount);
            value.addProperty("loaded_media_count", newItems.size());
            value.addProperty("new_media_count", newMediaCount);
            value.addProperty("missing_media_count", getNumberOfMissingMediaItems());
            // Each flag shows whether a download of that type is in flight at report time.
            value.addProperty("al_audio", loadingContent.containsKey(MediaItem.Type.Audio));
            value.addProperty("al_image", loadingContent.containsKey(MediaItem.Type.Image));
            value.addProperty("al_video", loadingContent.containsKey(MediaItem.Type.Video));

            value.add("stream_ids_selected", idsJsonArray);

            value.addProperty("fssc_failed_count", freeStorageSpaceCheckFailedCount);
            value.addProperty("fssc_not_pass_count", freeStorageSpaceCheckNotPassCount);

            value.addProperty("media_played_time_without_sync", mediaPlayedTimeWithoutSync);

            for (Map.Entry<Integer, String> item : requestedMediaIDs.entrySet()) {
                value.addProperty("played_media_ids_" + item.getKey(), item.getValue());
            }

            // Counters and requested ids are cleared only once the report object is built, so
            // values from a report that failed earlier carry over to the next one.
            freeStorageSpaceCheckFailedCount = 0;
            freeStorageSpaceCheckNotPassCount = 0;
            requestedMediaIDs.clear();

            info("MediaServiceLoaded", value);
        } catch (Throwable t) {
            warn("Exception at reportInfoMediaLoadedEvent", Utils.getStackTrace(t));
        }
    }

    /**
     * For each new item with an old item of the same id, copies start and end stats and total
     * display time, and counts the ids not found: old ids {1, 2} and new ids {2, 3, 4} return 2.
     */
    private int updateNewMediaItems(List<MediaItem> newItems) {
        int newMediaCount = 0;
        for (int i = 0; i < newItems.size(); ++i) {
            MediaItem item = newItems.get(i);
            boolean isNew = true;
            for (int j = 0; j < mediaItems.size(); ++j) {
                MediaItem oldItem = mediaItems.get(j);
                if (item.getId() == oldItem.getId()) {
                    item.updateStartShowingStats(oldItem.getStartShowingStats());
                    item.updateEndShowingStats(oldItem.getEndShowingStats());
                    item.setTotalDisplayTime(oldItem.getTotalDisplayTime());

                    boolean isUpdated =
                            item.getUpdatedTimestamp() != 0 &&
                                    item.getUpdatedTimestamp() != oldItem.getUpdatedTimestamp();
                    // A downloaded old item whose new copy has no timestamp, or the same one,
                    // keeps the old URL so the cached content keeps being used.
                    if (oldItem.isContentReadyToDisplay && !isUpdated)
                        item.updateURL(oldItem);

                    isNew = false;
                    break;
                }
            }

            if (isNew) {
                ++newMediaCount;
            }
        }

        return newMediaCount;
    }

    /**
     * Nothing starts without an access token; then at most one download is started for each type
     * not already in flight.
     */
    private void loadMediaContent() {
        if (!app.geoScreenAPI().isAccessTokenAvailable()) {
            return;
        }

        if (app.appSettings().isFreeStorageSpaceCheckActive()) {
            Boolean passed = freeStorageSpaceCheck(app.appSettings().getFreeStorageSpaceCheckThreshold());

            // Unreadable stats count as a failed check but do not block downloading; only a check
            // below the threshold stops this round.
            if (passed == null)
                ++freeStorageSpaceCheckFailedCount;
            else if (!passed) {
                ++freeStorageSpaceCheckNotPassCount;
                return;
            }
        }

        MediaItem.Type[] contentTypes = new MediaItem.Type[]{MediaItem.Type.Image, MediaItem.Type.Video, MediaItem.Type.Audio, MediaItem.Type.HTML};
        for (int i = 0; i < contentTypes.length; ++i) {
            MediaItem.Type type = contentTypes[i];
            if (!loadingContent.containsKey(type)) {
                loadMediaContent(type);
            }
        }
    }

    /**
     * Returns null for unusable stats, else whether the free share is strictly above the
     * threshold: 2 of 8 units is 0.25, which passes a 0.2 threshold.
     */
    private Boolean freeStorageSpaceCheck(float threshold) {
        DeviceStorageStats stats = app.systemInfo().getStorageStats();
        long avail = stats.externalMemoryAvailable;
        long total = stats.externalMemoryTotal;

        if (avail < 0 || total <= 0) {
            return null;
        }

        return avail / (double) total > threshold;
    }

    private boolean loadMediaContent(MediaItem item) {
        // Skips items that are ready, already tried or without URL, and reports whether a download
        // started.
        if (item.isContentReadyToDisplay || item.alreadyTriedToDownload || item.getURL() == null) {
            return false;
        }

        // The type is marked busy before the request, so another round cannot start a second
        // download of this type.
        loadingContent.put(item.getType(), true);
        app.contentLoader().load(
                item,
                (loadedItem, e) -> contentLoaded(loadedItem, e == null, e instanceof IContentLoader.ContentMissingException));
        return true;
    }

    private void loadMediaContent(MediaItem.Type type) {
        // The first pass prefers items not flagged shouldSkip; the second falls back to any item
        // of the type, and each pass stops at the first started download.
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem item = mediaItems.get(i);
            if (item.getType() == type && !item.shouldSkip() && loadMediaContent(item)) {
                return;
            }
        }

        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem item = mediaItems.get(i);
            if (item.getType() == type && loadMediaContent(item)) {
                return;
            }
        }
    }

    /**
     * Frees the type's slot, then marks every item sharing the URL as tried, so duplicates are not
     * downloaded again.
     */
    private void contentLoaded(MediaItem item, boolean isSuccess, boolean missingOnServer) {
        loadingContent.remove(item.getType());

        boolean itemStatusWasChanged = isSuccess || missingOnServer;
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem _item = mediaItems.get(i);
            if (Utils.equalURLs(_item.getURL(), item.getURL())) {
                _item.alreadyTriedToDownload = true;

                if (isSuccess) {
                    _item.isContentReadyToDisplay = true;
                    _item.isContentMissingOnServer = false;
                } else if (missingOnServer) {
                    _item.isContentMissingOnServer = true;
                }

                // A plain failure only sets the tried flag in memory and is not persisted.
                if (itemStatusWasChanged) {
                    app.dataStorage().updateMedia(_item);
                }
            }
        }

        if (itemStatusWasChanged) {
            Intent intent = new Intent("mediaContentLoadedIntent");
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        }
        // Chains the next download for any type now free, so downloads continue one after another
        // until nothing is left.
        loadMediaContent();
    }

    /**
     * Per playback group, a due shuffle reorders items, an enabled but not due shuffle keeps the
     * previous order, and otherwise items are sorted; groups follow the grouping map's iteration
     * order.
     */
    private void updateMediaCollection(List<MediaItem> newMediaItems) {
        Map<Integer, List<MediaItem>> groupedByPlay = mediaGroupedByPlayback(newMediaItems);
        List<MediaItem> oldList = mediaItems;
        // A new list is built while oldList keeps the previous order for updateShuffledMedia.
        mediaItems = new ArrayList<>();
        try {
            for (Map.Entry<Integer, List<MediaItem>> item : groupedByPlay.entrySet()) {
                Integer playbackID = item.getKey();
                List<MediaItem> list = item.getValue();

                if (shouldShuffleMedia(playbackID)) {
                    mediaItems.addAll(shuffle(playbackID, list));
                } else {
                    if (isShuffleEnabledForPlayback(playbackID)) {
                        mediaItems.addAll(updateShuffledMedia(oldList, list));
                    } else {
                        mediaItems.addAll(getMediaCollectionBasedOnMediaOrder(list));
                    }
                }
            }
        } catch (Throwable e) {
            warn("Exception - shuffle is failed, so client will use media order", Utils.getStackTrace(e));
            // On any failure the whole input is used in sorted order instead.
            mediaItems = getMediaCollectionBasedOnMediaOrder(newMediaItems);
        }
    }

    /**
     * Items keep their input order inside each group.
     */
    private Map<Integer, List<MediaItem>> mediaGroupedByPlayback(List<MediaItem> items) {
        Map<Integer, List<MediaItem>> groupedByPlayback = new HashMap<>();

        for (MediaItem item : items) {
            int playbackID = item.getPlaybackID();
            List<MediaItem> filtered = groupedByPlayback.get(playbackID);
            if (filtered == null) {
                filtered = new ArrayList<>();
                groupedByPlayback.put(playbackID, filtered);
            }

            filtered.add(item);
        }

        return groupedByPlayback;
    }

    private List<MediaItem> getMediaCollectionBasedOnMediaOrder(List<MediaItem> items) {
        Map<Integer, List<MediaItem>> groupedByPlayback = mediaGroupedByPlayback(items);

        List<MediaItem> res = new ArrayList<>();
        for (Map.Entry<Integer, List<MediaItem>> kvp : groupedByPlayback.entrySet()) {
            List<MediaItem> sublist = kvp.getValue();
            // Uses MediaItem's natural ordering and sorts the grouped copies, not the caller's
            // list.
            Collections.sort(sublist);
            res.addAll(sublist);
        }

        return res;
    }

    /**
     * Keeps new items in the order their ids had in the previous list, then appends items not
     * found there: previous [3, 1, 2] and new [1, 2, 3, 4] give [3, 1, 2, 4].
     */
    private List<MediaItem> updateShuffledMedia(List<MediaItem> listWithShuffle, List<MediaItem> listWithoutShuffle) {
        List<MediaItem> res = new ArrayList<>();
        Set<Integer> set = new HashSet<>();

        //Step 1 - add old media collection
        for (int i = 0; i < listWithShuffle.size(); ++i) {
            MediaItem oldItem = listWithShuffle.get(i);
            int oldID = oldItem.getId();
            for (int j = 0; j < listWithoutShuffle.size(); ++j) {
                // The set holds used indexes of the new list, so repeated ids each claim a
                // separate entry.
                if (listWithoutShuffle.get(j).getId() == oldID && !set.contains(j)) {
                    res.add(listWithoutShuffle.get(j));
                    set.add(j);
                    break;
                }
            }
        }

        //Step 2 - addMissingMedia
        if (listWithoutShuffle.size() != res.size()) {
            for (int i = 0; i < listWithoutShuffle.size(); ++i) {
                if (!set.contains(i)) {
                    res.add(listWithoutShuffle.get(i));
                    set.add(i);
                }
            }
        }

        return res;
    }

    private boolean shouldShuffleMedia() {
        for (Map.Entry<Integer, Playback> item : playbacks.entrySet()) {
            if (shouldShuffleMedia(item.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a shuffle interval is set, whether or not it is due yet.
     */
    private boolean isShuffleEnabledForPlayback(int playbackID) {
        Playback p = playbacks.get(playbackID);
        return p != null && p.shuffleTime > 0;
    }

    /**
     * Due when an interval is set and either no shuffle happened yet or more whole seconds than
     * the interval passed: interval 300, last shuffle at 1000 and now 1301 gives 301 > 300.
     */
    private boolean shouldShuffleMedia(int playbackID) {
        int shuffleTime = 0;
        Playback p = playbacks.get(playbackID);
        if (p != null) {
            shuffleTime = p.shuffleTime;
        }
        if (shuffleTime == 0) {
            return false;
        }

        Long lastTime = lastShuffleTime.get(playbackID);
        if (lastTime == null) {
            Log.d(Event.Type.MainActivity.toString(), "Didn't shuffle [" + playbackID + "] playback yet");
            return true;
        }

        long diffInSeconds = System.currentTimeMillis() / 1000 - lastTime;
        Log.d(Event.Type.MainActivity.toString(), "Shuffle time [" + playbackID + "] diff: " + diffInSeconds);

        return diffInSeconds > shuffleTime;
    }

    /**
     * Each draw picks a random category, then a random item in it, so every remaining category is
     * equally likely regardless of size: with A holding 4 items and B 1, B's item comes first half
     * the time.
     */
    private List<MediaItem> shuffle(Integer playbackID, List<MediaItem> items) {
        Log.d(Event.Type.MainActivity.toString(), "shuffle");

        final int count = items.size();

        //Group by category
        List<Integer> keys = new ArrayList<>();
        SparseArray<List<MediaItem>> groupedMediaItems = new SparseArray<>();// categoryID - mediaItems: [1 : []]
        for (int i = 0; i < items.size(); ++i) {
            int category = items.get(i).getCategory();
            if (groupedMediaItems.get(category) == null) {
                groupedMediaItems.put(category, new ArrayList<>());
                keys.add(category);
            }

            List<MediaItem> categoryItems = groupedMediaItems.get(category);
            categoryItems.add(items.get(i));
        }

        List<MediaItem> newMediaItems = new ArrayList<>();
        Random random = new Random();

        // Ends once every input item is placed; each draw removes its item, and an emptied
        // category leaves both the key list and the map.
        while (newMediaItems.size() != count) {
            int keyIndex = random.nextInt(keys.size());
            int key = keys.get(keyIndex);
            List<MediaItem> categoryItems = groupedMediaItems.get(key);

            int mediaIndex = random.nextInt(categoryItems.size());
            newMediaItems.add(categoryItems.get(mediaIndex));
            categoryItems.remove(mediaIndex);

            if (categoryItems.size() == 0) {
                groupedMediaItems.remove(key);
                keys.remove(keyIndex);
            }
        }

        // save last shuffle time
        lastShuffleTime.put(playbackID, System.currentTimeMillis() / 1000);
        return newMediaItems;
    }

    private void addRequestedMediaItem(Playback.ViewType viewType, MediaItem mediaItem) {
        // Appends to this view type's list: "5" becomes "5, 7" after item 7 is handed out.
        String description = requestedMediaIDs.containsKey(viewType.getCode()) ? requestedMediaIDs.get(viewType.getCode()) + ", " : "";
        description += mediaItem != null ? mediaItem.getId() : "null";
        requestedMediaIDs.put(viewType.getCode(), description);
    }

    /**
     * An item qualifies only if downloaded, inside its date-time window, not requested for
     * FullScreen during split mode, and its playback exists and lists the requested view type.
     */
    private boolean canDisplayMediaItem(MediaItem item, Playback.ViewType viewType) {
        if (!item.isContentReadyToDisplay
                || !item.canDisplayContentByDateTime(
                app.timeProvider().validCurrentTime(),
                app.appSettings().timezone())) {
            return false;
        }

        if (viewType == Playback.ViewType.FullScreen && isSplitViewModeOn) {
            return false;
        }
        Playback playback = playbacks.get(item.getPlaybackID());
        //If we have new Playback ID (which not exists in existed previously)
        if (playback == null) {
            return false;
        }
        List<Playback.ViewType> viewTypes = playback.viewTypes;
        return viewTypes.contains(viewType);
    }

    /**
     * Clears state first, so empty input or a parse failure leaves no playbacks and split mode
     * off, apart from entries stored before a failure.
     */
    private void updatePlaybacks(String playbackInfo) {
        playbacks.clear();
        isSplitViewModeOn = false;

        if (playbackInfo == null || playbackInfo.length() == 0) {
            return;
        }

        try {
            JsonElement playbackElement = new JsonParser().parse(playbackInfo);
            JsonArray playbackArray = playbackElement != null ? playbackElement.getAsJsonArray() : null;
            if (playbackArray != null) {
                for (JsonElement item : playbackArray) {
                    JsonObject json = item.getAsJsonObject();
                    if (json == null) {
                        continue;
                    }
                    List<Playback.ViewType> viewTypes = new ArrayList<>();
                    JsonArray viewTypesArrayJson = json.getAsJsonArray("split_type");
                    if (viewTypesArrayJson != null) {
                        for (JsonElement c : viewTypesArrayJson) {
                            try {
                                // An unknown or non-numeric split type is skipped alone, and the
                                // rest of the array is still read.
                                viewTypes.add(Playback.ViewType.get(c.getAsInt()));
                            } catch (Throwable t) {
                                warn("Exception: MediaService::updatePlaybacks - failed to parse split_type array", Utils.getStackTrace(t));
                            }
                        }
                    }

                    Playback playback = new Playback(
                            Utils.getOptionalInt(json, "shuffle_time"),
                            viewTypes
                    );

                    playbacks.put(Utils.getOptionalInt(json, "id"), playback);
                }
            }
        } catch (Throwable t) {
            warn("Exception: MediaService::updatePlaybacks - cannot parse playback info", Utils.getStackTrace(t));
        }

        // Split mode is computed after parsing, including after a parse failure, from whatever
        // playbacks were stored.
        for (Map.Entry<Integer, Playback> item : playbacks.entrySet()) {
            List<Playback.ViewType> viewTypes = item.getValue().viewTypes;
            if (viewTypes.contains(Playback.ViewType.SplitLeftSide) || viewTypes.contains(Playback.ViewType.SplitRightSide)) {
                isSplitViewModeOn = true;
                break;
            }
        }
    }

    /**
     * Compares selected geo stream ids with playback ids and clears the whole selection when any
     * one id is no longer present.
     */
    private void checkSelectedGeoStreamIDs() {
        List<Integer> currentIDs = getSelectedGeoStreamIds();

        if (currentIDs.isEmpty()) {
            return;
        }

        boolean needsDeselectGeoStreams = false;

        Set<Integer> availablePlaybacks = playbacks.keySet();
        for (Integer id : currentIDs) {
            if (!availablePlaybacks.contains(id)) {
                needsDeselectGeoStreams = true;
                break;
            }
        }

        if (needsDeselectGeoStreams) {
            resetSelectedGeoStreamIds();
        }
    }

    /**
     * All event output goes through these wrappers, tagged with the MediaService event type.
     */
    private void warn(String logMessage, String details) {
        app.eventService().warn(Event.Type.MediaService, logMessage, details);
    }

    private void trace(String logMessage, String details) {
        app.eventService().trace(Event.Type.MediaService, logMessage, details);
    }

    private void info(String logMessage, JsonObject data) {
        app.eventService().dispatch(Event.Level.Info, Event.Type.MediaService, logMessage, data);
    }
}
