package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

/**
 * Response of device register api
 */
@Keep
public class DeviceRegisterRes {
  /**
   * Kept as a String here, unlike the int code in OkLauncherServerRes.
   */
  public String code;
  public String wifi_mac;
  public String dname;
  public long did;
}
