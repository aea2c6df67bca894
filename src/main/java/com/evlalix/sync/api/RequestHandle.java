package com.evlalix.sync.api;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * The cancelled, pending and done flags are only stored here. None of them touches the request
 * itself.
 */
public class RequestHandle {
  private HttpRequestBase request = null;
  private Boolean cancelled = false;
  private Boolean pending = false;
  private boolean done = false;
  public RequestHandle(HttpRequestBase r) {
    request = r;
  }
  public void setPending(Boolean value) {
    pending = value;
  }
  public void setRequest(HttpRequestBase r) {
    request = r;
  }
  public void setDone(boolean value) {
    done = value;
  }
  /**
   * Returns true only when this call performed the abort. If the request is null or was already
   * aborted, it returns false.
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
  public boolean isDone() {
    return done;
  }
  public Boolean getCancelled() {
    return cancelled;
  }
  public Boolean getPending() {
    return pending;
  }
}
