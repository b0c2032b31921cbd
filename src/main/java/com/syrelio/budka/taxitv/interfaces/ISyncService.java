/*
 * Server synchronization contract: sync runs with a SyncType, events are sent through a separate
 * call, and the time of the last successful sync is exposed.
 */
package com.syrelio.budka.taxitv.interfaces;

import com.syrelio.budka.taxitv.models.MediaListResponse;

public interface ISyncService {

  enum SyncType {
    Regular,
    Force,
    ForceInFailInterval
  }

  void resetCache();

  boolean canSyncEvents();

  long getLastSuccessSyncTimestamp();

  boolean isConnectedToWiFi();

  void sync(SyncType syncType);

  void sendEvents();

  void mediaLoaded(MediaListResponse response);
}
