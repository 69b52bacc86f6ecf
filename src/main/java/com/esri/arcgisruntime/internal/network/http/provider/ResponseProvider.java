package com.esri.arcgisruntime.internal.network.http.provider;

import com.esri.arcgisruntime.concurrent.ListenableFuture;

/**
 * Starts a request and gives its response.
 */
public interface ResponseProvider<T> {

  /**
   * Each call starts a new request. The future completes with the response or with the request's
   * exception.
   */
  ListenableFuture<T> execute();
}
