package com.alvanor.backendapi.api.model;

import androidx.annotation.Keep;

/**
 * Response from the launcher server.
 */
@Keep
public class OkLauncherServerRes {
  /**
   * code is an int here, while DeviceRegisterRes carries its code as a String.
   */
  public int code;
  public String message;
  /**
   * The payload is held as a raw string, not a typed object.
   */
  public String data;
}
