/*
 * Wraps one HTTP request so a caller can abort it and keep status flags beside it. setRequest
 * swaps the wrapped request, and abort and isRequestAborted then act on the new one.
 */
package com.evlalix.sync.api;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * The cancelled, pending and running flags are only stored here. None of them touches the request
 * itself.
 */
public class RequestHandle {
  private HttpRequestBase request = null;
  private Boolean cancelled = false;
  private Boolean pending = false;
  private boolean running = false;
  public RequestHandle(HttpRequestBase r) {
    request = r;
  }
  public void setPending(Boolean value) {
    pending = value;
  }
  public void setRequest(HttpRequestBase r) {
    request = r;
  }
  public void setRunning(boolean value) {
    running = value;
  }
  /**
   * Returns true only when this call aborts a request not yet aborted. A null or already-aborted
   * request gives false, so a repeated call returns false.
   */
  public boolean abort() {
    if (request == null) {
      return false;
    }
    if (request.isAborted() == false) {
      request.abort();
      return true;
    }
    return false;
  }
  public void markCancelled() {
    cancelled = true;
  }
  public Boolean isRequestAborted() {
    if (request == null) {
      return false;
    }
    return request.isAborted();
  }
  public boolean isRunning() {
    return running;
  }
  public Boolean getCancelled() {
    return cancelled;
  }
  public Boolean getPending() {
    return pending;
  }
}
