/*
 * Pairs a path string with an AdItem; the no-argument form starts with an empty path and no item.
 */
package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

@Keep
public class LocalAdItem {
  public String path;
  public AdItem item;

  public LocalAdItem() {
    this.path = "";
    this.item = null;
  }

  public LocalAdItem(String path, AdItem item) {
    this.path = path;
    this.item = item;
  }
}
