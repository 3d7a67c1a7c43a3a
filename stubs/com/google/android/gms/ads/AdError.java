package com.google.android.gms.ads;

/**
 * Stand-in for Google's Mobile Ads SDK, an ad service that is not served here: why a load or a
 * show failed.
 */
public class AdError {

    private final String m_message;

    /**
     * Only a message here; the SDK's AdError also carries a code and a domain.
     */
    public AdError(String message) {
        m_message = message;
    }

    @Override
    public String toString() {
        return m_message;
    }
}
