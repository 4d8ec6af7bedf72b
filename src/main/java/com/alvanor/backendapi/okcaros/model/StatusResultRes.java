/*
 * Status flags default to false, expiry to empty and serviceId to -1 until overwritten.
 */
package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

@Keep
public class StatusResultRes {
  public boolean pro = false;
  public boolean multi = false;
  public boolean official = false;
  public String expireAt = "";

  public long serviceId = -1L;
}
