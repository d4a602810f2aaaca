/*
 * mReader holds the one open reader, and startDevice picks it from whichever settings were set
 * last. Each operation first arms mTimeOutRunnable through startTimer and then asks the reader.
 * The reader answers through the Listener methods, which stop the timer when the operation ends
 * and hand the event to deliver, and deliver posts it to the main thread. closeDevice clears the
 * timer and the reader, and delayedCloseDevice schedules it unless startDevice runs first and
 * removes it. Everything is posted to the one main-thread Handler, so events arrive in the order
 * they were sent.
 */
package com.syvivia.mobile.android.magneflex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.mtlib.MTCardReader;
import com.syvivia.mobile.android.ppscra.CardDataInfo;
import com.syvivia.mobile.android.ppscra.MTConnectionType;
import com.syvivia.mobile.android.ppscra.MTPinPad;

/**
 * The app's link to the card reader chosen by the last device settings: a card reader (SCRA) or a
 * PIN pad (PPSCRA). Every DeviceAdapter callback is posted to the main thread. An operation that
 * waits for the reader ends with TIME_OUT when nothing comes within its time limit (seconds).
 */
public class DeviceManager implements MTCardReader.Listener
{
    private Context mContext;
    private DeviceAdapter mDeviceAdapter;
    /**
     * Starts with default card-reader settings, so startDevice has settings to read even if no
     * setter was called.
     */
    private SCRADeviceSettings mSCRADeviceSettings = new SCRADeviceSettings();
    private PPSCRADeviceSettings mPPSCRADeviceSettings = null;
    private MTCardReader mReader = null;
    /**
     * Every runnable here (time-outs, delayed closes and adapter deliveries) runs on the main
     * thread through this handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * When the timer expires, the reader's pending request is cancelled before TIME_OUT is
     * reported. startTimer re-arms the timer, and reader events and closeDevice remove it.
     */
    private Runnable mTimeOutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mReader != null)
            {
                mReader.cancel();
            }
            sendOperationStatus(OperationStatus.TIME_OUT);
        }
    };

    /**
     * delayedCloseDevice posts this, and startDevice removes it, so reopening within the delay
     * keeps the reader open.
     */
    private Runnable mCloseRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            closeDevice();
        }
    };

    public DeviceManager(Context context, DeviceAdapter deviceAdapter)
    {
        mContext = context;
        mDeviceAdapter = deviceAdapter;
    }

    /**
     * Setting one kind clears the other, so isPPSCRADevice tells startDevice which settings to
     * read.
     */
    public void setSCRADeviceSettings(SCRADeviceSettings deviceSettings)
    {
        mSCRADeviceSettings = deviceSettings;
        mPPSCRADeviceSettings = null;
    }

    public void setPPSCRADeviceSettings(PPSCRADeviceSettings deviceSettings)
    {
        mPPSCRADeviceSettings = deviceSettings;
        mSCRADeviceSettings = null;
    }

    public boolean isPPSCRADevice()
    {
        return (mPPSCRADeviceSettings != null);
    }

    /**
     * Events already posted also go to the new adapter, because deliver reads mDeviceAdapter only
     * when an event runs.
     */
    public void setDeviceAdapter(DeviceAdapter deviceAdapter)
    {
        mDeviceAdapter = deviceAdapter;
    }

    /**
     * Opens the chosen reader. An open reader reports CONNECTED again and keeps what it is doing,
     * so an EMV transaction goes on (sendARPC); another reader is closed first.
     */
    public void startDevice()
    {
        // A pending delayed close is dropped, so it cannot shut the reader this call opens or
        // keeps.
        mHandler.removeCallbacks(mCloseRunnable);

        MTConnectionType connectionType = isPPSCRADevice() ? mPPSCRADeviceSettings.getConnectionType() : mSCRADeviceSettings.getConnectionType();
        String address = isPPSCRADevice() ? mPPSCRADeviceSettings.getAddress() : mSCRADeviceSettings.getAddress();
        // Compared by identity below, so find returning the instance already open counts as the
        // same reader.
        MTCardReader reader = MTCardReader.find(connectionType, address, isPPSCRADevice());

        if ((mReader != null) && (mReader == reader))
        {
            sendDeviceStatus(DeviceStatus.CONNECTED);
            return;
        }

        // Closes any other open reader, or only clears the timer when none is open.
        closeDevice();
        sendDeviceStatus(DeviceStatus.CONNECTING);

        // An audio-jack reader needs the RECORD_AUDIO permission, which is checked before anything
        // else about the reader.
        if ((connectionType == MTConnectionType.Audio) &&
            (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED))
        {
            sendDeviceStatus(DeviceStatus.DENIED);
        }
        else if (reader == null)
        {
            // Nothing of this kind at the connection, or none answering at the address
            sendDeviceStatus(MTCardReader.isAttached(connectionType, isPPSCRADevice()) ? DeviceStatus.UNREACHABLE : DeviceStatus.UNAVAILABLE);
        }
        else if (!reader.isPaired())
        {
            sendDeviceStatus(DeviceStatus.NOT_PAIRED);
        }
        else if (reader.isPowerLow())
        {
            sendDeviceStatus(DeviceStatus.POWER_LOW);
        }
        else
        {
            // Only this branch sets mReader; every other outcome leaves it null, because
            // closeDevice cleared it above.
            mReader = reader;
            mReader.open(this);
            sendDeviceStatus(DeviceStatus.CONNECTED);
        }
    }

    /**
     * timeLimit is in seconds, so 30 arms a 30000 ms timer.
     */
    public void startPayment(int timeLimit)
    {
        // Does nothing when no reader is open, and then no timer is armed and no status is sent.
        if (mReader == null) return;

        startTimer(timeLimit);
        mReader.requestSwipe();
    }

    public void stopPayment()
    {
        closeDevice();
    }

    public void cancelPayment()
    {
        closeDevice();
    }

    public void closeDevice()
    {
        // The timer is removed even when no reader is open, so a stale TIME_OUT cannot arrive
        // after a close.
        mHandler.removeCallbacks(mTimeOutRunnable);

        if (mReader == null) return;

        // DISCONNECTING and DISCONNECTED are posted in that order around the close, and the
        // adapter receives them in the same order.
        sendDeviceStatus(DeviceStatus.DISCONNECTING);
        mReader.close();
        mReader = null;
        sendDeviceStatus(DeviceStatus.DISCONNECTED);
    }

    /**
     * The delay is in milliseconds; if this is called twice, both posts run closeDevice, and the
     * second one does nothing.
     */
    public void delayedCloseDevice(long delay)
    {
        mHandler.postDelayed(mCloseRunnable, delay);
    }

    public void endSessionNow()
    {
        // Only a PIN pad is told to end its session; the timer is cleared, but mReader stays open.
        if (mReader instanceof MTPinPad)
        {
            mHandler.removeCallbacks(mTimeOutRunnable);
            ((MTPinPad) mReader).endSession();
        }
    }

    public void startEMVPayment(double amount, double cashBack, int timeLimit, String cardType, String option, String transactionType, String currencyCode, boolean quickChip)
    {
        if (mReader == null) return;

        // The chip check comes before the timer, so no TIME_OUT follows FEATURE_NOT_SUPPORTED.
        if (!mReader.hasChip())
        {
            sendPaymentInfoStatus(PaymentInfoStatus.FEATURE_NOT_SUPPORTED);
            return;
        }

        startTimer(timeLimit);
        mReader.startTransaction(amount, cashBack, currencyCode, transactionType, quickChip);
    }

    public void setUserSelectionResult(byte status, byte selection)
    {
        if (mReader != null)
        {
            // Forwarded only while a reader is open; otherwise the selection is dropped silently.
            mReader.selectionResult(status, selection);
        }
    }

    public void setAcquirerResponse(byte[] arpc)
    {
        if (mReader != null)
        {
            // The ARPC is passed to the open reader; with none open it is dropped without a
            // status.
            mReader.acquirerResponse(arpc);
        }
    }

    public void sendCommand(int timeLimit, String command)
    {
        if (mReader == null) return;

        startTimer(timeLimit);
        // A command the reader rejects stops the timer at once and reports INVALID_COMMAND instead
        // of waiting for TIME_OUT.
        if (!mReader.sendCommand(command))
        {
            mHandler.removeCallbacks(mTimeOutRunnable);
            sendOperationStatus(OperationStatus.INVALID_COMMAND);
        }
    }

    public void sendSpecialCommand(int timeLimit, String commandType, String command)
    {
        MTPinPad pinPad = getPinPad();
        if (pinPad == null) return;

        startTimer(timeLimit);
        pinPad.sendSpecialCommand(commandType, command);
    }

    public void sendExtendedCommand(int timeLimit, String command)
    {
        if (mReader == null) return;

        startTimer(timeLimit);
        if (!mReader.sendExtendedCommand(command))
        {
            mHandler.removeCallbacks(mTimeOutRunnable);
            sendOperationStatus(OperationStatus.INVALID_COMMAND);
        }
    }

    public void requestPIN(int timeLimit, int minLength, int maxLength, int mode, int option)
    {
        MTPinPad pinPad = getPinPad();
        if (pinPad == null) return;

        startTimer(timeLimit);
        // Only the minimum and maximum PIN lengths are passed to the PIN pad.
        pinPad.requestPIN(minLength, maxLength);
    }

    public void requestManualCard(int timeLimit)
    {
        MTPinPad pinPad = getPinPad();
        if (pinPad == null) return;

        startTimer(timeLimit);
        pinPad.requestCardNumber();
    }

    public void requestSignature(int timeLimit)
    {
        MTPinPad pinPad = getPinPad();
        if (pinPad == null) return;

        startTimer(timeLimit);
        pinPad.requestSignature();
    }

    /**
     * The open reader as a PIN pad; a card reader reports FEATURE_NOT_SUPPORTED and gives null.
     */
    private MTPinPad getPinPad()
    {
        // No reader gives null silently; an open card reader also gives null but first reports
        // FEATURE_NOT_SUPPORTED.
        if ((mReader != null) && !(mReader instanceof MTPinPad))
        {
            sendPaymentInfoStatus(PaymentInfoStatus.FEATURE_NOT_SUPPORTED);
        }

        return (mReader instanceof MTPinPad) ? (MTPinPad) mReader : null;
    }

    private void startTimer(int timeLimit)
    {
        // Only one time-out is ever pending: a new operation replaces the timer of the previous
        // one.
        mHandler.removeCallbacks(mTimeOutRunnable);
        // The 1000L keeps the product in long arithmetic, so a limit of 3000000 seconds gives
        // 3000000000 ms instead of overflowing int.
        mHandler.postDelayed(mTimeOutRunnable, timeLimit * 1000L);
    }

    protected void sendDeviceStatus(final DeviceStatus status)
    {
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onDeviceStatus(status);
            }
        });
    }

    protected void sendPaymentInfoStatus(final PaymentInfoStatus status)
    {
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onPaymentInfoStatus(status);
            }
        });
    }

    protected void sendOperationStatus(final OperationStatus status)
    {
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onOperationStatus(status);
            }
        });
    }

    /**
     * Posts an event to the main thread, for the adapter set when it runs.
     */
    private void deliver(final Runnable event)
    {
        // The event runs later on the main thread, and it is dropped if the adapter is null at
        // that time.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                if (mDeviceAdapter != null) event.run();
            }
        });
    }

    // Reader events: those that end an operation stop its timer; all go to the adapter on the
    // main thread.

    @Override
    public void onCardData(final IMTCardData cardData)
    {
        mHandler.removeCallbacks(mTimeOutRunnable);
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onSCRAData(cardData);
            }
        });
    }

    @Override
    public void onCardDataInfo(final CardDataInfo cardDataInfo)
    {
        mHandler.removeCallbacks(mTimeOutRunnable);
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onPPSCRAData(cardDataInfo);
            }
        });
    }

    /**
     * A bad read ends the operation, so it reports ERROR instead of TIME_OUT while the reader
     * stays open.
     */
    @Override
    public void onBadRead()
    {
        mHandler.removeCallbacks(mTimeOutRunnable);
        sendPaymentInfoStatus(PaymentInfoStatus.ERROR);
    }

    @Override
    public void onTransactionStatus(final byte[] data)
    {
        // Progress reports leave the timer running, so the time limit covers the transaction until
        // an ARQC, result or error.
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onTransactionStatus(data);
            }
        });
    }

    @Override
    public void onDisplayMessage(final byte[] data)
    {
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onDisplayMessageRequest(data);
            }
        });
    }

    @Override
    public void onUserSelectionRequest(final byte[] data)
    {
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onUserSelectionRequest(data);
            }
        });
    }

    @Override
    public void onARQC(final byte[] data)
    {
        // The timer stops at the ARQC, so no time limit applies while the app waits to call
        // setAcquirerResponse.
        mHandler.removeCallbacks(mTimeOutRunnable);
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onARQCReceived(data);
            }
        });
    }

    @Override
    public void onTransactionResult(final byte[] data)
    {
        mHandler.removeCallbacks(mTimeOutRunnable);
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onTransactionResult(data);
            }
        });
    }

    @Override
    public void onTransactionError()
    {
        mHandler.removeCallbacks(mTimeOutRunnable);
        // Ends the EMV operation and reports TRANSACTION_ERROR through the payment-info channel.
        sendPaymentInfoStatus(PaymentInfoStatus.TRANSACTION_ERROR);
    }

    @Override
    public void onPINData(final byte[] ksn, final byte[] pinBlock)
    {
        mHandler.removeCallbacks(mTimeOutRunnable);
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onPINData(ksn, pinBlock);
            }
        });
    }

    @Override
    public void onSignature(final byte[] data)
    {
        mHandler.removeCallbacks(mTimeOutRunnable);
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onSignatureData(data);
            }
        });
    }

    @Override
    public void onResponse(final String response)
    {
        mHandler.removeCallbacks(mTimeOutRunnable);
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onDeviceResponseReceived(response);
            }
        });
    }

    @Override
    public void onExtendedResponse(final String response)
    {
        mHandler.removeCallbacks(mTimeOutRunnable);
        deliver(new Runnable()
        {
            public void run()
            {
                mDeviceAdapter.onDeviceExtendedResponse(response);
            }
        });
    }
}
