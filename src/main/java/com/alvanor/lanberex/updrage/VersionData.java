/*
 * Plain data holder with public fields, marked @Keep so shrinking leaves its names in place for
 * reflective mapping. It groups a version record with nested system and Android ID sections, each
 * carrying its own needUpdate flag.
 */
package com.alvanor.lanberex.updrage;

import androidx.annotation.Keep;

@Keep
public class VersionData {

    public SystemInfo systemInfo;
    public AndroidIdInfo androidIdInfo;
    public boolean needUpdate;
    public int minVersionCode;
    public int versionCode;
    public String url;
    public String md5;

    @Keep
    public static class SystemInfo {
        public String warning;
        public String qrcode;
        public boolean needUpdate;
        public String update_content;
    }

    @Keep
    public static class AndroidIdInfo {
        public boolean needUpdate;
        public String androidId;
    }
}
