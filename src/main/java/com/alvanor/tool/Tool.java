/*
 * Static helpers whose only shared state is constants. Preference files are opened by name plus
 * SpSuffix, either encrypted with one clear-and-retry recovery or plain, so a name given to both
 * getters points at the same file. getDeviceId tries getIdSn, then getIdImei, then the ANDROID_ID
 * setting, each only when the one before gave null. The remaining helpers are independent
 * conversions, and most of them turn failures into an empty string or null.
 */
package com.alvanor.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Collection of non-regular static functions
 */
@Keep
public class Tool {
  private static final String Tag = "Tool";

  @Keep
  public static class DeviceIdInfo {
    public String imei;
    public String sn;
  }

  /**
   * Both getters append this to every preference file name, so changing it leaves existing files
   * unreachable under their old names.
   */
  public static final String SpSuffix = "_v2";

  /**
   * Always starts with retried false, so each call clears and retries at most once.
   */
  public static SharedPreferences getEncryptSp(Context ctx, String name) {
    return getEncryptSp(ctx, name, false);
  }

  // A second failure, after the file was cleared, is thrown with its cause.
  private static SharedPreferences getEncryptSp(Context ctx, String name, boolean retried) {
    final String spName = name + SpSuffix;
    try {
      return EncryptedSharedPreferences.create(ctx,
          spName, // filename
          new MasterKey.Builder(ctx)
              .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
              .build(), // MasterKey masterKey
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, // prefKeyEncryptionScheme
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM); // prefValueEncryptionScheme
    } catch (Throwable t) {
      AppUtils.logThrowable(Tag, t);
      // Retried is true only on the recursive call, so a lasting fault such as an unusable
      // keystore ends in an exception instead of endless recursion.
      if (retried) {
        throw new IllegalStateException(t);
      }
      // Delete the corrupted version before creating new one
      @SuppressLint("ApplySharedPref")
      SharedPreferences.Editor cEdit = ctx.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().clear();
      //noinspection ApplySharedPref
      cEdit.commit();
      return getEncryptSp(ctx, name, true);
    }
  }

  public static SharedPreferences getNormalSp(Context ctx, String name) {
    return ctx.getSharedPreferences(name + SpSuffix, Context.MODE_PRIVATE);
  }

  @SuppressLint("MissingPermission")
  public static String getIdImei(Context ctx) {
    String ret = null;

    try {
      // Without the privileged phone-state permission ret stays null; any Throwable, such as a
      // SecurityException, is logged and also gives null.
      if (ctx.checkCallingOrSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
        TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        ret = telManager.getImei();
      }
    } catch (Throwable t) {
      AppUtils.logThrowable(Tag, t);
    }
    return ret;
  }

  @SuppressLint("MissingPermission")
  public static String getIdSn(Context ctx) {
    String ret = null;
    try {
      if (ctx.checkCallingOrSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
        ret = Build.getSerial();
      }
    } catch (Exception e) {
      ret = null;
    }
    return ret;
  }

  /**
   * Example: with the permission denied, both earlier lookups return null, so the ANDROID_ID
   * setting is returned, and that can still be null.
   */
  public static String getDeviceId(Context ctx) {
    String deviceId = getIdSn(ctx);
    if (deviceId == null) {
      deviceId = getIdImei(ctx);
    }
    if (deviceId == null) {
      deviceId = Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    return deviceId;
  }

  public static String base64(String str) {
    try {
      // Base64.DEFAULT wraps lines and ends with a newline, so "ab" becomes "YWI=\n"; a null str
      // throws inside and returns an empty string.
      return Base64.encodeToString(str.getBytes("utf-8"), Base64.DEFAULT);
    } catch (Exception ignore) {
    }
    return "";
  }

  public static byte[] base64byte(String str) {
    try {
      return Base64.encode(str.getBytes("utf-8"), Base64.DEFAULT);
    } catch (Exception ignore) {
    }
    return null;
  }

  public static String getAssetFileContent(String file, Context ctx) {
    final AssetManager assetManager = ctx.getAssets();

    String ret = "";
    try {
      InputStream inputStream = assetManager.open(file);
      // The buffer is sized from available() and filled by one read call; the bytes decode with
      // the platform default charset, and a missing asset gives an empty string.
      byte[] buffer = new byte[inputStream.available()];
      //noinspection ResultOfMethodCallIgnored
      inputStream.read(buffer);
      inputStream.close();
      ret = new String(buffer);
    } catch (IOException ignore) {
    }

    return ret;
  }

  public static String base64Decode(String str) {
        try {
            // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException, which is
            // caught and gives an empty string.
            return new String(Base64.decode(str, 0), "utf-8");
        } catch (Exception ignore) {
        }
        return "";
    }

  public static boolean isAfter(String date1, String date2) throws ParseException {
    // Both strings are parsed in the default time zone, so the comparison is consistent; equal
    // minutes return false, and text that does not match the pattern throws ParseException to the
    // caller.
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    Date d1 = format.parse(date1);
    Date d2 = format.parse(date2);
    return d1.after(d2);
  }

  @Nullable
  public static String systemPropertiesGet(String key) {
    String ret = null;
    try {
      @SuppressLint("PrivateApi")
      Class<?> SystemPropertiesdClass = Class.forName("android.os.SystemProperties");
      Method getdMethod = SystemPropertiesdClass.getMethod("get", String.class);
      Object[] param = { key };
      Object tmp = getdMethod.invoke(SystemPropertiesdClass, param);
      ret = (String) tmp;
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception e) {
      ret = null;
    }
    return ret;
  }

  public static String getMD5(String str) {
      try {
          MessageDigest md = MessageDigest.getInstance("MD5");
          byte[] digest = md.digest(str.getBytes());

          StringBuilder sb = new StringBuilder();
          for (byte b : digest) {
              // Masking turns a signed byte into 0..255, so -1 becomes 255 and prints ff; values
              // below 16 get a leading zero, so 10 prints 0a, and the result is always 32 hex
              // characters.
              int value = b & 0xFF;
              if (value < 16) {
                  sb.append('0');
              }
              sb.append(Integer.toHexString(value));
          }
          return sb.toString();
      } catch (NoSuchAlgorithmException e) {
          AppUtils.logThrowableWithTag(e, "Tool");
          return "";
      }
  }
}
