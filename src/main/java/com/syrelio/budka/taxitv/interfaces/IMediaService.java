/*
 * Playlist contract: it holds the loaded media list and the selected geo streams, picks the next
 * item for each Playback.ViewType, and records the start and end of impressions by media id. New
 * list data comes in through newMediaInfoIsLoaded, or through sameMediaInfoLoaded when nothing
 * changed.
 */
package com.syrelio.budka.taxitv.interfaces;

import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.models.Playback;

import java.util.List;

public interface IMediaService {

  /**
   * Intent action strings; receivers match on these values, so they must stay stable.
   */
  String MediaListLoadedIntent = "mediaListLoadedIntent";
  String MediaContentLoadedIntent = "mediaContentLoadedIntent";

  boolean hasAudioMedia();

  boolean isReachedOfflineTimeLimit();

  boolean isSplitViewModeOn();

  List<Integer> getSelectedGeoStreamIds();

  void resetSelectedGeoStreamIds();

  void setSelectedGeoStreamIds(List<Integer> geoStreamIds);

  boolean isWaitingGeoStreamSelection();

  MediaItem getNextMediaItem(Playback.ViewType viewType);

  MediaItem getNextMediaItem(boolean first, Playback.ViewType viewType);

  boolean isMediaStillActive(MediaItem mediaItem);

  boolean skipNextMedia(Playback.ViewType viewType, int currentMediaId);

  void resetMediaInfo();

  void newMediaInfoIsLoaded(List<MediaItem> list, String mediaInfo);

  void sameMediaInfoLoaded();

  int getNumberOfMissingMediaItems();

  int getMediaSize();

  int getNumberOfAvailableMediaItems();

  void trackImpressionEnd(int mediaId, boolean isSucceeded);

  void trackImpressionStart(int mediaId, long timeSinceLastDisplayed, boolean isSucceeded);
}
