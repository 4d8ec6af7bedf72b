/*
 * Public fields only; @Keep stops code shrinking from removing or renaming the class and its
 * fields.
 */
package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

/**
 * One advertisement from the server: its id and the URL of its image.
 */
@Keep
public class AdItem {
  public long id;
  public String url;
}
