/*
 * Persistence contract for device and access tokens, selected geo stream ids, media items, queued
 * events, playback info and a played-time counter kept between syncs. Reading media and events is
 * asynchronous through IAsyncResultCallback, while the other reads return their values directly.
 */
package com.syrelio.budka.taxitv.interfaces;

import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.MediaItem;

import java.util.List;

public interface IDataStorage {

  String getDeviceToken();

  String getAccessToken();

  void setAccessToken(String accessToken);

  List<Integer> loadSelectedGeoStreamIds();

  void saveSelectedGeoStreamIds(List<Integer> streamIds);

  void getAllMediaItems(IAsyncResultCallback<List<MediaItem>> callback);

  void updateMedia(MediaItem media);

  void updateMedia(List<MediaItem> mediaList);

  void addEvent(Event event);

  void removeEvent(Event event);

  void getEvents(int count, IAsyncResultCallback<List<Event>> callback);

  String getPlaybackInfo();

  void updatePlaybackInfo(String playbackInfo);

  void setMediaPlayedTimeWithoutSync(long time);

  long getMediaPlayedTimeWithoutSync();
}
