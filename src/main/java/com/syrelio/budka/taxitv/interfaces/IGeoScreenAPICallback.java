/*
 * Completion callback for remote API calls that pairs a result with a GeoScreenAPIError.
 */
package com.syrelio.budka.taxitv.interfaces;

import com.syrelio.budka.taxitv.models.GeoScreenAPIError;

public interface IGeoScreenAPICallback<T> {
  void onCompleted(T result, GeoScreenAPIError error);
}
