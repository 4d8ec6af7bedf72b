/*
 * Plain data holder for an AGPS server: name, address, port and TLS flag.
 */
package com.alvanor.lanberex;

import androidx.annotation.Keep;

@Keep
public class AgpsConfig {
    public String name;
    public String url;
    public int port;
    public boolean tls;
}
