/*
 * Plain data holder for version and update data: top-level update fields, plus nested blocks for
 * an Android id and a system package.
 */
package com.alvanor.backendapi.api.model;

import androidx.annotation.Keep;

/**
 * Version and update info.
 */
@Keep
public class VersionData {

  @Keep
  public static class AndroidIdInfo {
    public String androidId;
    public boolean needUpdate;
  }

  @Keep
  public static class ServerInfo {
    public String url;
    public int size;
    public String md5;
    public boolean needUpdate;
    public String versionName;
  }

  /**
   * SystemInfo inherits url, size, md5, needUpdate and versionName, so one object carries a
   * download and its display texts.
   */
  @Keep
  public static class SystemInfo extends ServerInfo {
    public String qrcode;
    public String warning;
    public String update_content;
  }

  public AndroidIdInfo androidIdInfo;
  public int versionCode;
  public String url;
  public String md5;
  public boolean needUpdate;
  public int minVersionCode;
  public SystemInfo systemInfo;
}
