package com.esri.arcgisruntime.internal.request;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.concurrent.CallableTask;
import com.esri.arcgisruntime.internal.concurrent.ExceptionTranslator;
import com.esri.arcgisruntime.internal.concurrent.ExecutorProvider;
import com.esri.arcgisruntime.internal.conversion.DictionaryConverter;
import com.esri.arcgisruntime.internal.jni.CoreFileRequest;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreRequestMethod;
import com.esri.arcgisruntime.internal.jni.CoreStringDictionary;
import com.esri.arcgisruntime.internal.network.file.FileResponseProvider;
import com.esri.arcgisruntime.internal.network.http.provider.HttpResponseProvider;
import com.esri.arcgisruntime.internal.network.http.provider.ResponseProvider;
import com.esri.arcgisruntime.io.HttpResponseException;
import com.esri.arcgisruntime.io.JsonEmbeddedException;
import com.esri.arcgisruntime.io.RemoteResource;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Links native Core requests to ListenableFutures. A done listener on each future completes the
 * Core request with the response data or a translated exception.
 */
public final class RequestHelper {

  // associate a Core file request to a ListenableFuture
  public static ListenableFuture<?> runFileRequest(final CoreFileRequest request, FileResponseProvider provider) {

    // The provider starts the file request here. The returned future is handed back to the caller
    // unchanged.
    final ListenableFuture<?> future = provider.execute();

    // callback to run when the provider has completed the request
    Runnable done = new Runnable() {
      @Override
      public void run() {
        // get the result from the provider
        try {
          // get result, ignore response
          future.get();

          // set result on the request
          if (!request.isCompleted()) {
            // File responses pass no data through the request, so completion only signals success.
            // The isCompleted check keeps a request that was already completed elsewhere from
            // being completed a second time.
            request.complete(null, null);
          }
        } catch (Exception ex) {
          // intercept and translate exception, set on request
          if (!request.isCompleted()) {
            // The exception is translated before it is set on the native request, so Core receives
            // the runtime's own exception types.
            request.complete(null, ExceptionTranslator.translate(ex));
          }
        }
      }
    };

    // add callback
    future.addDoneListener(done);

    return future;
  }

  // associate a Core request to a ListenableFuture
  public static ListenableFuture<?> sendRequest(final CoreRequest request, RemoteResource resource) {
    return sendRequestInternal(request, resource, false);
  }

  // associate a Core request to a ListenableFuture, also set internalService flag
  public static ListenableFuture<?> sendRequestWithFlag(final CoreRequest request, RemoteResource resource) {

    // The only difference from sendRequest is that the provider is marked as an internal service.
    return sendRequestInternal(request, resource, true);
  }

  // internal helper for sending a request with the provided internalService flag
  private static ListenableFuture<?> sendRequestInternal(final CoreRequest request, RemoteResource resource,
      boolean internalService) {
    // extract dictionary of key-value data from native
    CoreStringDictionary customHttpHeaders = request.getCustomHttpHeaders();
    // The map must be built before the dictionary is closed below, because close releases the
    // native dictionary it reads from.
    Map<String, String> javaCustomHttpHeaders = DictionaryConverter.toMap(customHttpHeaders);

    // explicitly release dictionary
    if (customHttpHeaders != null) {
      // This releases the native dictionary right away instead of waiting for the finalizer.
      // Release runs only once, so a later finalize does nothing.
      customHttpHeaders.close();
    }

    // create the provider for the remote resource
    HttpResponseProvider provider = new HttpResponseProvider(resource, request.getUrl(), javaCustomHttpHeaders,
        request.getMethod() == CoreRequestMethod.POST);

    // set internal service flag
    provider.setInternalService(internalService);

    // results mapping and results completion handling (callbacks)
    return fetchBytes(request, provider);
  }

  // returns Response Body data from the current request
  public static ListenableFuture<byte[]> fetchBytes(final CoreRequest request, ResponseProvider<byte[]> provider) {

    // Starts the provider that calls the remote service and returns the response
    ListenableFuture<byte[]> response = provider.execute();

    // set handling for response from the provider and return the ListenableFuture to evaluate the result
    completeWithResponse(response, request);
    // The same future is returned, so callers observe the result that the Core request is
    // completed with.
    return response;
  }

  // Submits a byte[] callable for asynchronous execution, and associates the response with the request
  public static CallableTask<byte[]> submitBytesTask(final CoreRequest request, Callable<byte[]> task) {
    // The completion handler is attached before the task is queued, so it is in place whichever
    // thread finishes first.
    CallableTask<byte[]> response = new CallableTask<byte[]>(task);

    // results mapping and results completion handling (callbacks)
    completeWithResponse(response, request);

    // submit the work to run asynchronously in the queue
    ExecutorProvider.getExecutor().execute(response);

    return response;
  }

  // set results mapping and completion handling on the core request
  private static void completeWithResponse(final ListenableFuture<byte[]> response, final CoreRequest request) {
    // callback to run when the provider has completed the request
    Runnable done = new Runnable() {
      @Override
      public void run() {
        // Data is null when get fails, unless the exception carries the service's response body.
        byte[] data;
        Throwable x = null;

        // get the result from the provider
        try {
          data = response.get();
        } catch (Exception ex) {
          // translate exception, and continue
          x = ExceptionTranslator.translate(ex);
          data = null;
        }

        // recover response data carried by the exception
        if (x instanceof HttpResponseException) {
          // Service responded, we can continue with data
          data = ((HttpResponseException) x).getResponseData();
        } else if (x instanceof JsonEmbeddedException) {
          data = ((JsonEmbeddedException) x).getResponseData();
        }

        // set data and exception on the request
        if (!request.isCompleted()) {
          // Data and exception can both be non-null. HTTP-error and JSON-embedded-error responses
          // still hand their body to Core along with the error.
          request.complete(data, x);
        }
      }
    };

    // add callback
    response.addDoneListener(done);
  }
}
