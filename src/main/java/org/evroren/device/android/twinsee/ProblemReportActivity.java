/*
 * Takes a free-text problem description and passes it to the management service's
 * sendProblemReport, then finishes; cancel finishes without sending anything. Each button is
 * paired with a tooltip resource.
 */
package org.evroren.device.android.twinsee;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

/**
 * Activity for sending a problem report, the twin of FeedbackActivity.
 */
public class ProblemReportActivity extends TwinseeActivityImpl {
    private static final String LOG_TAG = "ProblemReportActivity";
    private static final boolean DEBUG = false;

    private EditText mDescriptionEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.problem_report_activity);

        // Turns on the up affordance in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mDescriptionEditText = (EditText) findViewById(R.id.problem_report_activity_description);

        Button okButton = (Button) findViewById(R.id.problem_report_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report is titled with this screen's tag, as the SDK titles its own reports.
                String description = mDescriptionEditText.getText().toString();

                // The text is sent exactly as typed, including when it is empty; nothing checks it
                // first.
                getTwinseeContext().getManagementService().sendProblemReport(LOG_TAG, description);

                // Finishes as soon as sendProblemReport returns, without waiting for any result.
                ProblemReportActivity.this.finish();
            }
        });
        tooltip(R.id.problem_report_activity_ok_button_tooltip, R.string.problem_report_activity_ok_button_tooltip);

        Button cancelButton = (Button) findViewById(R.id.problem_report_activity_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves without calling the management service.
                ProblemReportActivity.this.finish();
            }
        });
        tooltip(R.id.problem_report_activity_cancel_button_tooltip, R.string.problem_report_activity_cancel_button_tooltip);
    }
}
