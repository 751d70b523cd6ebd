/*
 * Registers a Smack IQ provider for the repository element and namespace once per process, and
 * turns each matching incoming IQ into a RepositoryServiceIQ that parses itself from the pull
 * parser. init needs to run before those IQs are parsed for them to reach this provider.
 */
package org.evroren.device.android.evroren.repository;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

//
// Class: RepositoryServiceIQProvider
//

public class RepositoryServiceIQProvider implements IQProvider {
    private static final String LOG_TAG = "RepositoryServiceIQProvider";
    private static final boolean DEBUG = false;

    private static RepositoryServiceIQProvider sRepositoryServiceIQProvider = null;
    private static Object sLock = new Object();

    /**
     * The lock makes the null check and the registration one step, so repeated or concurrent calls
     * register a single provider instance.
     */
    public static void init() {
        synchronized (sLock) {
            if (sRepositoryServiceIQProvider == null) {
                sRepositoryServiceIQProvider = new RepositoryServiceIQProvider();
                ProviderManager.getInstance().addIQProvider(RepositoryServiceIQ.EVROREN_NAME, RepositoryServiceIQ.EVROREN_NAME_SPACE, sRepositoryServiceIQProvider);
            }
        }
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {

        RepositoryServiceIQ iq = new RepositoryServiceIQ();
        iq.parseIQ(parser);
        return iq;
    }
}
