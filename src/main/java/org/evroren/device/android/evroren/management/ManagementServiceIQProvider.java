/*
 * Lets Smack turn incoming management IQ elements into ManagementServiceIQ objects. init creates
 * the single provider instance under sLock and registers it under the IQ's name and namespace;
 * parseIQ then builds a fresh IQ for each element and lets it read its own content from the
 * parser.
 */
package org.evroren.device.android.evroren.management;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ManagementServiceIQProvider implements IQProvider {

    static final String LOG_TAG = "ManagementServiceIQProvider";
    static final boolean DEBUG = false;

    static ManagementServiceIQProvider sManagementServiceIQProvider = null;
    static Object sLock = new Object();

    public static void init() {

        synchronized (sLock) {
            // The null check inside the lock makes repeated or concurrent init calls register only
            // one provider.
            if (sManagementServiceIQProvider == null) {
                sManagementServiceIQProvider = new ManagementServiceIQProvider();
                ProviderManager.getInstance().addIQProvider(ManagementServiceIQ.EVROREN_NAME, ManagementServiceIQ.EVROREN_NAME_SPACE, sManagementServiceIQProvider);
            }
        }
    }

    public ManagementServiceIQProvider() {
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public IQ parseIQ(final XmlPullParser parser) throws Exception {

        final ManagementServiceIQ iq = new ManagementServiceIQ();
        iq.parseIQ(parser);
        if (DEBUG) {
            Log.d(LOG_TAG, "received IQ: " + iq);
        }
        return iq;
    }
}
