package com.esri.arcgisruntime.io;

/**
 * Something that is fetched from a URI.
 */
public interface RemoteResource {

  /**
   * A single method, so a lambda can stand in for a resource.
   */
  String getUri();
}
