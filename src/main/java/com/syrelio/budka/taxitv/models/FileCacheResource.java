/*
 * Description of a cached file, checked by validSourceInfo.
 */
package com.syrelio.budka.taxitv.models;

public class FileCacheResource {

  public String id;
  public String url;
  public String checksum;
  public long ttlTimestamp;
  public String fileExtension;
  public int ttl;

  /**
   * Requires a url of 1 to 10240 characters, an extension of 1 to 6 characters and a ttl from 1 to
   * 31536000; for example, ttl 0 fails.
   */
  public boolean validSourceInfo() {
    // ttl is limited to one year in seconds
    return url != null && !url.isEmpty() && url.length() <= 10240 &&
            fileExtension != null && !fileExtension.isEmpty() && fileExtension.length() <= 6 &&
            ttl > 0 && ttl <= 31536000;
  }
}
