/*
 * Contract for asynchronously loading cached resources and media items, with two checked exception
 * types for load failures and absent content, plus a call to prune stored media files against a
 * given media list.
 */
package com.syrelio.budka.taxitv.interfaces;

import com.syrelio.budka.taxitv.models.FileCacheResource;
import com.syrelio.budka.taxitv.models.MediaItem;

import java.util.List;

public interface IContentLoader {

  class ContentLoadingException extends Exception {
  }

  class ContentMissingException extends Exception {
  }

  void load(FileCacheResource cacheResource, String destinationPath, IAsyncResultCallback<FileCacheResource> callback);

  void load(MediaItem mediaItem, IAsyncResultCallback<MediaItem> callback);

  void removeOldMediaFiles(List<MediaItem> mediaList);
}
