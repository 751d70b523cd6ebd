/*
 * Holds one chat message with sender, recipient, body and time, and gives it an id from a
 * process-wide counter.
 */
package org.evroren.device.android.evroren.chat;

import java.util.Date;

class MessageImpl {
    private static final String LOG_TAG = "Message";
    private static final boolean DEBUG = false;

    private static long sId = 0;

    private long mMessageId;
    private String mFromJid;
    private String mToJid;
    private String mBody;
    private Date mTimestamp;

    MessageImpl(String fromJid, String toJid, String body, Date timestamp) {
        synchronized (MessageImpl.class) {
            // Ids start at 0 and rise by one per message across all contacts, under the class
            // lock, so later messages get larger ids.
            mMessageId = sId++;
        }
        mFromJid = fromJid;
        mToJid = toJid;
        mBody = body;
        mTimestamp = timestamp;
    }

    long getMessageId() {
        return mMessageId;
    }

    String getFromJid() {
        return mFromJid;
    }

    String getToJid() {
        return mToJid;
    }

    String getBody() {
        return mBody;
    }

    Date getTimestamp() {
        return mTimestamp;
    }
}
