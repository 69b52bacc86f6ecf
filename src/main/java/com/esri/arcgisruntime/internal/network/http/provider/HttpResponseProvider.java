/*
 * Performs one blocking HttpURLConnection exchange in call, and execute runs the same call on the
 * shared executor and returns a listenable future. For POST, the query string moves into a
 * form-encoded body. Custom headers are set before any output. A status of 400 and up, or a JSON
 * object with an error member, becomes an exception that carries the raw body.
 */
package com.esri.arcgisruntime.internal.network.http.provider;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.concurrent.CallableTask;
import com.esri.arcgisruntime.internal.concurrent.ExecutorProvider;
import com.esri.arcgisruntime.io.HttpResponseException;
import com.esri.arcgisruntime.io.JsonEmbeddedException;
import com.esri.arcgisruntime.io.RemoteResource;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Sends one HTTP request with its headers and gives the response body. A POST sends the URL's
 * query as a form body.
 */
public class HttpResponseProvider implements ResponseProvider<byte[]>, Callable<byte[]> {

  private final RemoteResource mRemoteResource;
  private final String mUrl;
  private final Map<String, String> mHeaders;
  private final boolean mPost;
  private boolean mInternalService;

  public HttpResponseProvider(RemoteResource remoteResource, String url, Map<String, String> headers, boolean post) {
    mRemoteResource = remoteResource;
    mUrl = url;
    mHeaders = headers;
    mPost = post;
  }

  public void setInternalService(boolean internalService) {
    mInternalService = internalService;
  }

  @Override
  public ListenableFuture<byte[]> execute() {
    // The provider itself is the Callable, so call runs on an executor thread and its failures
    // come back from the future's get.
    CallableTask<byte[]> task = new CallableTask<>(this);
    ExecutorProvider.getExecutor().execute(task);
    return task;
  }

  /**
   * Sends the request on the calling thread. Status 400 and up throws HttpResponseException, a
   * JSON error object JsonEmbeddedException; both carry the body.
   */
  @Override
  public byte[] call() throws IOException {
    String url = mUrl;
    String form = "";
    // Example: a POST to a/b?f=json&x=1 goes to a/b with body f=json&x=1, while a GET keeps the
    // query in the URL.
    int query = url.indexOf('?');
    // A POST URL without a question mark sends an empty body.
    if (mPost && query >= 0) {
      form = url.substring(query + 1);
      url = url.substring(0, query);
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // mHeaders must not be null, and every header is applied before the connection writes or
    // reads.
    for (Map.Entry<String, String> header : mHeaders.entrySet())
      connection.setRequestProperty(header.getKey(), header.getValue());
    if (mPost) {
      connection.setDoOutput(true);
      // Set after the custom headers, so it replaces any Content-Type given in them.
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = connection.getResponseCode();
    byte[] data;
    // An error status has its body on the error stream, which may be null and then yields an empty
    // body.
    try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
      data = in != null ? in.readAllBytes() : new byte[0];
    }
    if (status >= 400)
      throw new HttpResponseException("HTTP " + status + " from " + url, data);
    // Even under a success status, a body holding an error member is raised as
    // JsonEmbeddedException.
    JsonElement error = jsonError(data);
    if (error != null)
      throw new JsonEmbeddedException(error.toString(), data);
    return data;
  }

  private static JsonElement jsonError(byte[] data) {
    try {
      JsonElement json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
      // Only a top-level object is checked, so arrays and primitives count as no error.
      return json.isJsonObject() ? json.getAsJsonObject().get("error") : null;
    } catch (JsonParseException e) {
      // not JSON
      return null;
    }
  }
}
