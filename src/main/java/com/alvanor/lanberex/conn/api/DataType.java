/*
 * Groups two plain holders with public fields: EData wraps one string, and ServerRes carries a
 * code, a message and a string data payload.
 */
package com.alvanor.lanberex.conn.api;

import androidx.annotation.Keep;

@Keep
public class DataType {
  @Keep
  public static class EData {
    public String data;

    public EData(String data) {
      this.data = data;
    }
  }

  @Keep
  public static class ServerRes {
    public int code;
    public String message;
    public String data;
  }
}
