package com.alvanor.backendapi.okcaros.model;

import androidx.annotation.Keep;

/**
 * Response from the server for FollowUs data
 */
@Keep
public class FollowUsData {
    public String ticktokEn;
    public String ticktokZhCN;
}
