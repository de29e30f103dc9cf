/*
 * Dial-pad button whose first text character is its key. A click inserts the key at the cursor of
 * the attached address field and, when DTMF is enabled, also sends it in the current call.
 * Touch-down and touch-up start and stop a local tone. A long press on the "0+" key inserts "+"
 * instead. setAddressWidget and setPlayDtmf set the state every listener reads.
 */
package com.pelterel.wificalling.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelterel.wificalling.R;

import org.linphone.InCallActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.Core;

public class Digit extends AppCompatButton implements AddressAware {
    /**
     * Stays null until setAddressWidget is called; while null, clicks insert nothing.
     */
    private AddressText mAddress;
    /**
     * Controls all tone and DTMF work; when false, onTouch returns false at once and clicks only
     * edit the address.
     */
    private boolean mPlayDtmf;

    @Override
    public void setAddressWidget(AddressText a) {
        mAddress = a;
    }

    public void setPlayDtmf(boolean value) {
        mPlayDtmf = value;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);

        if (text == null || text.length() < 1) {
            return;
        }

        // A new listener is built on each non-empty text change, so the key always follows the
        // current first character; text "5" gives key '5'.
        DialKeyListener keyListener = new DialKeyListener();
        setOnClickListener(keyListener);
        setOnTouchListener(keyListener);
        // Only the exact text "0+" gets a long-click handler here; the other keys are
        // long-clickable but have no handler from this class.
        if ("0+".equals(text)) {
            setOnLongClickListener(keyListener);
        }
    }

    public Digit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLongClickable(true);
    }

    public Digit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
    }

    public Digit(final Context context) {
        super(context);
        setLongClickable(true);
    }

    private class DialKeyListener
            implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
        /**
         * Fixed when the listener is built; a text change replaces the listener rather than
         * updating this.
         */
        final char mKeyCode;
        /**
         * Set on ACTION_DOWN so that repeated down events do not restart the tone; cleared on
         * ACTION_UP or click.
         */
        boolean mIsDtmfStarted;

        DialKeyListener() {
            mKeyCode = getText().subSequence(0, 1).charAt(0);
        }

        /**
         * Shows an error dialog when the service is not ready; every caller returns early on
         * false.
         */
        private boolean linphoneServiceReady() {
            if (!LinphoneService.isReady()) {
                Log.w("Digit", "Service is not ready while pressing digit");
                UIHelper.showErrorDialog(R.string.skipable_error_service_not_ready, getContext());
                return false;
            }
            return true;
        }

        @Override
        public void onClick(View view) {
            if (mPlayDtmf) {
                if (!linphoneServiceReady()) return;

                Core lc = LinphoneManager.getLc();
                // Stops any tone started in onTouch and clears the flag, so the next ACTION_DOWN
                // starts a fresh tone.
                lc.stopDtmf();
                mIsDtmfStarted = false;

                // DTMF reaches the remote side only during a call; otherwise the key only goes
                // into the address field.
                if (lc.inCall()) {
                    lc.getCurrentCall().sendDtmf(mKeyCode);
                }
            }

            if (mAddress != null) {
                int cursorPosition = mAddress.getSelectionStart();
                // A value of -1 means there is no cursor, so the key is appended; with "12" and no
                // cursor it goes in at 2, giving "12" plus the key.
                if (cursorPosition == -1) {
                    cursorPosition = mAddress.length();
                }
                if (cursorPosition >= 0) {
                    mAddress.getEditableText().insert(cursorPosition, String.valueOf(mKeyCode));
                }
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning false here and at the end lets the click and long-click listeners still
            // fire.
            if (!mPlayDtmf) return false;

            // Returns true to consume the event, so no click follows while the service is not
            // ready.
            if (!linphoneServiceReady()) return true;

            if (InCallActivity.isInstanciated()) {
                InCallActivity.instance().resetControlsHidingCallBack();
            }

            Core lc = LinphoneManager.getLc();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !mIsDtmfStarted) {
                LinphoneManager.getInstance()
                        .playDtmf(getContext().getContentResolver(), mKeyCode);
                mIsDtmfStarted = true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                lc.stopDtmf();
                mIsDtmfStarted = false;
            }
            return false;
        }

        @Override
        public boolean onLongClick(View view) {
            if (mPlayDtmf) {
                if (!linphoneServiceReady()) return true;

                Core lc = LinphoneManager.getLc();
                // A long press stops the tone from touch-down, and returning true suppresses the
                // click, so "+" replaces the key.
                lc.stopDtmf();
            }

            // Returns true even without an address field, so the long press is still consumed.
            if (mAddress == null) return true;
            int cursorPosition = mAddress.getSelectionStart();
            if (cursorPosition == -1) {
                cursorPosition = mAddress.getEditableText().length();
            }
            if (cursorPosition >= 0) {
                mAddress.getEditableText().insert(cursorPosition, "+");
            }
            return true;
        }
    }
}
