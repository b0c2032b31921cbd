/*
 * Cache contract for FileCacheResource entries, with lookup as a String, insertion and TTL
 * refresh.
 */
package com.syrelio.budka.taxitv.interfaces;

import com.syrelio.budka.taxitv.models.FileCacheResource;

public interface IFileCacheProvider {

  String getFromCache(FileCacheResource cacheResource);

  void updateTTL(FileCacheResource cacheResource);

  void addToCache(FileCacheResource cacheResource);
}
