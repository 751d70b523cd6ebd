/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

import java.util.Locale;

/**
 * An SDP offer or answer.
 */
public class SessionDescription {

    public enum Type {
        OFFER,
        PRANSWER,
        ANSWER;

        /**
         * The lower-case name used on the wire: "offer", "pranswer" or "answer".
         */
        public String canonicalForm() {

            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {

            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {

        this.type = type;
        this.description = description;
    }
}
