/*
 * Runs RequestHelper against a stub portal over HTTP, with core requests built from stub handles
 * whose completion value the stub records. Each case sends a request, waits on the returned
 * future, then checks both the future's outcome and what the request was completed with: success,
 * HTTP and JSON errors, file downloads and computed byte tasks. A failed future must still
 * complete its request, and a request completed earlier keeps its first value.
 */
package com.esri.arcgisruntime.internal.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreFileRequest;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.network.file.FileResponseProvider;
import com.esri.arcgisruntime.io.HttpResponseException;
import com.esri.arcgisruntime.io.JsonEmbeddedException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import stubs.Portal;
import stubs.RuntimeCore;

public class RequestHelperTest {

  /**
   * JUnit creates a new test instance for each test method, so each test gets its own portal,
   * which stopPortal closes.
   */
  private final Portal portal = new Portal();

  /**
   * Field initializers run inside this constructor, so anything new Portal() throws comes out
   * here.
   */
  public RequestHelperTest() throws Exception {
  }

  @After
  public void stopPortal() {
    portal.close();
  }

  /**
   * Method 0 is echoed as GET and 1 as POST; the tests pass 0 for headers when they want none.
   */
  private CoreRequest request(String path, int method, long headers) {
    return CoreRequest.fromHandle(RuntimeCore.newRequest(portal.getUrl() + path, method, headers));
  }

  // waits until the future's own done listeners, the request's completion among them, have run
  private static void awaitDone(ListenableFuture<?> future) throws InterruptedException {
    CountDownLatch latch = new CountDownLatch(1);
    future.addDoneListener(latch::countDown);
    assertTrue(latch.await(10, TimeUnit.SECONDS));
  }

  /**
   * Returns the cause the future failed with; a successful get fails the test, so the return after
   * fail is never reached.
   */
  private static Throwable failure(ListenableFuture<?> future) throws InterruptedException {
    try {
      future.get();
      fail("expected a failure");
      return null;
    } catch (ExecutionException e) {
      return e.getCause();
    }
  }

  @Test
  public void getAndPostReachThePortalWithHeadersAndBody() throws Exception {
    CoreRequest get = request("/echo?f=json", 0, RuntimeCore.newDictionary("X-One", "1", "X-Two", "zwei"));
    ListenableFuture<?> future = RequestHelper.sendRequest(get, () -> "resource");
    awaitDone(future);
    // The body the future returns must match what the request itself was completed with.
    String answer = new String((byte[]) future.get(), StandardCharsets.UTF_8);
    assertEquals(answer, RuntimeCore.valueOf(get.getHandle()));
    JsonObject echo = JsonParser.parseString(answer).getAsJsonObject();
    assertEquals("GET", echo.get("method").getAsString());
    // The echo reports header names in lower case, with their values unchanged.
    assertEquals(JsonParser.parseString("{\"x-one\":\"1\",\"x-two\":\"zwei\"}"), echo.get("headers"));

    // The POST moves the query string into the body with its percent-encoding kept, so q=a%20b
    // stays as it is.
    CoreRequest post = request("/echo?f=json&q=a%20b", 1, 0);
    future = RequestHelper.sendRequestWithFlag(post, () -> "resource");
    awaitDone(future);
    echo = JsonParser.parseString(RuntimeCore.valueOf(post.getHandle())).getAsJsonObject();
    assertEquals("POST", echo.get("method").getAsString());
    assertEquals("f=json&q=a%20b", echo.get("body").getAsString());
  }

  @Test
  public void errorsStillHandTheirBodyOverAndCompleteOnce() throws Exception {
    CoreRequest missing = request("/missing", 0, 0);
    ListenableFuture<?> future = RequestHelper.sendRequest(missing, () -> "resource");
    awaitDone(future);
    // A missing path fails the future with HttpResponseException, yet the error body still
    // completes the request.
    HttpResponseException httpError = (HttpResponseException) failure(future);
    assertEquals(new String(httpError.getResponseData(), StandardCharsets.UTF_8), RuntimeCore.valueOf(missing.getHandle()));
    assertTrue(RuntimeCore.valueOf(missing.getHandle()).contains("not found"));

    // An unknown code makes the stub token endpoint answer with a JSON error, which surfaces as
    // JsonEmbeddedException while its body still completes the request.
    CoreRequest token = request("/oauth2/token?code=never-issued", 1, 0);
    future = RequestHelper.sendRequest(token, () -> "resource");
    awaitDone(future);
    assertTrue(failure(future) instanceof JsonEmbeddedException);
    assertTrue(RuntimeCore.valueOf(token.getHandle()).contains("invalid code"));

    CoreRequest done = request("/echo", 0, 0);
    // Completed before it is sent, so the later send must not overwrite "first".
    done.complete("first".getBytes(StandardCharsets.UTF_8), null);
    awaitDone(RequestHelper.sendRequest(done, () -> "resource"));
    assertEquals("first", RuntimeCore.valueOf(done.getHandle()));
  }

  @Test
  public void fileRequestDownloadsAndCompletes() throws Exception {
    File file = File.createTempFile("download", ".json");
    file.deleteOnExit();
    CoreFileRequest request = CoreFileRequest.fromHandle(RuntimeCore.newRequest("unused", 0, 0));
    // What is downloaded, and where it goes, comes from the provider's URL and file.
    awaitDone(RequestHelper.runFileRequest(request, new FileResponseProvider(portal.getUrl() + "/echo", file)));
    assertTrue(request.isCompleted());
    assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"GET\""));

    CoreFileRequest failing = CoreFileRequest.fromHandle(RuntimeCore.newRequest("unused", 0, 0));
    ListenableFuture<?> future = RequestHelper.runFileRequest(failing, new FileResponseProvider(portal.getUrl() + "/missing", file));
    awaitDone(future);
    // A failed download still marks the request completed.
    assertTrue(failure(future) instanceof HttpResponseException);
    assertTrue(failing.isCompleted());
  }

  @Test
  public void bytesTaskCompletesTheRequest() throws Exception {
    CoreRequest request = request("/unused", 0, 0);
    // The bytes the task returns become the request's completion value.
    awaitDone(RequestHelper.submitBytesTask(request, () -> "computed".getBytes(StandardCharsets.UTF_8)));
    assertEquals("computed", RuntimeCore.valueOf(request.getHandle()));

    CoreRequest failing = request("/unused", 0, 0);
    ListenableFuture<byte[]> future = RequestHelper.submitBytesTask(failing, () -> {
      throw new IllegalStateException("broken");
    });
    awaitDone(future);
    assertEquals("broken", failure(future).getMessage());
    assertTrue(failing.isCompleted());
    // A throwing task still completes the request, with no value, and the future fails with the
    // thrown exception's message.
    assertNull(RuntimeCore.valueOf(failing.getHandle()));
  }
}
