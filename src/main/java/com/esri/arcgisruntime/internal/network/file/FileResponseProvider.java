/*
 * Downloads a URL into a file on the shared background executor. execute wraps a header-less GET
 * in a CallableTask whose result is the file once the bytes have been written.
 */
package com.esri.arcgisruntime.internal.network.file;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.concurrent.CallableTask;
import com.esri.arcgisruntime.internal.concurrent.ExecutorProvider;
import com.esri.arcgisruntime.internal.network.http.provider.HttpResponseProvider;
import com.esri.arcgisruntime.internal.network.http.provider.ResponseProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Downloads a URL into a file.
 */
public class FileResponseProvider implements ResponseProvider<File> {

  private final String mUrl;
  private final File mFile;

  public FileResponseProvider(String url, File file) {
    mUrl = url;
    mFile = file;
  }

  @Override
  public ListenableFuture<File> execute() {
    CallableTask<File> task = new CallableTask<>(() -> {
      // The body is read fully into memory before Files.write creates or truncates the file. An
      // HTTP or JSON error is thrown first, so the file is left untouched and the future fails.
      Files.write(mFile.toPath(), new HttpResponseProvider(null, mUrl, Collections.emptyMap(), false).call());
      return mFile;
    });
    ExecutorProvider.getExecutor().execute(task);
    return task;
  }
}
