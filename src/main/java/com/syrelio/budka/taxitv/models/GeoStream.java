/*
 * Immutable geo stream entry; toString returns only the title, which may be null.
 */
package com.syrelio.budka.taxitv.models;

public class GeoStream {

  public final int id;
  public final String title;
  public final String imageURL;
  /**
   * Decides whether the stream is included by getStreamsForSlider.
   */
  public final boolean showInSlider;

  public GeoStream(int id, String title, String imageURL, boolean showInSlider) {
    this.id = id;
    this.title = title;
    this.imageURL = imageURL;
    this.showInSlider = showInSlider;
  }

  @Override
  public String toString() {
    return title;
  }
}
