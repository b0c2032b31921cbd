/*
 * Response holding the geo streams and a username, with separate views for the slider and the full
 * list.
 */
package com.syrelio.budka.taxitv.models;

import java.util.ArrayList;
import java.util.List;

public class GeoStreamListResponse {

  public final List<GeoStream> streams;
  public final String username;

  public GeoStreamListResponse(List<GeoStream> streams, String username) {
    this.streams = streams;
    this.username = username;
  }

  /**
   * Keeps streams flagged showInSlider. With two flagged streams it returns an empty list, and
   * with three it returns all three. Each call builds a new list.
   */
  public List<GeoStream> getStreamsForSlider() {
    List<GeoStream> filtered = new ArrayList<>();
    for (GeoStream s : streams) {
      if (s.showInSlider) {
        filtered.add(s);
      }
    }
    // the slider is shown only with at least three streams
    return filtered.size() >= 3 ? filtered : new ArrayList<>();
  }

  /**
   * Returns the same list reference the constructor stored, so changes through it affect this
   * response.
   */
  public List<GeoStream> getStreamsForList() {
    return streams;
  }
}
