/*
 * Callback for asynchronous work that passes a result and an exception to a single method.
 */
package com.syrelio.budka.taxitv.interfaces;

public interface IAsyncResultCallback<T> {
  void onCompleted(T result, Exception error);
}
