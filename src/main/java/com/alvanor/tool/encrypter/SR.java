/*
 * Declares only static native methods in an abstract class with no instance members, so it is used
 * purely through its static calls. Each call needs the native library loaded first, or it throws
 * UnsatisfiedLinkError. The parameter types form the whole Java-side contract: longs, arrays,
 * Strings, ByteBuffers and one session object pass into native code.
 */
package com.alvanor.tool.encrypter;

import com.alvanor.lanberex.conn.session.audio.MainAudioSendSession;

import java.nio.ByteBuffer;

// Implemented in native code; names are bound by the native library.
public abstract class SR {
  public static native void f(long handle, long other);

  /**
   * Arrays pass by reference, so native code can write results into output, and the caller sees
   * them after the call returns.
   */
  public static native int g(byte[] input, byte[] output, int width, int height, int stride, int format, long handle);

  public static native int g1(long handle);

  public static native int j();

  public static native int l();

  public static native int p(long handle);

  public static native int q(long handle);

  public static native long r(String path, int flags);

  public static native int r2(String path);

  public static native int t(long handle);

  public static native void t2(long handle, long other);

  /**
   * Passes a Java object; JNI local references end with the call, so native code keeps session
   * past return only through a global reference.
   */
  public static native long u(String name, int sampleRate, int channels, int bits, int size, ByteBuffer buffer, MainAudioSendSession session);

  public static native long u1(String host, int port, long context, int flags);

  public static native int u2(long handle);

  public static native int u3(long handle);

  public static native byte[] u4(long handle);

  public static native void u6(String key, String value);

  public static native int x1a(ByteBuffer buffer, int offset, int length, long handle);

  public static native void x2(byte[] input, byte[] output);

  public static native int y(int value);

  public static native long y1(long handle);

  public static native int y2(long handle);

  public static native int y4(long handle, byte[] buffer, int size, int flags);

  public static native void y5(byte[] input, byte[] output);

  public static native String y6();

  public static native int y7();

  public static native long[] z11(long handle);

  public static native void z13(long handle, int value);

  public static native String z2();

  public static native void z3();

  public static native String z4();

  public static native int z5(long handle, int value, int flags);

  public static native long z61(int count);

  public static native void z71(long handle);
}
