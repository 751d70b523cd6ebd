/*
 * Collects free-text feedback and sends it through the ManagementService. OK reads the description
 * field, sends it and closes the screen, while cancel just closes. The description field is looked
 * up last in onCreate, which is enough because the OK listener reads it only on a later click.
 */
package org.evroren.device.android.twinsee;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

/**
 * Activity for sending a Feedback.
 * 
 */
public class FeedbackActivity extends TwinseeActivityImpl {
    private static final String LOG_TAG = "FeedbackActivity";
    private static final boolean DEBUG = false;

    /**
     * Assigned at the end of onCreate; the OK listener depends on it being set before any click.
     */
    private EditText mDescriptionEditText;

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.feedback_activity);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Button okButton = (Button) findViewById(R.id.feedback_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // No validation is done, so an empty description is sent as is.
                String description = mDescriptionEditText.getText().toString();

                getTwinseeContext().getManagementService().sendFeedback(description);

                // The screen closes right after sendFeedback returns, whatever the field held.
                FeedbackActivity.this.finish();
            }
        });
        tooltip(R.id.feedback_activity_ok_button_tooltip, R.string.feedback_activity_ok_button_tooltip);

        Button cancelButton = (Button) findViewById(R.id.feedback_activity_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                FeedbackActivity.this.finish();
            }
        });
        tooltip(R.id.feedback_activity_cancel_button_tooltip, R.string.feedback_activity_cancel_button_tooltip);

        mDescriptionEditText = (EditText) findViewById(R.id.feedback_activity_description);
    }
}
