/*
 * Runs one card-read test against the reader described by the values passed to initialize. Once
 * the view exists, it shows a cancellable status popup, configures the session's device manager
 * for the chosen connection type, registers itself as the device adapter and starts the device.
 * Device status callbacks rewrite the popup's text, and a connected status starts payment. A card
 * data callback schedules a stop and replaces the popup with the card's PAN, name, expiry and
 * payload text. The popup reference is non-null only while the popup is shown, and mClosingDevice
 * limits the stop to one per transaction. Action bar state is saved on attach, replaced on resume
 * and restored on detach.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.ppscra.CardDataInfo;
import com.syvivia.mobile.android.ppscra.MTConnectionType;

public class TestingReaderFragment extends Fragment  implements DeviceAdapter, MessagePopupAdapter, StatusMessagePopupAdapter
{
    /**
     * Action bar state captured in onAttach and handed back in onDetach; it stays null if
     * getActivity returned null at attach time.
     */
    private ActionBarStates mSavedActionBarStates = null;

    private SessionManager mSessionManager;

    /**
     * Connection parameters copied in by initialize. setupPaymentDevice turns them into device
     * settings, and mUseTLS and mCertificate are read only by the PPSCRA branches.
     */
    private int mDeviceType = 0;
    private String mDeviceAddress = "";
    private String mDeviceConfig = "";
    private String mDeviceName = "";
    private boolean mUseTLS = false;
    private int mCertificate = 0;
    private String mTitle = "Testing Reader";

    private TextView mCardPANTextView;
    private TextView mCardNameTextView;
    private TextView mExpDateTextView;
    private TextView mCardDataTextView;

    private DeviceSetting mDeviceSetting = null;
    private DeviceManager mDeviceManager = null;

    /**
     * Set while the not-paired message popup is showing, so repeated NOT_PAIRED statuses show it
     * only once; onMessageButton2 clears it.
     */
    private boolean mDeviceSelectionPrompt = false;
    /**
     * Guards closeDevice so stopPayment is scheduled at most once per transaction;
     * startTransaction resets it.
     */
    private boolean mClosingDevice = false;

    /**
     * The status popup currently shown, or null once removeDisplayMessage has popped it. While it
     * is null, updateDisplayMessage does nothing.
     */
    private StatusMessagePopupFragment mStatusMessagePopupFragment = null;

    /**
     * Must be called before the view is created, because onViewCreated reads mSessionManager and
     * starts the transaction straight away. Values are stored as given, without checks.
     */
    public void initialize(SessionManager sessionManager, int deviceType, String deviceAddress, String deviceConfig, String deviceName, boolean useTLS, int certificate)
    {
        this.mSessionManager = sessionManager;
        this.mDeviceType = deviceType;
        this.mDeviceAddress = deviceAddress;
        this.mDeviceConfig = deviceConfig;
        this.mDeviceName = deviceName;
        this.mUseTLS = useTLS;
        this.mCertificate = certificate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_testing_reader, container, false);

        return(fragmentView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mCardPANTextView = (TextView) view.findViewById(R.id.textViewCardPAN);
        mCardNameTextView = (TextView) view.findViewById(R.id.textViewCardName);
        mExpDateTextView = (TextView) view.findViewById(R.id.textViewExpDate);
        mCardDataTextView = (TextView) view.findViewById(R.id.textViewRawData);

        mDeviceSetting = mSessionManager.getApplicationSettings().getDefaultDeviceSetting();

        // Each text field gets the same listener. On finger lift it turns on select-all-on-focus,
        // and returning false leaves the touch to the view's normal handling, so focusing still
        // happens.
        mCardPANTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mCardPANTextView.setSelectAllOnFocus(true);
                }
                return false;
            }
        });

        mCardNameTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mCardNameTextView.setSelectAllOnFocus(true);
                }
                return false;
            }
        });

        mExpDateTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mExpDateTextView.setSelectAllOnFocus(true);
                }
                return false;
            }
        });

        mCardDataTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mCardDataTextView.setSelectAllOnFocus(true);
                }
                return false;
            }
        });

        // Started last, after all four text views are bound, because the card data callbacks write
        // into them.
        startTransaction();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Saved before onResume replaces the action bar, so onDetach can put back the state that
        // was there before this screen.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        restoreActionBarStates();

        super.onDetach();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reapplied on every resume, so the title and flags return after another screen has
        // changed the action bar.
        updateActionBarStates();
    }

    /**
     * The cast assumes the host is MainActivity, since another host type would throw
     * ClassCastException. A null activity skips the update, as it does in the save and restore
     * methods below.
     */
    public void updateActionBarStates()
    {
        MainActivity activity = (MainActivity) this.getActivity();

        if(activity != null)
        {
            ActionBarStates actionBarStates = new ActionBarStates(mTitle, true, true);

            activity.updateActionBarStates(actionBarStates);
        }
    }

    public void saveActionBarStates()
    {
        MainActivity activity = (MainActivity) this.getActivity();

        if(activity != null)
        {
            mSavedActionBarStates = activity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity activity = (MainActivity) this.getActivity();

        if(activity != null)
        {
            activity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    /**
     * Removes the status popup first, then fills each field from the card data. A field that is
     * null is skipped rather than failing.
     */
    protected void showSCRACardData(IMTCardData cardData)
    {
        removeDisplayMessage();

        if(mCardPANTextView != null)
        {
            String str = cardData.getCardPAN();

            mCardPANTextView.setText(str);
        }
        if(mCardNameTextView != null)
        {
            String str = cardData.getCardName();

            mCardNameTextView.setText(str);
        }
        if(mExpDateTextView != null)
        {
            String str = cardData.getCardExpDate();

            mExpDateTextView.setText(str);
        }
        if(mCardDataTextView != null)
        {
            String str = cardData.getTLVPayload();

            mCardDataTextView.setText(str);
        }
    }

    /**
     * Same display path as showSCRACardData, for PPSCRA card data. The PAN field takes
     * getMaskedPAN from the card data, and the raw field is built by MTPayloadBuilder from the
     * whole card data object.
     */
    protected void showPPSCRACardData(CardDataInfo cardData)
    {
        removeDisplayMessage();

        if(mCardPANTextView != null)
        {
            String str = cardData.getMaskedPAN();

            mCardPANTextView.setText(str);
        }
        if(mCardNameTextView != null)
        {
            String str = cardData.getName();

            mCardNameTextView.setText(str);
        }
        if(mExpDateTextView != null)
        {
            String str = cardData.getExpDate();

            mExpDateTextView.setText(str);
        }
        if(mCardDataTextView != null)
        {
            String str = MTPayloadBuilder.buildPPTLVPayload(cardData);

            mCardDataTextView.setText(str);
        }
    }

    /**
     * Walks the PAN once. It copies a character when its index is below 6 or above length-5 and
     * appends '*' otherwise. For a 16-digit PAN, indices 0-5 and 12-15 are copied, giving 6
     * digits, six stars and 4 digits. A string of 10 characters or fewer comes back unchanged,
     * because the two kept ranges then cover every index. An empty string gives an empty result,
     * and null throws NullPointerException at length().
     */
    protected String getMaskedPAN(String cardPAN)
    {
        StringBuilder maskedCardPAN = new StringBuilder();

        // Keep the first six and last four digits, mask the rest
        for(int i=0; i< cardPAN.length();i++)
        {
            if(i<6)
            {
                Character pan = cardPAN.charAt(i);

                maskedCardPAN = maskedCardPAN.append(pan);
            }
            else if(i>cardPAN.length()-5)
            {
                Character pan = cardPAN.charAt(i);

                maskedCardPAN = maskedCardPAN.append(pan);
            }
            else
            {
                maskedCardPAN = maskedCardPAN.append('*');
            }
        }

        return(maskedCardPAN.toString() );
    }

    /**
     * Shows the status popup before touching the device manager, so the first status callbacks
     * find a popup to update. If the session has no device manager, the popup stays up with only
     * its Cancel button and no device is started.
     */
    public void startTransaction()
    {
        String messageText = "Opening " + mDeviceName + "\n\nPlease wait...";

        mStatusMessagePopupFragment = new StatusMessagePopupFragment();

        mSessionManager.showStatusMessagePopupFragment(mStatusMessagePopupFragment, messageText, "Cancel", this);

        mDeviceManager = mSessionManager.getDeviceManager();

        if(mDeviceManager != null)
        {
            // Settings are applied before the adapter is registered and startDevice is called, so
            // they are in place when the device starts.
            setupPaymentDevice();

            // Reset so that closeDevice schedules a stop for this transaction even if an earlier
            // one left the flag set.
            mClosingDevice = false;

            mDeviceManager.setDeviceAdapter(this);
            mDeviceManager.startDevice();
        }
    }

    /**
     * Maps mDeviceType to a connection type and puts either SCRA or PPSCRA settings on the device
     * manager. SCRA settings carry the config string, and PPSCRA settings carry the TLS flag and
     * certificate instead. A type matching none of the branches passes no settings, and nothing
     * happens when the device manager is null.
     */
    public void setupPaymentDevice()
    {
        int deviceType = mDeviceType;
        String deviceAddress = mDeviceAddress;
        String deviceConfig = mDeviceConfig;
        boolean useTLS = mUseTLS;
        int certificate = mCertificate;

        if (mDeviceManager != null)
        {
            if (deviceType == ApplicationSettings.READER_TYPE_AUDIO)
            {
                SCRADeviceSettings deviceSettings = new SCRADeviceSettings(MTConnectionType.Audio,
                        deviceAddress, deviceConfig, false);

                mDeviceManager.setSCRADeviceSettings(deviceSettings);
            }
            else if (deviceType == ApplicationSettings.READER_TYPE_USB)
            {
                SCRADeviceSettings deviceSettings = new SCRADeviceSettings(MTConnectionType.USB,
                        deviceAddress, deviceConfig, false);

                mDeviceManager.setSCRADeviceSettings(deviceSettings);
            }
            else if (deviceType == ApplicationSettings.READER_TYPE_PPSCRA_USB)
            {
                PPSCRADeviceSettings deviceSettings = new PPSCRADeviceSettings(MTConnectionType.USB,
                        deviceAddress, false, false,
                        useTLS, certificate);

                mDeviceManager.setPPSCRADeviceSettings(deviceSettings);
            }
            else if (deviceType == ApplicationSettings.READER_TYPE_BLEEMV)
            {
                SCRADeviceSettings deviceSettings = new SCRADeviceSettings(MTConnectionType.BLEEMV,
                        deviceAddress, deviceConfig, false);

                mDeviceManager.setSCRADeviceSettings(deviceSettings);
            }
            else if (deviceType == ApplicationSettings.READER_TYPE_BLEEMVT)
            {
                SCRADeviceSettings deviceSettings = new SCRADeviceSettings(MTConnectionType.BLEEMVT,
                        deviceAddress, deviceConfig, false);

                mDeviceManager.setSCRADeviceSettings(deviceSettings);
            }
            else if (deviceType == ApplicationSettings.READER_TYPE_BLE)
            {
                SCRADeviceSettings deviceSettings = new SCRADeviceSettings(MTConnectionType.BLE,
                        deviceAddress, deviceConfig, false);

                mDeviceManager.setSCRADeviceSettings(deviceSettings);
            }
            else if (deviceType == ApplicationSettings.READER_TYPE_PPSCRA_BLE)
            {
                // The PPSCRA BLE type uses the BLEEMV connection type, the same one as
                // READER_TYPE_BLEEMV.
                PPSCRADeviceSettings deviceSettings = new PPSCRADeviceSettings(MTConnectionType.BLEEMV,
                        deviceAddress, false, false,
                        useTLS, certificate);

                mDeviceManager.setPPSCRADeviceSettings(deviceSettings);
            }
            else if(deviceType == ApplicationSettings.READER_TYPE_PPSCRA_IP)
            {
                // Network connection, over TLS when enabled; the reader's certificate is checked
                // unless the demo certificate (0) is chosen
                MTConnectionType connectionType = MTConnectionType.Net;
                if(useTLS)
                {
                    // For example, useTLS true with certificate 2 gives Net_TLS12, while useTLS
                    // false keeps plain Net whatever the certificate is.
                    connectionType = (certificate == 0) ? MTConnectionType.Net_TLS12_Trust_All : MTConnectionType.Net_TLS12;
                }

                PPSCRADeviceSettings deviceSettings = new PPSCRADeviceSettings(connectionType,
                        deviceAddress, false, false,
                        useTLS, certificate);

                mDeviceManager.setPPSCRADeviceSettings(deviceSettings);
            }
        }
    }

    /**
     * Routes each reader status to its handler. NOT_PAIRED goes to processDeviceError, and any
     * status without a case is dropped.
     */
    @Override
    public void onDeviceStatus(DeviceStatus status)
    {
        switch (status)
        {
            case CONNECTING:
                processDeviceConnecting(status);
                break;

            case DISCONNECTING:
                processDeviceDisconnecting(status);
                break;

            case CONNECTED:
                processDeviceConnected(status);
                break;

            case DISCONNECTED:
                processDeviceDisconnected(status);
                break;

            case UNAVAILABLE:
                processDeviceUnavailable(status);
                break;

            case DENIED:
                processDeviceDenied(status);
                break;

            case UNREACHABLE:
                processDeviceUnreachable(status);
                break;

            case POWER_LOW:
                processDevicePowerLow(status);
                break;

            case NOT_PAIRED:
                processDeviceError(status);
                break;

            default:
                /* Ignore */
                break;
        }
    }

    /**
     * Raw response callbacks are left empty; this screen acts only on status and card data
     * callbacks.
     */
    @Override
    public void onDeviceResponseReceived(String s)
    {

    }

    @Override
    public void onDeviceExtendedResponse(String s)
    {

    }

    /**
     * Operation and payment-info statuses are accepted, but every value falls to the ignoring
     * default.
     */
    @Override
    public void onOperationStatus(OperationStatus operationStatus)
    {
        switch (operationStatus)
        {
            default:
                /* Ignore */
                break;
        }
    }

    @Override
    public void onPaymentInfoStatus(PaymentInfoStatus paymentInfoStatus)
    {
        switch (paymentInfoStatus)
        {
            default:
                /* Ignore */
                break;
        }

    }

    /**
     * The stop is scheduled before the fields are filled. closeDevice posts it with a 100 ms
     * delay, so stopPayment itself runs later on the main thread.
     */
    @Override
    public void onSCRAData(IMTCardData cardData)
    {
        closeDevice();

        showSCRACardData(cardData);
    }

    @Override
    public void onPPSCRAData(CardDataInfo cardData)
    {
        closeDevice();

        showPPSCRACardData(cardData);
    }

    /**
     * The transaction, ARQC, selection, result, signature, PIN and display callbacks are left
     * empty; only card data and status reach the screen.
     */
    @Override
    public void onTransactionStatus(byte[] bytes)
    {

    }

    @Override
    public void onARQCReceived(byte[] bytes)
    {

    }

    @Override
    public void onUserSelectionRequest(byte[] bytes)
    {

    }

    @Override
    public void onTransactionResult(byte[] bytes)
    {

    }

    @Override
    public void onSignatureData(byte[] bytes)
    {

    }

    @Override
    public void onPINData(byte[] bytes, byte[] bytes1)
    {

    }

    @Override
    public void onDisplayMessageRequest(byte[] bytes)
    {

    }

    /**
     * Uses the same text that startTransaction first put in the popup.
     */
    protected void processDeviceConnecting(DeviceStatus status)
    {
        String message = "Opening " + mDeviceName + "\n\nPlease wait...";

        updateDisplayMessage(message);
    }

    /**
     * mDeviceManager is not null-checked here. This handler is reached through the adapter that
     * startTransaction registers, and startTransaction registers it only when the manager was
     * non-null. The prompt depends on whether the session's device manager reports a PPSCRA
     * device: those get a generic reader prompt, and others get a swipe prompt naming mDeviceName.
     */
    protected void processDeviceConnected(DeviceStatus status)
    {
        mDeviceManager.startPayment(30);

        if(mSessionManager.getDeviceManager().isPPSCRADevice())
        {
            String message = "Reader connected\n\nPlease follow instructions shown on the reader.";

            updateDisplayMessage(message);
        }
        else
        {
            String message = mDeviceName + " connected\n\nPlease swipe card...";

            updateDisplayMessage(message);
        }
    }

    /**
     * Disconnect statuses change nothing on screen, so the popup keeps its last message.
     */
    protected void processDeviceDisconnected(DeviceStatus status)
    {

    }

    protected void processDeviceDisconnecting(DeviceStatus status)
    {

    }

    /**
     * Chooses a hint by reader type. Both PPSCRA IP types share the IP address hint, and every
     * other unlisted type, the BLE ones included, gets the power/pairing hint. Nothing is shown
     * when mDeviceManager is null.
     */
    protected void processDeviceUnavailable(DeviceStatus status)
    {
        int deviceType = mDeviceType;

        if (mDeviceManager != null)
        {
            if (deviceType == ApplicationSettings.READER_TYPE_AUDIO)
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlug in reader, make sure it is seated properly.";

                updateDisplayMessage(message);
            }
            else if (deviceType == ApplicationSettings.READER_TYPE_USB)
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlease make sure USB cable is attached to the device.";

                updateDisplayMessage(message);
            }
            else if(deviceType == ApplicationSettings.READER_TYPE_PPSCRA_USB)
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlease make sure USB cable is attached to the device.";

                updateDisplayMessage(message);
            }
            else if(deviceType == ApplicationSettings.READER_TYPE_PPSCRA_IP)
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlease make sure IP address for the device is correct.";

                updateDisplayMessage(message);
            }
            else if(deviceType == ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL)
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlease make sure IP address for the device is correct.";

                updateDisplayMessage(message);
            }
            else
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlease make sure reader is powered on or in pairing mode.";

                updateDisplayMessage(message);
            }
        }
    }

    protected void processDeviceDenied(DeviceStatus status)
    {
        String message = mDeviceName + "\nReader Access Denied\n\nPlease check application permissions.";

        updateDisplayMessage(message);
    }

    /**
     * Same messages as processDeviceUnavailable, except for the audio reader, which is told the
     * wrong reader is connected.
     */
    protected void processDeviceUnreachable(DeviceStatus status)
    {
        int deviceType = mDeviceType;

        if (mDeviceManager != null)
        {
            if (deviceType == ApplicationSettings.READER_TYPE_AUDIO)
            {
                String message = mDeviceName + "\nReader Not Ready\n\nCorrect reader is not connected please try again.";

                updateDisplayMessage(message);
            }
            else if (deviceType == ApplicationSettings.READER_TYPE_USB)
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlease make sure USB cable is attached to the device.";

                updateDisplayMessage(message);
            }
            else if(deviceType == ApplicationSettings.READER_TYPE_PPSCRA_USB)
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlease make sure USB cable is attached to the device.";

                updateDisplayMessage(message);
            }
            else if(deviceType == ApplicationSettings.READER_TYPE_PPSCRA_IP)
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlease make sure IP address for the device is correct.";

                updateDisplayMessage(message);
            }
            else if(deviceType == ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL)
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlease make sure IP address for the device is correct.";

                updateDisplayMessage(message);
            }
            else
            {
                String message = mDeviceName + "\nReader Not Ready\n\nPlease make sure reader is powered on or in pairing mode.";

                updateDisplayMessage(message);
            }
        }
    }

    protected  void processDevicePowerLow(DeviceStatus status)
    {
        String message = mDeviceName + "\nReader has low battery.\n\nPlease charge the reader.";

        updateDisplayMessage(message);
    }

    /**
     * Shows the not-paired popup only once: the flag is set first, so later calls do nothing until
     * onMessageButton2 clears it. The status popup is removed before the message popup appears,
     * which also turns later updateDisplayMessage calls into no-ops.
     */
    protected void processDeviceError(DeviceStatus status)
    {
        if(mDeviceSelectionPrompt == false)
        {
            mDeviceSelectionPrompt = true;

            if (status == DeviceStatus.NOT_PAIRED)
            {
                removeDisplayMessage();

                mSessionManager.showMessagePopupFragment(1, "Not Paired", "Please make sure the reader is in pairing mode and try again.", "", "Okay", this);
            }
        }
    }

    /**
     * Only rewrites text in an existing popup; once the popup has been removed, the message is
     * dropped.
     */
    protected void updateDisplayMessage(String messageText)
    {
        if(mStatusMessagePopupFragment != null)
        {
            mStatusMessagePopupFragment.updateProcessingStatus(messageText);
        }
    }

    /**
     * Pops one fragment through the session manager and drops the reference, so a second call pops
     * nothing more.
     */
    protected void removeDisplayMessage()
    {
        if(mStatusMessagePopupFragment != null)
        {
            mSessionManager.popFragment();

            mStatusMessagePopupFragment = null;
        }
    }

    @Override
    public void onMessageButton1()
    {
        /* Ignore */
    }

    /**
     * Handles the not-paired popup's button. Only when that prompt is marked as showing does it
     * clear the flag and pop one fragment.
     */
    @Override
    public void onMessageButton2()
    {
        if(mDeviceSelectionPrompt == true)
        {
            mDeviceSelectionPrompt = false;

            mSessionManager.popFragment();
        }
    }

    /**
     * Schedules the stop, removes the status popup if it is still up, then pops one more fragment.
     * With the popup still up, that makes two pops in total.
     */
    @Override
    public void onStatusMessageCancelButton()
    {
        closeDevice();

        removeDisplayMessage();

        mSessionManager.popFragment();
    }

    /**
     * Posts stopPayment to the main looper 100 ms later instead of calling it directly. The flag
     * is set before posting, so a card read followed by Cancel posts a single stop, and the flag
     * stays set until the next startTransaction.
     */
    private void closeDevice()
    {
        if(mClosingDevice == true)
        {
            return;
        }

        mClosingDevice = true;

        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                // mDeviceManager is read when the runnable runs, not when it was posted.
                mDeviceManager.stopPayment();
            }
        }, 100);
    }
}
