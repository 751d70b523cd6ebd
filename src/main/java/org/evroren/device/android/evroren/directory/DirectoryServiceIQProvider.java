/*
 * Registers one parser with Smack's ProviderManager under the directory element name and
 * namespace. Incoming directory IQs are turned into new DirectoryServiceIQ objects, and each
 * object's own parseIQ reads the XML.
 */
package org.evroren.device.android.evroren.directory;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class DirectoryServiceIQProvider implements IQProvider {

    private static final String LOG_TAG = "DirectoryServiceIQProvider";
    private static final boolean DEBUG = false;

    private static DirectoryServiceIQProvider sDirectoryServiceIQProvider;
    private static Object sLock = new Object();

    public DirectoryServiceIQProvider() {
    }

    public static void init() {

        // The lock and the null check together ensure that repeated or concurrent init calls
        // create and register only one provider.
        synchronized (sLock) {
            if (sDirectoryServiceIQProvider == null) {
                sDirectoryServiceIQProvider = new DirectoryServiceIQProvider();

                ProviderManager.getInstance().addIQProvider(DirectoryServiceIQ.EVROREN_NAME, DirectoryServiceIQ.EVROREN_NAME_SPACE, sDirectoryServiceIQProvider);
            }
        }
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        DirectoryServiceIQ directoryServiceIQ = new DirectoryServiceIQ();

        // Parsing is delegated to the IQ itself, so the provider keeps no per-packet state.
        directoryServiceIQ.parseIQ(parser);

        return directoryServiceIQ;
    }
}
