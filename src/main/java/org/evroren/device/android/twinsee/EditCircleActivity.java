/*
 * Renames one circle. onStart loads the current name from the Intent into the field, and either
 * the OK button or the keyboard's Done action runs editCircle. editCircle validates the name and
 * calls the RosterService only when it differs from the original.
 */
package org.evroren.device.android.twinsee;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

/**
 * Activity for editing a Circle.
 * 
 */
public class EditCircleActivity extends TwinseeActivityImpl {
    private static final String LOG_TAG = "EditCircleActivity";
    private static final boolean DEBUG = false;

    /**
     * Intent extra key the caller sets to the circle's current name. It is used both to fill the
     * field and as the old name in the rename.
     */
    public static final String EDIT_CIRCLE_ACTIVITY_CIRCLE_NAME = "org.evroren.device.android.twinsee.CircleName";

    private EditText mCircleNameEditText;
    /**
     * Original name from the Intent. It is the old name passed to renameCircle and the baseline
     * for detecting a change.
     */
    private String mCircleName;

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.edit_circle_activity);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mCircleNameEditText = (EditText) findViewById(R.id.edit_circle_activity_circle_name);
        mCircleNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView aTextView, int aActionId, KeyEvent aKeyEvent) {
                // Done on the keyboard behaves like OK. Returning false leaves the event to the
                // widget's default handling.
                if (aActionId == EditorInfo.IME_ACTION_DONE) {
                    EditCircleActivity.this.editCircle();
                }

                return false;
            }
        });
        tooltip(R.id.edit_circle_activity_circle_name_tooltip, R.string.edit_circle_activity_circle_name_tooltip);

        Button okButton = (Button) findViewById(R.id.edit_circle_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                EditCircleActivity.this.editCircle();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.edit_circle_activity_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                EditCircleActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();

        // Re-read on every start, so returning to the screen discards any unsaved typing.
        mCircleName = intent.getStringExtra(EDIT_CIRCLE_ACTIVITY_CIRCLE_NAME);
        mCircleNameEditText.setText(mCircleName);
    }

    /**
     * An empty name shows an error and keeps the screen open. An unchanged name closes without
     * calling the service. A EvrorenException is reported and the screen still closes.
     */
    private void editCircle() {
        String circleName = mCircleNameEditText.getText().toString();
        if (circleName.isEmpty()) {
            error(
                    getString(R.string.edit_circle_activity_circle_name_required),
                    new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
        } else {
            if (!circleName.equals(mCircleName)) {
                try {
                    // Example: original "Work", field "Office" gives renameCircle("Work",
                    // "Office"). A field still reading "Work" skips the call.
                    getTwinseeContext().getRosterService().renameCircle(mCircleName, circleName);
                } catch (EvrorenException exception) {
                    onFailure(exception);
                }
            }

            finish();
        }
    }
}
