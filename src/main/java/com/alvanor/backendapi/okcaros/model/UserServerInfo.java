package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

/**
 * POJO for storing additional user info such as those for display.
 */
@Keep
public class UserServerInfo {
  /**
   * id defaults to 0, and every string field starts as null.
   */
  public long id;
  public String avatar = null;
  public String email = null;
  public String phone = null;
  public String username = null;
}
