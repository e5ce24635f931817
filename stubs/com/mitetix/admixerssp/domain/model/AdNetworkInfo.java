/*
 * Stand-in of the ad-mediation host SDK's network info: one network's keys as the host receives
 * them.
 */
package com.mitetix.admixerssp.domain.model;

import java.util.Map;

public class AdNetworkInfo {

    private final Map<String, String> keys;

    public AdNetworkInfo(Map<String, String> keys) {
        this.keys = keys;
    }

    public String getKey(String key) {
        return keys != null ? keys.get(key) : null;
    }
}
