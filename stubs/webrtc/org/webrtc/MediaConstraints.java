/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Mandatory and optional key/value constraints.
 */
public class MediaConstraints {

    public static class KeyValuePair {
        private final String mKey;
        private final String mValue;

        public KeyValuePair(String key, String value) {

            mKey = key;
            mValue = value;
        }

        String getKey() {

            return mKey;
        }

        String getValue() {

            return mValue;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<>();
    public final List<KeyValuePair> optional = new LinkedList<>();

    /**
     * The value of the mandatory key, or null.
     */
    String getMandatory(String key) {

        for (KeyValuePair keyValuePair : mandatory) {
            if (keyValuePair.getKey().equals(key)) {

                return keyValuePair.getValue();
            }
        }

        return null;
    }
}
