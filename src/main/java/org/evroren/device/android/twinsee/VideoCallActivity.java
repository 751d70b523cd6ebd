/*
 * Runs the screen for one video call, outgoing or incoming as the intent extras choose. onCreate
 * wires the views, both video renderers, audio routing and the buttons. Once the GL renderer
 * reports ready, onOperation runs a bit-flag state machine in mState that sets up the peer
 * connection through the peer connection service, and it runs again after accept, error and
 * context-reconnect events. Service and context callbacks are moved onto the UI thread, and peer
 * events are filtered by the current connection id. An outgoing call shows a ringing view until
 * the peer accepts or a 30-second timer ends it; each termination path in the class ends in
 * finish, which restores the saved audio settings.
 */
package org.evroren.device.android.twinsee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.util.StringUtils;
import org.evroren.device.android.evroren.BaseService.ErrorCode;
import org.evroren.device.android.evroren.PeerConnectionService.CameraConstraints;
import org.evroren.device.android.evroren.PeerConnectionService.DefaultServiceObserver;
import org.evroren.device.android.evroren.PeerConnectionService.Offer;
import org.evroren.device.android.evroren.PeerConnectionService.OfferToReceive;
import org.evroren.device.android.evroren.PeerConnectionService.TerminateReason;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity.DefaultErrorCallback;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity.DefaultMessageCallback;
import org.evroren.device.android.twinsee.context.TwinseeContext;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

public class VideoCallActivity extends TwinseeActivityImpl {
    private static final String LOG_TAG = "VideoCallActivity";
    private static final boolean DEBUG = false;

    /**
     * Placement of the local preview in VideoRendererGui coordinates, which are percentages of the
     * GL view: x 38 with width 24 centers it horizontally (38 + 24/2 = 50), and y 76 with height
     * 24 puts its lower edge at the bottom (76 + 24 = 100).
     */
    private static final int LOCAL_X = 38;
    private static final int LOCAL_Y = 76;
    private static final int LOCAL_WIDTH = 24;
    private static final int LOCAL_HEIGHT = 24;
    /**
     * The remote video covers the whole GL view, from 0 to 100 percent on both axes.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    /**
     * Seconds an outgoing call rings before OutgoingCallTimeoutTask ends it with TIMEOUT.
     */
    private static final int OUTGOING_CALL_DELAY = 30;

    /**
     * Milliseconds for each menu bar fade, in or out.
     */
    private static final int ANIMATION_TIME = 500;
    /**
     * Milliseconds the menu bars stay shown before mHideRunnable hides them again; each new show
     * restarts the count.
     */
    private static final int HIDE_DELAY = 4000;

    /**
     * Bit flags kept in mState, one bit each (1, 2, 4, 8), so they combine; for example an
     * accepted outgoing call holds 1 | 2 = 3. A CONNECTING bit marks a setup step as started and
     * its DONE bit marks it as finished.
     */
    private static final int OUTGOING_CALL_CONNECTING = 1;
    private static final int OUTGOING_CALL_CONNECTING_DONE = 2;
    private static final int INCOMING_CALL_CONNECTING = 4;
    private static final int INCOMING_CALL_CONNECTING_DONE = 8;

    //
    // Override EvrorenActivity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The same PeerId extra is read again below into mPeerId; here it only gives the display
        // name used in the calling text and in end-of-call messages.
        String peerId = intent.getStringExtra("org.evroren.device.android.evroren.PeerId");
        mCallerName = getTwinseeContext().getRosterService().getNickname(peerId);

        String peerConnectionId = intent.getStringExtra("org.evroren.device.android.evroren.PeerConnectionId");
        // Without this extra mPeerConnectionId stays null until onOperation creates an outgoing
        // connection; the incoming setup passes this id to the service.
        if (peerConnectionId != null) {
            mPeerConnectionId = UUID.fromString(peerConnectionId);
        }

        mIncomingCall = intent.getBooleanExtra("org.evroren.device.android.evroren.IncomingCall", false);
        mOutgoingCall = intent.getBooleanExtra("org.evroren.device.android.evroren.OutgoingCall", false);
        // Both extras default to false when absent. XOR is true only when they differ, so both
        // false or both true fail the assertion.
        getTwinseeContext().assertTrue(LOG_TAG, mIncomingCall ^ mOutgoingCall);

        // An outgoing call keeps the action bar with an Up arrow and a custom title while ringing;
        // onAcceptPeerConnection hides it later. An incoming call starts with no action bar at
        // all.
        if (mOutgoingCall) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // Modify the action bar to create a custom title.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.activity_title);
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.activity_title);
            title.setText(getString(R.string.video_call_activity_outgoing_call_title));
            title.setVisibility(View.VISIBLE);
        } else {
            ActionBar actionBar = getActionBar();
            actionBar.hide();
        }

        // Add the following flags to make sure the screen keeps on for video call.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Turn-screen-on, dismiss-keyguard and show-when-locked let the call appear over a locked
        // or sleeping device, on top of keeping the screen on.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        getWindow().setAttributes(layoutParams);

        setContentView(R.layout.video_call_activity);
        mOutgoingCallView = findViewById(R.id.video_call_activity_outgoing_call_view);
        // The ringing view is shown only for outgoing calls; the tap, Back and Up handlers check
        // its visibility to tell the ringing phase from a connected call.
        if (mOutgoingCall) {
            mOutgoingCallView.setVisibility(View.VISIBLE);

        }

        mAvatarImageView = (ImageView) findViewById(R.id.outgoing_call_activity_avatar);
        mPeerId = intent.getStringExtra("org.evroren.device.android.evroren.PeerId");
        // When the peer id has a resource part that is present but empty, the roster's full JID
        // replaces it, so the avatar lookup and the outgoing connection use that address. A null
        // or non-empty resource leaves the id as given.
        if (StringUtils.parseResource(mPeerId) != null && StringUtils.parseResource(mPeerId).isEmpty()) {
            mPeerId = getTwinseeContext().getRosterService().getPeerFullJid(mPeerId);
        }

        Bitmap bitmap = getTwinseeContext().getRosterService().getAvatar(mPeerId);
        if (bitmap != null) {
            mAvatarImageView.setImageBitmap(bitmap);
        }

        mTextView = (TextView) findViewById(R.id.outgoing_call_activity_calling);
        // The caller name is inserted into an HTML-formatted string resource, so markup in that
        // resource is rendered in the text view.
        mTextView.setText(Html.fromHtml(String.format(getString(R.string.video_call_activity_calling), mCallerName)));

        mOpenGLView = (GLSurfaceView) findViewById(R.id.video_call_activity_opengl_view);
        // Finally set our OpenGL view as a VideoRendererGui
        VideoRendererGui.setView(mOpenGLView, new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        onVideoRendererGuiReady();
                        onOperation();
                    }
                });
            }
        });
        // Taps on the video toggle the menu bars only after the ringing view is gone; during
        // ringing they do nothing.
        mOpenGLView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOutgoingCallView.getVisibility() != View.VISIBLE) {
                    toggleMenusAndDecorations();
                }
            }
        });

        // The remote renderer fills the view, cropping to keep aspect ratio, and is not mirrored;
        // the local preview fits inside its box without cropping and is mirrored. Both exist
        // before any track arrives, and onAddLocalVideoTrack and onAddRemoteVideoTrack attach
        // tracks to them.
        mRemoteRenderer = VideoRendererGui.create(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT,
                RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        mLocalRenderer = VideoRendererGui.create(LOCAL_X, LOCAL_Y, LOCAL_WIDTH, LOCAL_HEIGHT,
                RendererCommon.ScalingType.SCALE_ASPECT_FIT, true);

        mLeftMenuBar = findViewById(R.id.video_call_activity_left_menu_bar);
        // The listener stays on the bar's property animator for all later animations. After a
        // fade-out the bar is made INVISIBLE so it no longer takes touches at alpha 0; after a
        // fade-in mVisibleMenus is true and nothing changes.
        mLeftMenuBar.animate().setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                if (!mVisibleMenus) {
                    mLeftMenuBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        mRightMenuBar = findViewById(R.id.video_call_activity_right_menu_bar);
        mRightMenuBar.animate().setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                if (!mVisibleMenus) {
                    mRightMenuBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        //
        // Define the audio output
        //

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Mode, speaker and microphone state are saved before being changed, so finish can put
        // them back.
        mSavedAudioMode = mAudioManager.getMode();
        mSavedIsSpeakerPhoneOn = mAudioManager.isSpeakerphoneOn();
        mSavedIsMicrophoneMute = mAudioManager.isMicrophoneMute();
        // Transient focus for the voice-call stream is requested with no listener, so focus-loss
        // events are not handled here; finish abandons it with the same null listener.
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        mAudioManager.setMicrophoneMute(false);
        // The call starts with the microphone open and the loudspeaker on, matching the initial
        // mIsAudioMute false and mIsSpeakerOn true.
        mAudioManager.setSpeakerphoneOn(true);

        // System bar changes feed onSystemUiVisibilityChange, which keeps mVisibleDecorations and
        // the menu bars in step with the real bar state.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener());

        // Cancel button for the outgoing call.
        Button cancelButton = (Button) findViewById(R.id.video_call_activity_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stopping the timer first keeps a pending timeout from firing after the cancel;
                // the executor cannot be reused after shutdownNow. The call then closes without a
                // message.
                mOutgoingCallTimer.shutdownNow();
                terminateCall(TerminateReason.CANCEL, false);
            }
        });

        // Hang up button.
        Button hangUpButton = (Button) findViewById(R.id.video_call_activity_button_hang_up);
        hangUpButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hanging up reports SUCCESS to the service and closes at once, with no
                // end-of-call message.
                terminateCall(TerminateReason.SUCCESS, false);
            }
        });

        // Audio mute button.
        final Button audioMuteOffButton = (Button) findViewById(R.id.video_call_activity_button_audio_mute_off);
        final Button audioMuteOnButton = (Button) findViewById(R.id.video_call_activity_button_audio_mute_on);
        // Each toggle is a pair of buttons with one of them visible at a time; a click flips the
        // field, swaps which button is visible and pushes the new state to the service for this
        // connection.
        audioMuteOffButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mIsAudioMute = true;
                audioMuteOffButton.setVisibility(View.GONE);
                audioMuteOnButton.setVisibility(View.VISIBLE);
                getTwinseeContext().getPeerConnectionService().setAudioMute(mPeerConnectionId, mIsAudioMute);
            }
        });

        audioMuteOnButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mIsAudioMute = false;
                audioMuteOnButton.setVisibility(View.GONE);
                audioMuteOffButton.setVisibility(View.VISIBLE);
                getTwinseeContext().getPeerConnectionService().setAudioMute(mPeerConnectionId, mIsAudioMute);
            }
        });

        // Speaker phone button.
        final Button speakerOffButton = (Button) findViewById(R.id.video_call_activity_button_speaker_off);
        final Button speakerOnButton = (Button) findViewById(R.id.video_call_activity_button_speaker_on);
        // Speaker routing is changed directly on the audio manager, not through the peer
        // connection service; finish restores the saved setting.
        speakerOffButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mIsSpeakerOn = true;
                speakerOffButton.setVisibility(View.GONE);
                speakerOnButton.setVisibility(View.VISIBLE);
                mAudioManager.setSpeakerphoneOn(mIsSpeakerOn);
            }
        });

        speakerOnButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mIsSpeakerOn = false;
                speakerOnButton.setVisibility(View.GONE);
                speakerOffButton.setVisibility(View.VISIBLE);
                mAudioManager.setSpeakerphoneOn(mIsSpeakerOn);
            }
        });

        // Video mute button.
        final Button videoMuteOffButton = (Button) findViewById(R.id.video_call_activity_button_video_mute_off);
        final Button videoMuteOnButton = (Button) findViewById(R.id.video_call_activity_button_video_mute_on);
        // Camera mute also gates the switch-camera button and the zoom bar, which ignore input
        // while it is on.
        videoMuteOffButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mIsVideoMute = true;
                videoMuteOffButton.setVisibility(View.GONE);
                videoMuteOnButton.setVisibility(View.VISIBLE);
                getTwinseeContext().getPeerConnectionService().setCameraMute(mPeerConnectionId, mIsVideoMute);
            }
        });

        videoMuteOnButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mIsVideoMute = false;
                videoMuteOnButton.setVisibility(View.GONE);
                videoMuteOffButton.setVisibility(View.VISIBLE);
                getTwinseeContext().getPeerConnectionService().setCameraMute(mPeerConnectionId, mIsVideoMute);
            }
        });

        // Full screen view button.
        final Button fullScreenOffButton = (Button) findViewById(R.id.video_call_activity_button_full_screen_off);
        final Button fullScreenOnButton = (Button) findViewById(R.id.video_call_activity_button_full_screen_on);
        // The two full-screen buttons switch the remote renderer between fill scaling, which crops
        // to cover the whole view, and fit scaling, which shows the whole frame with bars; its
        // position and size stay the full view either way.
        fullScreenOffButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                fullScreenOffButton.setVisibility(View.GONE);
                fullScreenOnButton.setVisibility(View.VISIBLE);
                VideoRendererGui.update(mRemoteRenderer, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT,
                        RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
            }
        });

        fullScreenOnButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                fullScreenOnButton.setVisibility(View.GONE);
                fullScreenOffButton.setVisibility(View.VISIBLE);
                getTwinseeContext().getPeerConnectionService().setCameraMute(mPeerConnectionId, mIsVideoMute);
                VideoRendererGui.update(mRemoteRenderer, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT,
                        RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
            }
        });

        // Camera switch button
        final ImageButton switchCameraButton = (ImageButton) findViewById(R.id.video_call_activity_button_switch_camera);
        switchCameraButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // While video is muted the camera is not switched. After a switch the zoom bar's
                // visibility is recomputed, since the new camera may or may not support zoom.
                if (!mIsVideoMute) {
                    getTwinseeContext().getPeerConnectionService().switchCamera(mPeerConnectionId);
                    if (getTwinseeContext().getPeerConnectionService().isZoomSupported(mPeerConnectionId)) {
                        mZoomSeekBar.setVisibility(View.VISIBLE);
                    } else {
                        mZoomSeekBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Zoom SeekBar.
        mZoomSeekBar = (SeekBar) findViewById(R.id.video_call_activity_camera_zoom);
        mZoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (!mIsVideoMute) {
                    // The raw progress value is passed on as the zoom level, for user drags and
                    // programmatic changes alike, since fromUser is not checked.
                    getTwinseeContext().getPeerConnectionService().setZoom(mPeerConnectionId, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Only the context observer is registered here; the peer connection observer is registered
        // in onOperation or onEvrorenReady, before the service is asked to create a connection.
        mTwinseeContextObserver = new TwinseeContextObserver();
        mPeerConnectionServiceObserver = new PeerConnectionServiceObserver();
        getTwinseeContext().setObserver(mTwinseeContextObserver);
    }

    @Override
    protected void onPause() {

        // The GL view is paused before the activity and resumed after it, so rendering stops while
        // the activity is in the background.
        mOpenGLView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        mOpenGLView.onResume();
    }

    @Override
    protected void onDestroy() {

        // The peer connection observer is removed only when the evroren service exists, because
        // the service is fetched from it.
        if (getTwinseeContext().hasEvroren()) {
            getTwinseeContext().getPeerConnectionService().removeServiceObserver(mPeerConnectionServiceObserver);
        }
        getTwinseeContext().removeObserver(mTwinseeContextObserver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // During the ringing phase the Up action cancels the call, as Back does. Once connected,
        // it asks for confirmation before hanging up.
        if (mOutgoingCallView.getVisibility() == View.VISIBLE) {
            mOutgoingCallTimer.shutdownNow();
            terminateCall(TerminateReason.CANCEL, false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.video_call_activity_hangup_confirmation);
            // The dialog cannot be dismissed by Back or an outside tap, so the user must choose;
            // the negative button leaves the call running.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.video_call_activity_hangup_confirmation_yes,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            terminateCall(TerminateReason.SUCCESS, false);
                        }
                    });
            builder.setNegativeButton(R.string.video_call_activity_hangup_confirmation_no,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Every menu item is treated as handled, not only Up, so none reaches default handling.
        return true;
    }

    @Override
    public void onBackPressed() {

        // Back mirrors the Up handler: during ringing it cancels at once, otherwise it asks for
        // confirmation. super.onBackPressed is never called, so Back alone never closes the
        // screen.
        if (mOutgoingCallView.getVisibility() == View.VISIBLE) {

            mOutgoingCallTimer.shutdownNow();
            terminateCall(TerminateReason.CANCEL, false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.video_call_activity_hangup_confirmation);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.video_call_activity_hangup_confirmation_yes,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            terminateCall(TerminateReason.SUCCESS, false);
                        }
                    });
            builder.setNegativeButton(R.string.video_call_activity_hangup_confirmation_no,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void finish() {

        // Clears the context's busy flag before the audio state is restored.
        getTwinseeContext().setBusy(false);

        //
        // Restore the audio configuration
        //

        if (mAudioManager.isSpeakerphoneOn() != mSavedIsSpeakerPhoneOn) {
            mAudioManager.setSpeakerphoneOn(mSavedIsSpeakerPhoneOn);
        }
        if (mAudioManager.isMicrophoneMute() != mSavedIsMicrophoneMute) {
            mAudioManager.setMicrophoneMute(mSavedIsMicrophoneMute);
        }
        mAudioManager.setMode(mSavedAudioMode);
        mAudioManager.abandonAudioFocus(null);

        super.finish();
    }

    //
    // Private methods
    //

    /**
     * Make sure we execute the different graphical components initialization:
     * - make the call to accept/deny the incoming call
     * - make the call for the outgoing call
     * - hide the outgoing call view after receiving the accept peer connection
     */
    private void onOperation() {
        boolean complete = true;

        // Nothing runs until the renderer is ready, because setVideoHwAccelerationOptions needs
        // VideoRendererGui's EGL context; calls that come earlier from context events have no
        // effect.
        if (mOutgoingCall && mVideoRendererGuiReady) {
            // The CONNECTING bit is set before any service call, so repeated onOperation calls
            // never start the outgoing setup twice. Its DONE bit is set only by
            // onAcceptPeerConnection.
            if ((mState & OUTGOING_CALL_CONNECTING) == 0) {
                mState |= OUTGOING_CALL_CONNECTING;
                complete = false;

                Offer offer = new Offer(true, true, false, false);
                OfferToReceive offerToReceive = new OfferToReceive(true, true, false, false);

                // The observer is registered before the call is placed: accept and terminate
                // events are not replayed to a late observer.
                getTwinseeContext().getPeerConnectionService().setServiceObserver(mPeerConnectionServiceObserver);
                // The returned id is stored in the volatile field that every observer callback
                // compares against.
                mPeerConnectionId = getTwinseeContext().getPeerConnectionService().createOutgoingPeerConnection(mPeerId, offer, offerToReceive);
                // As for an incoming call, a failed setup ends the call with GENERAL_ERROR before
                // any timeout is armed.
                if (mPeerConnectionId == null) {
                    terminateCall(TerminateReason.GENERAL_ERROR, true);
                    return;
                }

                // The order is create, hand over the renderer's EGL context, then init the local
                // side with any available camera; a false init ends the call with GENERAL_ERROR
                // and a message.
                getTwinseeContext().getPeerConnectionService().setVideoHwAccelerationOptions(mPeerConnectionId, VideoRendererGui.getEGLContext());

                if (!getTwinseeContext().getPeerConnectionService().initLocalPeerConnection(mPeerConnectionId, CameraConstraints.ANY_CAMERA)) {
                    terminateCall(TerminateReason.GENERAL_ERROR, true);
                    return;
                }

                // The timer is already shut down if a cancel, error or terminate event came first,
                // and an executor rejects new tasks after shutdown, hence the check. From here the
                // call rings for 30 seconds and ends with TIMEOUT unless accepted first.
                if (!mOutgoingCallTimer.isShutdown()) {
                    mOutgoingCallTimer.schedule(new OutgoingCallTimeoutTask(), OUTGOING_CALL_DELAY, TimeUnit.SECONDS);
                }
            }
            if ((mState & OUTGOING_CALL_CONNECTING_DONE) == 0) {
                complete = false;
            }
        }

        if (mIncomingCall && mVideoRendererGuiReady) {
            // Unlike the outgoing path, the incoming setup finishes within this one call and sets
            // its DONE bit at the end, since no accept event from the peer is awaited.
            if ((mState & INCOMING_CALL_CONNECTING) == 0) {
                mState |= INCOMING_CALL_CONNECTING;
                complete = false;

                getTwinseeContext().getPeerConnectionService().setServiceObserver(mPeerConnectionServiceObserver);
                // Make sure the Offer is accepted and initialize the video renderer gui.
                Offer offer = getTwinseeContext().getPeerConnectionService().getPeerOffer(mPeerConnectionId);
                // When the service holds no offer from the peer, the same default offer an
                // outgoing call sends is used instead.
                if (offer == null) {
                    offer = new Offer(true, true, false, false);
                }
                OfferToReceive offerToReceive = new OfferToReceive(true, true, false, false);
                // A false return ends the call with GENERAL_ERROR and a message; the return after
                // terminateCall skips the rest of the setup.
                if (!getTwinseeContext().getPeerConnectionService().createIncomingPeerConnection(mPeerConnectionId, offer, offerToReceive)) {
                    terminateCall(TerminateReason.GENERAL_ERROR, true);
                    return;
                }

                getTwinseeContext().getPeerConnectionService().setVideoHwAccelerationOptions(mPeerConnectionId, VideoRendererGui.getEGLContext());

                if (!getTwinseeContext().getPeerConnectionService().initLocalPeerConnection(mPeerConnectionId, CameraConstraints.ANY_CAMERA)) {
                    terminateCall(TerminateReason.GENERAL_ERROR, true);
                    return;
                }

                // The zoom bar is shown only when the current camera supports zoom; INVISIBLE
                // rather than GONE keeps its layout space.
                if (getTwinseeContext().getPeerConnectionService().isZoomSupported(mPeerConnectionId)) {
                    mZoomSeekBar.setVisibility(View.VISIBLE);
                } else {
                    mZoomSeekBar.setVisibility(View.INVISIBLE);
                }

                // A connected incoming call shows the menus at once; they auto-hide after
                // HIDE_DELAY.
                showMenusAndDecorations();

                mState |= INCOMING_CALL_CONNECTING_DONE;
            }
            if ((mState & INCOMING_CALL_CONNECTING_DONE) == 0) {
                complete = false;
            }
        }
    }

    /**
     * Runs on the UI thread when the service becomes available. The observer is registered again,
     * then a connection the service already reports as terminated is handled like a remote cancel:
     * the cancel message is shown and OK finishes the activity.
     */
    private void onEvrorenReady() {
        getTwinseeContext().getPeerConnectionService().setServiceObserver(mPeerConnectionServiceObserver);
        if (mPeerConnectionId != null && getTwinseeContext().getPeerConnectionService().isTerminated(mPeerConnectionId)) {
            onTerminatePeerConnection(TerminateReason.CANCEL);
        } else if (getTwinseeContext().getPeerConnectionService().isZoomSupported(mPeerConnectionId)) {
            mZoomSeekBar.setVisibility(View.VISIBLE);
        }
    }

    private void onEvrorenContextReady() {
        // After a context reconnect, a step that was started but never reached DONE has its
        // CONNECTING bit cleared. The following onOperation call then starts that step again,
        // while completed steps stay untouched. An outgoing call that was created is not placed
        // again.
        if ((mState & OUTGOING_CALL_CONNECTING) != 0 && (mState & OUTGOING_CALL_CONNECTING_DONE) == 0 && mPeerConnectionId == null) {
            mState &= ~OUTGOING_CALL_CONNECTING;
        }

        if ((mState & INCOMING_CALL_CONNECTING) != 0 && (mState & INCOMING_CALL_CONNECTING_DONE) == 0) {
            mState &= ~INCOMING_CALL_CONNECTING;
        }
    }

    /**
     * Handles a failed request on the UI thread. SERVICE_UNAVAILABLE is ignored entirely and
     * leaves the outgoing timer running; any other code stops the timer for good. ITEM_NOT_FOUND
     * stops there with no dialog, while the rest send a problem report and show an error dialog
     * whose OK button finishes the activity.
     */
    private void onError(int operationId, ErrorCode errorCode, String errorParameter) {
        if (errorCode == ErrorCode.SERVICE_UNAVAILABLE) {
            return;
        }

        mOutgoingCallTimer.shutdownNow();

        switch (errorCode) {
            case ITEM_NOT_FOUND:
                break;

            default: {
                String tag = getClass().getSimpleName();
                // The report text combines the class name, operation id, error code and the
                // contact and group ids.
                String message = tag + "\nonError operationId=" + operationId + "onError errorCode=" + errorCode + "\ncontactId=" + mContactId + "\ngroupId=" + mGroupId + "\n";
                getTwinseeContext().sendProblemReport(LOG_TAG, message);

                onError(errorCode, null, new DefaultErrorCallback(R.string.twinsee_application_ok_button_label) {
                    @Override
                    public void onClick(DialogInterface dialog) {

                        finish();
                    }
                });
                break;
            }
        }
    }

    /**
     * The peer has accepted the peer connection.
     *
     * @param peerConnectionId
     */
    private void onAcceptPeerConnection(final UUID peerConnectionId) {
        // The DONE bit turns a repeated accept event into a no-op. Hiding the ringing view below
        // also switches the tap, Back and Up handlers from ringing behavior to connected behavior.
        if ((mState & OUTGOING_CALL_CONNECTING_DONE) == 0) {
            mState |= OUTGOING_CALL_CONNECTING_DONE;

            // The accepted call no longer needs the 30-second timeout.
            mOutgoingCallTimer.shutdownNow();

            ActionBar actionBar = getActionBar();
            actionBar.hide();

            // Hide the outgoing call view.
            mOutgoingCallView.setVisibility(View.GONE);

            if (getTwinseeContext().getPeerConnectionService().isZoomSupported(mPeerConnectionId)) {
                mZoomSeekBar.setVisibility(View.VISIBLE);
            } else {
                mZoomSeekBar.setVisibility(View.INVISIBLE);
            }

            showMenusAndDecorations();
        }
    }

    /**
     * Runs when the service reports that the connection ended, or when onEvrorenReady finds it
     * ended. The service is not asked to terminate again; the reason's message is shown and OK
     * finishes the activity.
     */
    private void onTerminatePeerConnection(TerminateReason terminateReason) {
        mOutgoingCallTimer.shutdownNow();

        message(terminateReason(terminateReason), new DefaultMessageCallback(R.string.twinsee_application_ok_button_label) {

            @Override
            public void onClick(DialogInterface dialog) {
                finish();
            }
        });
    }

    private void onVideoRendererGuiReady() {
        mVideoRendererGuiReady = true;
    }

    private void onAddLocalVideoTrack(MediaStream mediaStream, VideoTrack videoTrack) {
        // Each track gets a new VideoRenderer bound to the callbacks created in onCreate; the
        // stream argument is not used.
        videoTrack.addRenderer(new VideoRenderer(mLocalRenderer));
    }

    private void onAddRemoteVideoTrack(MediaStream mediaStream, VideoTrack videoTrack) {
        videoTrack.addRenderer(new VideoRenderer(mRemoteRenderer));
    }

    /**
     * Hides the menus, tells the service to end the connection with the given reason, then either
     * finishes at once or first shows the reason's message. User actions pass false; timeouts and
     * setup failures pass true, so the user sees why the call ended.
     */
    private void terminateCall(TerminateReason terminateReason, boolean finish) {
        setVisibleMenus(false);

        getTwinseeContext().getPeerConnectionService().terminatePeerConnection(mPeerConnectionId, terminateReason);
        if (finish) {
            message(terminateReason(terminateReason), new DefaultMessageCallback(R.string.twinsee_application_ok_button_label) {

                @Override
                public void onClick(DialogInterface dialog) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Maps a terminate reason to the text shown to the user. Without a caller name every reason
     * gives the generic text; with one, the seven listed reasons insert the name into their own
     * string, and any other reason, such as GENERAL_ERROR, also falls back to the generic text.
     */
    private String terminateReason(TerminateReason reason) {
        String message;
        if (mCallerName == null) {
            message = getString(R.string.video_call_activity_terminate);
        } else {
            switch (reason) {
                case BUSY:
                    message = String.format(getString(R.string.video_call_activity_terminate_busy), mCallerName);
                    break;

                case CANCEL:
                    message = String.format(getString(R.string.video_call_activity_terminate_cancel), mCallerName);
                    break;

                case CONNECTIVITY_ERROR:
                    message = String.format(getString(R.string.video_call_activity_terminate_connectivity_error), mCallerName);
                    break;

                case DECLINE:
                    message = String.format(getString(R.string.video_call_activity_terminate_decline), mCallerName);
                    break;

                case GONE:
                    message = String.format(getString(R.string.video_call_activity_terminate_gone), mCallerName);
                    break;

                case SUCCESS:
                    message = String.format(getString(R.string.video_call_activity_terminate_success), mCallerName);
                    break;

                case TIMEOUT:
                    message = String.format(getString(R.string.video_call_activity_terminate_timeout), mCallerName);
                    break;

                default:
                    message = getString(R.string.video_call_activity_terminate);
                    break;
            }
        }

        return message;
    }

    @SuppressLint("InlinedApi")
    private void hideMenusAndDecorations() {
        // Hiding takes two stages. If the system bars are shown, only the system UI flags are set
        // here; the visibility listener then sees HIDE_NAVIGATION set, records the bars as hidden
        // and fades the menus out. If the bars are already hidden, the menus fade out directly.
        if (!mVisibleDecorations) {
            setVisibleMenus(false);
        } else {
            // The layout flags keep the content laid out under the system bars, so the video does
            // not resize when the bars come and go.
            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    |
                                    // Set the content to appear under the system bars.
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @SuppressLint("InlinedApi")
    private void showMenusAndDecorations() {
        // Showing mirrors hiding: if the bars are hidden, the flags are reduced to the two layout
        // flags, which brings the bars back while the content keeps its full-screen layout, and
        // the listener then fades the menus in; if the bars are shown, the menus fade in directly.
        if (mVisibleDecorations) {
            setVisibleMenus(true);
        } else {
            mVisibleDecorations = true;
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void toggleMenusAndDecorations() {
        // A pending auto-hide is cancelled first so it cannot undo the user's toggle.
        mHideHandler.removeCallbacks(mHideRunnable);

        if (mVisibleDecorations) {
            hideMenusAndDecorations();
        } else {
            showMenusAndDecorations();
        }
    }

    private void onSystemUiVisibilityChange(int visibility) {
        // The bars count as visible whenever HIDE_NAVIGATION is clear. With that flag set and no
        // immersive flag, Android clears it on the next touch, so a touch anywhere brings the bars
        // back and this listener then shows the menus.
        mVisibleDecorations = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;

        setVisibleMenus(mVisibleDecorations);
    }

    private void setVisibleMenus(boolean visible) {
        // Does nothing when the state already matches, so repeated calls from the listener and
        // from show or hide do not restart the fade or the hide timer.
        if (mVisibleMenus != visible) {
            mVisibleMenus = visible;

            // When the decorations are hidden, re-compute the vertical position of the
            // left and right bars from the display height.
            if (!mVisibleDecorations) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Example: on a display 1920 pixels high, a bar whose bottom is at 1800 moves down
                // 120 pixels, lining its bottom up with the screen edge once the navigation bar is
                // gone.
                mLeftMenuBar.setTranslationY(metrics.heightPixels - mLeftMenuBar.getBottom());
                mRightMenuBar.setTranslationY(metrics.heightPixels - mRightMenuBar.getBottom());
            }

            if (mVisibleMenus) {

                // Fade in the left and right bars.
                mLeftMenuBar.setAlpha(0.0f);
                mLeftMenuBar.setVisibility(View.VISIBLE);
                mLeftMenuBar.animate().alpha(1.0f).setDuration(ANIMATION_TIME);
                mRightMenuBar.setAlpha(0.0f);
                mRightMenuBar.setVisibility(View.VISIBLE);
                mRightMenuBar.animate().alpha(1.0f).setDuration(ANIMATION_TIME);

                // Each show restarts the 4000 ms countdown to hideMenusAndDecorations.
                delayedHide(HIDE_DELAY);
            } else {

                // Fading out does not change visibility here; the animator listeners from onCreate
                // set INVISIBLE when the fade ends, if the menus are still meant to be hidden.
                mLeftMenuBar.setAlpha(1.0f);
                mLeftMenuBar.animate().alpha(0.0f).setDuration(ANIMATION_TIME);
                mRightMenuBar.setAlpha(1.0f);
                mRightMenuBar.animate().alpha(0.0f).setDuration(ANIMATION_TIME);
            }
        }
    }

    private void delayedHide(int delayMillis) {
        // Removing before posting keeps at most one hide pending on the handler.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Moves context events onto the UI thread with runOnUiThread and runs onOperation again after
     * errors and context reconnects.
     */
    private class TwinseeContextObserver extends TwinseeContext.DefaultObserver {

        @Override
        public void onError(final long requestId, final ErrorCode errorCode, final String errorParameter) {
            final Integer operationId;
            // Only errors for request ids recorded in mRequestIds are handled. The id is removed
            // under the map's lock, so each error is handled at most once and unknown ids are
            // dropped.
            synchronized (mRequestIds) {
                operationId = mRequestIds.remove(requestId);
                if (operationId == null) {
                    return;
                }
            }

            // Process the error on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    VideoCallActivity.this.onError(operationId, errorCode, errorParameter);
                    VideoCallActivity.this.onOperation();
                }
            });
        }

        @Override
        public void onEvrorenReady() {
            runOnUiThread(new Runnable() {
                public void run() {

                    VideoCallActivity.this.onEvrorenReady();
                }
            });
        }

        @Override
        public void onEvrorenContextReady() {
            // Clearing half-finished steps before onOperation lets the setup start again after the
            // context reconnects.
            runOnUiThread(new Runnable() {
                public void run() {

                    VideoCallActivity.this.onEvrorenContextReady();
                    VideoCallActivity.this.onOperation();
                }
            });
        }
    }

    /**
     * Each callback first drops events whose connection id differs from the current one; while
     * mPeerConnectionId is still null, equals returns false, so every event is dropped.
     */
    private class PeerConnectionServiceObserver extends DefaultServiceObserver {

        @Override
        public void onAcceptPeerConnection(final UUID peerConnectionId) {
            if (!peerConnectionId.equals(mPeerConnectionId)) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    VideoCallActivity.this.onAcceptPeerConnection(peerConnectionId);
                    // After the accept is applied onOperation runs again, but both outgoing bits
                    // are then set, so it starts nothing new.
                    VideoCallActivity.this.onOperation();
                }
            });
        }

        @Override
        public void onTerminatePeerConnection(UUID peerConnectionId, final TerminateReason terminateReason) {
            if (!peerConnectionId.equals(mPeerConnectionId)) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    VideoCallActivity.this.onTerminatePeerConnection(terminateReason);
                }
            });
        }

        @Override
        public void onAddLocalVideoTrack(UUID peerConnectionId, final MediaStream mediaStream, final VideoTrack videoTrack) {
            if (!peerConnectionId.equals(mPeerConnectionId)) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    VideoCallActivity.this.onAddLocalVideoTrack(mediaStream, videoTrack);
                }
            });
        }

        @Override
        public void onAddRemoteVideoTrack(UUID peerConnectionId, final MediaStream mediaStream, final VideoTrack videoTrack) {
            if (!peerConnectionId.equals(mPeerConnectionId)) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    VideoCallActivity.this.onAddRemoteVideoTrack(mediaStream, videoTrack);
                }
            });
        }
    }

    /**
     * Runs on the timer thread after OUTGOING_CALL_DELAY seconds and hands off to the UI thread,
     * where the call ends with TIMEOUT and a message. shutdownNow drops the scheduled task, so
     * after a cancel, accept, error or terminate event it does not run.
     */
    private class OutgoingCallTimeoutTask implements Runnable {

        @Override
        public void run() {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    terminateCall(TerminateReason.TIMEOUT, true);
                }
            });
        }
    }

    private class OnSystemUiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            VideoCallActivity.this.onSystemUiVisibilityChange(visibility);
        }
    }

    //
    // Private fields
    //

    private String mCallerName;
    /**
     * Included in the problem reports sent by onError.
     */
    private UUID mContactId;
    private UUID mGroupId;

    /**
     * Peer address used for the avatar and to create the outgoing connection; onCreate may replace
     * it with the roster's full JID.
     */
    private String mPeerId;
    /**
     * Id of the current connection, null until set from the intent or by onOperation. Observer
     * callbacks compare incoming ids against it, and it is volatile so those reads see the latest
     * write.
     */
    private volatile UUID mPeerConnectionId;
    private GLSurfaceView mOpenGLView;
    private View mOutgoingCallView;
    private ImageView mAvatarImageView;
    private TextView mTextView;
    private VideoRenderer.Callbacks mLocalRenderer;
    private VideoRenderer.Callbacks mRemoteRenderer;
    /**
     * Set once by the renderer ready callback; gates all call setup in onOperation.
     */
    private boolean mVideoRendererGuiReady = false;
    private boolean mIncomingCall;
    private boolean mOutgoingCall;
    private AudioManager mAudioManager;
    /**
     * Saved audio settings, filled in onCreate and written back in finish.
     */
    private int mSavedAudioMode = AudioManager.MODE_INVALID;
    private boolean mSavedIsSpeakerPhoneOn = false;
    private boolean mSavedIsMicrophoneMute = false;
    /**
     * UI-side copies of the toggle states; mIsSpeakerOn starts true to match the speakerphone
     * being turned on in onCreate.
     */
    private boolean mIsAudioMute = false;
    private boolean mIsSpeakerOn = true;
    private boolean mIsVideoMute = false;
    /**
     * Holds the outgoing ring timeout. One executor serves the whole activity, and after any
     * shutdownNow it stays shut down, which is why onOperation checks isShutdown before
     * scheduling.
     */
    private ScheduledExecutorService mOutgoingCallTimer = Executors.newSingleThreadScheduledExecutor();
    private PeerConnectionServiceObserver mPeerConnectionServiceObserver;
    private TwinseeContextObserver mTwinseeContextObserver;

    private View mLeftMenuBar;
    private View mRightMenuBar;
    private SeekBar mZoomSeekBar;

    /**
     * mVisibleDecorations tracks whether the system bars are shown, and mVisibleMenus whether the
     * menu bars are shown or fading in; setVisibleMenus compares against mVisibleMenus to skip
     * repeated calls.
     */
    boolean mVisibleDecorations = true;
    boolean mVisibleMenus = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so mHideRunnable runs on the UI thread.
     */
    Handler mHideHandler = new Handler();

    /**
     * Posted by delayedHide; runs the hide path, which either hides the system bars first or fades
     * the menus out.
     */
    Runnable mHideRunnable = new Runnable() {
        public void run() {
            hideMenusAndDecorations();
        }
    };

    /**
     * Bit set of the CONNECTING and DONE flags. It starts at 0 and is only changed on the UI
     * thread.
     */
    private int mState = 0;
    /**
     * Maps request ids to operation ids for TwinseeContextObserver.onError, accessed under the
     * map's own monitor.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, Integer> mRequestIds = new HashMap<>();
}
