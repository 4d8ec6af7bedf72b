package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

/**
 * Response from the server with a cloud config record.
 */
@Keep
public class ConfigRecordRes {
  public long uid;
  public long did;
  public String config;
  public int version;
  /**
   * A boxed Boolean can hold null, unlike the primitive fields above.
   */
  public Boolean sync;
}
