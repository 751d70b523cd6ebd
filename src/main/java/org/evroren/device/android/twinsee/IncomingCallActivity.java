/*
 * Runs the ringing screen for one incoming peer connection, named by the connection id and peer id
 * in the launching intent. onCreate shows the caller's nickname and avatar and starts the ringtone
 * if the preference allows. It then registers an observer with the peer connection service and
 * checks whether the call has already ended. The screen is left by accept, which starts
 * VideoCallActivity; by decline, which terminates the connection; or by a termination for this id,
 * which shows a dialog whose button finishes the activity. onDestroy stops the ringtone and
 * removes the observer.
 */
package org.evroren.device.android.twinsee;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.UUID;

import org.evroren.device.android.evroren.PeerConnectionService.DefaultServiceObserver;
import org.evroren.device.android.evroren.PeerConnectionService.TerminateReason;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity.DefaultMessageCallback;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

/**
 * Shows an incoming call, busy already claimed by TwinseeContextImpl. Accept hands the call to
 * VideoCallActivity, which clears busy when it finishes. Decline, or the end of the call while
 * ringing, clears busy here.
 */
public class IncomingCallActivity extends TwinseeActivityImpl {
    private static final String LOG_TAG = "IncomingCallActivity";
    private static final boolean DEBUG = false;

    /**
     * The video-call keys of xml/settings_activity_fragment.
     */
    private static final String VIDEO_CALL_NOTIFICATION = "video_call_notification";
    private static final String VIDEO_CALL_NOTIFICATION_RINGTONE = "video_call_notification_ringtone";

    /**
     * Parsed from the intent in onCreate; observer callbacks are filtered on this id.
     */
    private UUID mPeerConnectionId;
    private String mPeerId;
    private PeerConnectionServiceObserver mPeerConnectionServiceObserver;
    /**
     * Stays null when the notification preference is off or no ringtone resolves, which is why
     * stopRinging checks it.
     */
    private Ringtone mRingtone;

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate: savedInstanceState=" + savedInstanceState);
        }
        super.onCreate(savedInstanceState);

        // Wake the screen and show over the keyguard, as VideoCallActivity does.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.incoming_call_activity);

        Intent intent = getIntent();
        // UUID.fromString throws when the extra is missing or malformed, so the launching intent
        // must carry a valid id.
        mPeerConnectionId = UUID.fromString(intent.getStringExtra(TwinseeApplication.INTENT_PEER_CONNECTION_ID));
        mPeerId = intent.getStringExtra(TwinseeApplication.INTENT_PEER_CONNECTION_PEER_ID);

        TextView callerTextView = (TextView) findViewById(R.id.incoming_call_activity_caller);
        callerTextView.setText(getTwinseeContext().getRosterService().getNickname(mPeerId));

        Bitmap avatar = getTwinseeContext().getRosterService().getAvatar(mPeerId);
        // Falls back to the application's anonymous avatar when the roster has none for this peer.
        if (avatar == null) {
            avatar = getTwinseeApplication().getAnonymousAvatar();
        }
        ImageView avatarImageView = (ImageView) findViewById(R.id.incoming_call_activity_avatar);
        avatarImageView.setImageBitmap(avatar);

        findViewById(R.id.incoming_call_activity_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accept();
            }
        });

        findViewById(R.id.incoming_call_activity_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decline();
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Ringing defaults to on when the preference was never set, and the ringtone defaults to
        // the system default ringtone URI.
        if (preferences.getBoolean(VIDEO_CALL_NOTIFICATION, true)) {
            mRingtone = RingtoneManager.getRingtone(this, Uri.parse(preferences.getString(VIDEO_CALL_NOTIFICATION_RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString())));
            if (mRingtone != null) {
                mRingtone.play();
            }
        }

        mPeerConnectionServiceObserver = new PeerConnectionServiceObserver();
        getTwinseeContext().getPeerConnectionService().setServiceObserver(mPeerConnectionServiceObserver);
        // The caller may have hung up before the observer was set.
        if (getTwinseeContext().getPeerConnectionService().isTerminated(mPeerConnectionId)) {
            // Reported as CANCEL, so the canceled text is shown rather than the generic terminate
            // text.
            onTerminatePeerConnection(TerminateReason.CANCEL);
        }
    }

    @Override
    protected void onDestroy() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDestroy");
        }

        stopRinging();

        // The service is reached only when hasEvroren is true; when it is false, the removal is
        // skipped.
        if (getTwinseeContext().hasEvroren()) {
            getTwinseeContext().getPeerConnectionService().removeServiceObserver(mPeerConnectionServiceObserver);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onBackPressed");
        }

        // Back behaves like the decline button, so leaving this way terminates the connection and
        // clears busy.
        decline();
    }

    //
    // Private methods
    //

    private void accept() {
        if (DEBUG) {
            Log.d(LOG_TAG, "accept: peerConnectionId=" + mPeerConnectionId);
        }

        // Busy stays claimed: VideoCallActivity clears it when the call ends.
        Intent intent = new Intent();
        // These extras tell VideoCallActivity that this is the answering side and which connection
        // and peer to use.
        intent.putExtra(TwinseeApplication.INTENT_PEER_CONNECTION_INCOMING_CALL, true);
        intent.putExtra(TwinseeApplication.INTENT_PEER_CONNECTION_ID, mPeerConnectionId.toString());
        intent.putExtra(TwinseeApplication.INTENT_PEER_CONNECTION_PEER_ID, mPeerId);
        intent.setClass(this, VideoCallActivity.class);
        startActivity(intent);

        // Finishing leads to onDestroy, which stops the ringtone and removes this screen's
        // observer.
        finish();
    }

    private void decline() {
        if (DEBUG) {
            Log.d(LOG_TAG, "decline: peerConnectionId=" + mPeerConnectionId);
        }

        // The service is told about the DECLINE before busy is cleared.
        getTwinseeContext().getPeerConnectionService().terminatePeerConnection(mPeerConnectionId, TerminateReason.DECLINE);
        getTwinseeContext().setBusy(false);

        finish();
    }

    private void onTerminatePeerConnection(TerminateReason terminateReason) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onTerminatePeerConnection: terminateReason=" + terminateReason);
        }

        stopRinging();
        getTwinseeContext().setBusy(false);

        // CANCEL picks the canceled text, and every other reason shows the generic terminate text.
        int messageId = terminateReason == TerminateReason.CANCEL ? R.string.incoming_call_activity_canceled : R.string.incoming_call_activity_terminate;
        // The activity finishes only when the dialog's OK button is pressed.
        message(getString(messageId), new DefaultMessageCallback(R.string.incoming_call_activity_ok) {

            @Override
            public void onClick(DialogInterface dialog) {
                finish();
            }
        });
    }

    private void stopRinging() {
        if (DEBUG) {
            Log.d(LOG_TAG, "stopRinging");
        }

        if (mRingtone != null) {
            mRingtone.stop();
        }
    }

    //
    // Inner classes
    //

    private class PeerConnectionServiceObserver extends DefaultServiceObserver {

        @Override
        public void onTerminatePeerConnection(UUID peerConnectionId, final TerminateReason terminateReason) {
            // Callbacks for other connection ids are ignored.
            if (!peerConnectionId.equals(mPeerConnectionId)) {
                return;
            }

            // The callback may not arrive on the UI thread, while the handler stops the ringtone
            // and shows a dialog, so the work is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    IncomingCallActivity.this.onTerminatePeerConnection(terminateReason);
                }
            });
        }
    }
}
