/*
 * Plain holder for two strings; @Keep keeps both field names unchanged.
 */
package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

@Keep
public class IpStatusResultRes {
    public String str1;
    public String str2;
}
