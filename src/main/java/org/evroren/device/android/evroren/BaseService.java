package org.evroren.device.android.evroren;

import android.graphics.Bitmap;

/**
 * Common part of every Evroren service: its identity, its configuration, its observers and the
 * attributes that its objects carry.
 */
public interface BaseService {

    /**
     * The services of the library. The ordinal indexes BaseServiceImpl.SERVICE_NAMES, so both keep
     * the same order.
     */
    public enum BaseServiceId {
        ACCOUNT_SERVICE_ID,
        CHAT_SERVICE_ID,
        CONNECTIVITY_SERVICE_ID,
        DIRECTORY_SERVICE_ID,
        MANAGEMENT_SERVICE_ID,
        PEER_CONNECTION_SERVICE_ID,
        REPOSITORY_SERVICE_ID,
        ROSTER_SERVICE_ID,
        TWINCODE_FACTORY_SERVICE_ID,
        TWINCODE_INBOUND_SERVICE_ID,
        TWINCODE_OUTBOUND_SERVICE_ID,
        TWINCODE_SWITCH_SERVICE_ID
    }

    /**
     * Errors reported to ServiceObserver.onError.
     */
    public enum ErrorCode {
        BAD_REQUEST,
        FEATURE_NOT_IMPLEMENTED,
        ITEM_NOT_FOUND,
        LIBRARY_ERROR,
        LIBRARY_TOO_OLD,
        SERVER_ERROR,
        SERVICE_UNAVAILABLE,
        WRONG_LIBRARY_CONFIGURATION
    }

    /**
     * Configuration of a service. The last constructor argument is the default of serviceOn.
     */
    public class BaseServiceConfiguration {

        /**
         * Default time to live of a cached object, in seconds.
         */
        public static final long DEFAULT_CACHE_EXPIRE_TIMEOUT = 3600;

        public final BaseServiceId id;
        public final String version;
        public boolean serviceOn;
        public long cacheExpireTimeout = DEFAULT_CACHE_EXPIRE_TIMEOUT;

        public BaseServiceConfiguration(BaseServiceId id, String version, boolean serviceOn) {

            this.id = id;
            this.version = version;
            this.serviceOn = serviceOn;
        }
    }

    /**
     * Observer of a service: every request answered with an error reports it here.
     */
    public interface ServiceObserver {

        void onError(long requestId, ErrorCode errorCode, String errorParameter);
    }

    /**
     * Default implementation with empty callbacks.
     */
    public class DefaultServiceObserver implements ServiceObserver {

        @Override
        public void onError(long requestId, ErrorCode errorCode, String errorParameter) {
        }
    }

    /**
     * A named attribute of a service object.
     */
    public class AttributeNameValue {

        public final String name;
        public final Object value;

        public AttributeNameValue(String name, Object value) {

            this.name = name;
            this.value = value;
        }
    }

    public class AttributeNameStringValue extends AttributeNameValue {

        public AttributeNameStringValue(String name, String value) {

            super(name, value);
        }
    }

    public class AttributeNameBitmapValue extends AttributeNameValue {

        public AttributeNameBitmapValue(String name, Bitmap value) {

            super(name, value);
        }
    }

    public class AttributeNameLongValue extends AttributeNameValue {

        public AttributeNameLongValue(String name, Long value) {

            super(name, value);
        }
    }

    public class AttributeNameVoidValue extends AttributeNameValue {

        public AttributeNameVoidValue(String name) {

            super(name, null);
        }
    }

    public void setServiceObserver(ServiceObserver serviceObserver);

    public void removeServiceObserver(ServiceObserver serviceObserver);
}
