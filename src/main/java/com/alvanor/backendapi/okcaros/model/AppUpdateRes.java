/*
 * Plain data holder with three top-level flags and a nested VersionData describing one package
 * build and its download; that nested class is separate from api.model.VersionData.
 */
package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

/**
 * Response data for app update info.
 */
@Keep
public class AppUpdateRes {
  @Keep
  public static class VersionData {
    public String pgname;
    public String product;
    public boolean forceUpdate;
    public int versionCode;
    public String url;
    public String md5;
    public String env;
  }

  public boolean official;
  public boolean needUpdate;
  public boolean deprecated;
  public VersionData versionData;
}
