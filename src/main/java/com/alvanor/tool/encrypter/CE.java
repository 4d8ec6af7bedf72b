package com.alvanor.tool.encrypter;

import android.content.Context;

// Implemented in native code; names are bound by the native library.
public abstract class CE {
  public static native byte[] f();

  /**
   * The class is abstract, so these are called statically with no instance.
   */
  public static native int z(Context context);
}
