package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Unity Ads' MetaData, an ad service that is not served here. commit() logs the
 * entries it holds under the tag "UnityAds".
 */
public class MetaData {

    private final Map<String, Object> m_entries = new LinkedHashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        m_entries.put(key, value);
    }

    /**
     * Only logs; real Unity Ads commit stores the entries.
     */
    public void commit() {
        Log.i("UnityAds", "MetaData " + m_entries);
    }
}
