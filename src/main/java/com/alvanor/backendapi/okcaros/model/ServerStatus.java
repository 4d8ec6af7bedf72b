package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

/**
 * Response data from server status call
 */
@Keep
public class ServerStatus {
  public long t;
  /**
   * The address is a plain string, and no format is checked here.
   */
  public String ip;
}
