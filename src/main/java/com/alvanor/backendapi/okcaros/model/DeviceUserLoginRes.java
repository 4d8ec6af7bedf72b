package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

/**
 * Response of device user login api
 */
@Keep
public class DeviceUserLoginRes {
  /**
   * did and uid are longs, like the ids in ConfigRecordRes.
   */
  public long did;
  public long uid;
  public String token;
  public String account;
}
