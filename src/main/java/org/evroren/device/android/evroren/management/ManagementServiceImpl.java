/*
 * Talks to the management component over custom IQs addressed to a JID built from the service name
 * and the server domain. validateConfiguration sends version, hardware and software records; the
 * answer comes through the packet listener, which onConnect registers and onDisconnect removes.
 * onValidateConfiguration stores the limits of that answer, marks the configuration valid and
 * tells the observers through the Evroren executor, while error answers reach them through
 * onError. The valid flag is cleared on disconnect and sign-out, so a new validation is needed
 * after either.
 */
package org.evroren.device.android.evroren.management;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.Evroren;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.ManagementService;
import org.evroren.device.android.evroren.datatype.ArrayData;
import org.evroren.device.android.evroren.datatype.LongData;
import org.evroren.device.android.evroren.datatype.RecordData;
import org.evroren.device.android.evroren.datatype.StringData;
import org.evroren.device.android.evroren.xmpp.support.Feedback;
import org.evroren.device.android.evroren.xmpp.support.ProblemReport;

//
// Implementation: ManagementServiceImpl
//

/**
 * Validates the library configuration with the management component, keeps the frame limits and
 * excluded codecs of its answer for the peer connections, and sends feedback, problem reports and
 * logged events. The reports and events are sent without waiting for an answer and are dropped
 * while the connection is down.
 */
public class ManagementServiceImpl extends BaseServiceImpl implements ManagementService {
    private static final String LOG_TAG = "ManagementServiceImpl";
    private static final boolean DEBUG = false;

    /**
     * Picked by the ordinal of MANAGEMENT_SERVICE_ID, so SERVICE_NAMES must list its names in the
     * order of BaseServiceId.
     */
    public static final String EVROREN_SERVICE = SERVICE_NAMES[BaseServiceId.MANAGEMENT_SERVICE_ID.ordinal()];

    private static final String EVENT_ACTION = "action";
    private static final String EVENT_NAME = "name";

    private final String mServiceJid;
    private final PacketFilter mPacketFilter;
    private final PacketListener mPacketListener;

    /**
     * Set only by an answer to a validation and cleared by onDisconnect and onSignOut; the limit
     * fields below are not cleared and keep the last answer.
     */
    private volatile boolean mValidConfiguration = false;
    private volatile int mMaxReceivedFrameSize;
    private volatile int mMaxReceivedFrameRate;
    private volatile int mMaxSentFrameSize;
    private volatile int mMaxSentFrameRate;
    private volatile String mExcludeCodecs;

    public ManagementServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        super(evrorenImpl, connection);

        if (DEBUG) {
            Log.d(LOG_TAG, "ManagementServiceImpl: evrorenImpl=" + evrorenImpl + " connection=" + connection);
        }

        setServiceConfiguration(new ManagementServiceConfiguration());

        mServiceJid = EVROREN_SERVICE + "." + mEvrorenImpl.getDomain();

        // Lets through only packets parsed as ManagementServiceIQ.
        mPacketFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {

                return packet instanceof ManagementServiceIQ;
            }
        };
        mPacketListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                final ManagementServiceIQ managementServiceIQ = (ManagementServiceIQ) packet;
                final String action = managementServiceIQ.getAction();
                final long requestId = managementServiceIQ.getRequestId();

                // Each SET is acknowledged with a result before its action is looked at, including
                // actions this class does not handle; other IQ types get no answer.
                if (managementServiceIQ.getType() == IQ.Type.SET) {
                    sendPacket(0L, IQ.createResultIQ(managementServiceIQ));
                }

                // Actions other than these two are acknowledged and otherwise ignored.
                if (ManagementServiceIQ.ON_VALIDATE_CONFIGURATION.equals(action)) {
                    onValidateConfiguration(requestId, managementServiceIQ);

                } else if (ManagementServiceIQ.ON_ERROR.equals(action)) {
                    // The request id of the incoming IQ is passed on, so observers can match the
                    // error to their request.
                    onError(requestId, managementServiceIQ.getErrorCodeValue(ManagementServiceIQ.ON_ERROR_CODE),
                            managementServiceIQ.getStringValue(ManagementServiceIQ.ON_ERROR_PARAMETER));
                }
            }
        };
    }

    //
    // Override BaseServiceImpl methods
    //

    @Override
    public void configure(BaseServiceConfiguration baseServiceConfiguration) {
        if (DEBUG) {
            Log.d(LOG_TAG, "configure: baseServiceConfiguration=" + baseServiceConfiguration);
        }

        // Any other configuration type, or null, marks the service unconfigured and keeps the
        // previous configuration object.
        if (baseServiceConfiguration == null || !(baseServiceConfiguration instanceof ManagementServiceConfiguration)) {
            setConfigured(false);
            return;
        }

        // Only serviceOn is taken, copied into a fresh object.
        ManagementServiceConfiguration managementServiceConfiguration = new ManagementServiceConfiguration();
        managementServiceConfiguration.serviceOn = baseServiceConfiguration.serviceOn;
        setServiceConfiguration(managementServiceConfiguration);
        setServiceOn(baseServiceConfiguration.serviceOn);
        setConfigured(true);
    }

    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate");
        }

        super.onCreate();

        ManagementServiceIQProvider.init();
    }

    @Override
    public void onConnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onConnect");
        }

        super.onConnect();

        // Registered on each connect and removed on each disconnect, so answers are handled only
        // while connected.
        mConnection.addPacketListener(mPacketListener, mPacketFilter);
    }

    @Override
    public void onDisconnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDisconnect");
        }

        super.onDisconnect();

        // Cleared so that after a reconnect hasValidConfiguration stays false until a new answer
        // arrives.
        mValidConfiguration = false;
        mConnection.removePacketListener(mPacketListener);
    }

    @Override
    public void onSignOut() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSignOut");
        }

        super.onSignOut();

        mValidConfiguration = false;
    }

    //
    // Implement ManagementService methods
    //

    @Override
    public boolean hasValidConfiguration() {
        if (DEBUG) {
            Log.d(LOG_TAG, "hasValidConfiguration");
        }

        return mValidConfiguration;
    }

    @Override
    public void validateConfiguration(long requestId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "validateConfiguration: requestId=" + requestId);
        }

        // When the service is off nothing is sent, and no observer is called back for this
        // requestId.
        if (!isServiceOn()) {
            return;
        }

        Evroren.EvrorenConfiguration evrorenConfiguration = mEvrorenImpl.getEvrorenConfiguration();

        // The IQ carries three records: the library version; the hardware manufacturer and model;
        // and the Android release, the SDK level as a long, and the application name and version
        // from the configuration.
        RecordData evroren = new RecordData(ManagementServiceIQ.VALIDATE_CONFIGURATION_EVROREN);
        evroren.addData(new StringData(ManagementServiceIQ.VALIDATE_CONFIGURATION_EVROREN_VERSION, mEvrorenImpl.getVersion()));

        RecordData hardware = new RecordData(ManagementServiceIQ.VALIDATE_CONFIGURATION_HARDWARE);
        hardware.addData(new StringData("manufacturer", Build.MANUFACTURER));
        hardware.addData(new StringData("model", Build.MODEL));

        RecordData software = new RecordData(ManagementServiceIQ.VALIDATE_CONFIGURATION_SOFTWARE);
        software.addData(new StringData("android-version", Build.VERSION.RELEASE));
        software.addData(new LongData("android-sdk", (long) Build.VERSION.SDK_INT));
        software.addData(new StringData("application-name", evrorenConfiguration.applicationName));
        software.addData(new StringData("application-version", evrorenConfiguration.applicationVersion));

        // Sent with the caller's requestId; onValidateConfiguration passes on the request id
        // carried by the answer.
        ManagementServiceIQ managementServiceIQ = newManagementServiceIQ(requestId, ManagementServiceIQ.VALIDATE_CONFIGURATION);
        managementServiceIQ.addData(evroren);
        managementServiceIQ.addData(hardware);
        managementServiceIQ.addData(software);
        sendPacket(requestId, managementServiceIQ);
    }

    @Override
    public void sendFeedback(String message) {
        if (DEBUG) {
            Log.d(LOG_TAG, "sendFeedback: message=" + message);
        }

        if (isServiceOn()) {
            sendPacket(0L, new Feedback(message));
        }
    }

    @Override
    public void sendProblemReport(String title, String message) {
        if (DEBUG) {
            Log.d(LOG_TAG, "sendProblemReport: title=" + title + " message=" + message);
        }

        if (isServiceOn()) {
            // Title and message form one body; for example "Crash" and "boom" give "Crash\nboom".
            sendPacket(0L, new ProblemReport(title + "\n" + message));
        }
    }

    @Override
    public void sendProblemReport(String title, Throwable throwable) {
        if (DEBUG) {
            Log.d(LOG_TAG, "sendProblemReport: title=" + title + " throwable=" + throwable);
        }

        // throwable must not be null. The stack trace is built even when the service is off; the
        // inner call then drops it.
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        sendProblemReport(title, stackTrace.toString());
    }

    @Override
    public void assertNotReached(String condition, String message) {
        if (DEBUG) {
            Log.d(LOG_TAG, "assertNotReached: condition=" + condition + " message=" + message);
        }

        // Example: condition "x > 0" and message "was -1" send the body "x > 0\nassertNotReached
        // failed:\nwas -1".
        sendProblemReport(condition, "assertNotReached failed:\n" + message);
    }

    @Override
    public void logEvent(String category, String action, String name) {
        if (DEBUG) {
            Log.d(LOG_TAG, "logEvent: category=" + category + " action=" + action + " name=" + name);
        }

        // The category becomes the event id, and action and name become two string attributes
        // under the keys "action" and "name".
        Map<String, String> parameters = new HashMap<>();
        parameters.put(EVENT_ACTION, action);
        parameters.put(EVENT_NAME, name);
        logEvent(category, parameters);
    }

    @Override
    public void logEvent(String name, Map<String, String> parameters) {
        if (DEBUG) {
            Log.d(LOG_TAG, "logEvent: name=" + name + " parameters=" + parameters);
        }

        if (!isServiceOn()) {
            return;
        }

        // Attributes follow the map's iteration order, which a HashMap does not fix; a null
        // parameter value is written as an empty field.
        ArrayData attributes = new ArrayData(ManagementServiceIQ.EVENT_ATTRIBUTES);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            attributes.addData(new StringData(parameter.getKey(), parameter.getValue()));
        }

        // Unnamed, so it is written without a name attribute; it holds the id, the send time in
        // milliseconds since the epoch, and the attributes.
        RecordData event = new RecordData();
        event.addData(new StringData(ManagementServiceIQ.EVENT_ID, name));
        event.addData(new LongData(ManagementServiceIQ.EVENT_TIMESTAMP, System.currentTimeMillis()));
        event.addData(attributes);

        ArrayData events = new ArrayData(ManagementServiceIQ.LOG_EVENTS_EVENTS);
        events.addData(event);

        // Each call sends its own IQ, whose events array holds just this one event, with request
        // id 0.
        ManagementServiceIQ managementServiceIQ = newManagementServiceIQ(0L, ManagementServiceIQ.LOG_EVENTS);
        managementServiceIQ.addData(events);
        sendPacket(0L, managementServiceIQ);
    }

    //
    // Frame limits and excluded codecs of the last validated configuration (0 or null before)
    //

    public int getMaxReceivedFrameSize() {

        return mMaxReceivedFrameSize;
    }

    public int getMaxReceivedFrameRate() {

        return mMaxReceivedFrameRate;
    }

    public int getMaxSentFrameSize() {

        return mMaxSentFrameSize;
    }

    public int getMaxSentFrameRate() {

        return mMaxSentFrameRate;
    }

    public String getExcludeCodecs() {

        return mExcludeCodecs;
    }

    //
    // Private methods
    //

    private ManagementServiceIQ newManagementServiceIQ(long requestId, String action) {

        // Every outgoing request gets a fresh packet id and type SET, is addressed from this
        // client's full JID to the service JID, and carries the action and request id.
        ManagementServiceIQ managementServiceIQ = new ManagementServiceIQ();
        managementServiceIQ.setPacketID(Packet.nextID());
        managementServiceIQ.setType(IQ.Type.SET);
        managementServiceIQ.setFrom(mEvrorenImpl.getFullJid());
        managementServiceIQ.setTo(mServiceJid);
        managementServiceIQ.setRequestId(requestId);
        managementServiceIQ.setAction(action);

        return managementServiceIQ;
    }

    private void onValidateConfiguration(final long requestId, ManagementServiceIQ managementServiceIQ) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onValidateConfiguration: requestId=" + requestId);
        }

        // Each limit is narrowed from long to int, so only values within int range are kept as
        // sent.
        mMaxReceivedFrameSize = (int) managementServiceIQ.getLongValue(ManagementServiceIQ.ON_VALIDATE_CONFIGURATION_MAX_RECEIVED_FRAME_SIZE);
        mMaxReceivedFrameRate = (int) managementServiceIQ.getLongValue(ManagementServiceIQ.ON_VALIDATE_CONFIGURATION_MAX_RECEIVED_FRAME_RATE);
        mMaxSentFrameSize = (int) managementServiceIQ.getLongValue(ManagementServiceIQ.ON_VALIDATE_CONFIGURATION_MAX_SENT_FRAME_SIZE);
        mMaxSentFrameRate = (int) managementServiceIQ.getLongValue(ManagementServiceIQ.ON_VALIDATE_CONFIGURATION_MAX_SENT_FRAME_RATE);
        mExcludeCodecs = managementServiceIQ.getStringValue(ManagementServiceIQ.ON_VALIDATE_CONFIGURATION_EXCLUDE_CODECS);
        // Written last, so a thread that reads hasValidConfiguration as true also sees the new
        // limits, since the flag is volatile.
        mValidConfiguration = true;

        // Every observer must implement ManagementService.ServiceObserver, since each is cast;
        // each call runs as a separate task on the executor.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((ManagementService.ServiceObserver) serviceObserver).onValidateConfiguration(requestId);
                }
            });
        }
    }

    private void onError(final long requestId, final ErrorCode errorCode, final String errorParameter) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onError: requestId=" + requestId + " errorCode=" + errorCode + " errorParameter=" + errorParameter);
        }

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // onError belongs to the base observer, so no cast is needed here.
                    serviceObserver.onError(requestId, errorCode, errorParameter);
                }
            });
        }
    }
}
