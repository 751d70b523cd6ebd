/*
 * Declares the management service API. Configuration validation is reported through
 * onValidateConfiguration with its requestId. Feedback, problem reports, assertions and event
 * logging are calls that return nothing.
 */
package org.evroren.device.android.evroren;

import java.util.Map;

public interface ManagementService extends BaseService {

    static final String VERSION = "1.4.3";

    interface ServiceObserver extends BaseService.ServiceObserver {

        void onValidateConfiguration(long requestId);

    }

    /**
     * The empty callback lets listeners extend this class without handling validation.
     */
    class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        @Override
        public void onValidateConfiguration(long requestId) {

        }
    }

    static class ManagementServiceConfiguration extends BaseService.BaseServiceConfiguration {

        public ManagementServiceConfiguration() {

            // Passes true as the third flag, where the directory and repository configurations
            // pass false.
            super(BaseService.BaseServiceId.MANAGEMENT_SERVICE_ID, VERSION, true);
        }
    }

    boolean hasValidConfiguration();

    void validateConfiguration(long requestId);

    void sendFeedback(String message);

    void sendProblemReport(String title, String message);

    void sendProblemReport(String title, Throwable throwable);

    void assertNotReached(String condition, String message);

    void logEvent(String category, String action, String name);

    void logEvent(String name, Map<String, String> parameters);
}
