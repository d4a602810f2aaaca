/*
 * Runs one card-reader request through a DeviceManager and reports its progress and results to a
 * MagneFlexOperationAdapter. The constructor parses the comma-separated "key:value" reader
 * argument into a map with lowercase keys, and the private getters read typed settings from it.
 * execute either hands image and user-authentication requests straight to the adapter, or posts
 * startDevice to the main looper. Once the device reports CONNECTED, executeRequest picks the
 * device call that matches the operation name. Device callbacks return through the DeviceAdapter
 * methods, which build "&"-joined name=value strings and send them as a JavaScript callback when
 * the JS flag was set, or as a URL request otherwise. stop sets a flag that mutes later connection
 * handling, then cancels or stops the payment.
 */
package com.syvivia.mobile.android.magneflex;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.mtlib.MTParser;
import com.syvivia.mobile.android.ppscra.CardDataInfo;

import java.util.HashMap;

/**
 * The operation name is fixed at construction, so each instance serves a single request, and
 * DeviceManager calls back into it once a start method registers it as the device adapter.
 */
public class MagneFlexOperation implements DeviceAdapter
{
    private static String TAG = "MagneFlexOperation";

    /**
     * Operation names are matched case-insensitively by IsOperation, so "REQUESTPIN" selects the
     * same branch as "requestPIN".
     */
    public static String OPERATION_REQUEST_SWIPE_CARD = "requestCardSwipe";
    public static String OPERATION_REQUEST_START_EMV_TRANSACTION = "requestStartEMVTransaction";
    public static String OPERATION_SEND_ARPC = "sendARPC";
    public static String OPERATION_REQUEST_SEND_COMMAND = "requestSendCommand";
    public static String OPERATION_REQUEST_SEND_EXTENDED_COMMAND = "requestSendExtendedCommand";
    public static String OPERATION_REQUEST_PIN = "requestPIN";
    public static String OPERATION_REQUEST_MANUAL_CARD = "requestManualCard";
    public static String OPERATION_REQUEST_SIGNATURE = "requestSignature";
    public static String OPERATION_REQUEST_GET_IMAGE = "requestGetImage";
    public static String OPERATION_REQUEST_USER_AUTHENTICATION = "requestUserAuthentication";
    public static String OPERATION_REQUEST_MAGNEFLEX_FEATURE = "requestMagneFlexFeature";

    /**
     * Returns false for a null or empty param without touching operation, otherwise compares
     * ignoring case; for example ("sendARPC", "SENDARPC") gives true.
     */
    public static boolean IsOperation(String operation, String param)
    {
        boolean isOperation = false;

        if ((param != null) && (!param.isEmpty()))
        {
            isOperation = param.equalsIgnoreCase(operation);
        }

        return isOperation;
    }


    /**
     * Each helper below tests one name; execute, executeRequest and stop use them for dispatch,
     * and the callbacks use them to drop device events that do not belong to this operation.
     */
    public static boolean IsRequestSwipeCardOperation(String param)
    {
        return IsOperation(OPERATION_REQUEST_SWIPE_CARD, param);
    }

    public static boolean IsRequestStartEMVTransactionOperation(String param)
    {
        return IsOperation(OPERATION_REQUEST_START_EMV_TRANSACTION, param);
    }

    public static boolean IsSendARPCOperation(String param)
    {
        return IsOperation(OPERATION_SEND_ARPC, param);
    }

    public static boolean IsRequestSendCommandOperation(String param)
    {
        return IsOperation(OPERATION_REQUEST_SEND_COMMAND, param);
    }

    public static boolean IsRequestSendExtendedCommandOperation(String param)
    {
        return IsOperation(OPERATION_REQUEST_SEND_EXTENDED_COMMAND, param);
    }

    public static boolean IsRequestPINOperation(String param)
    {
        return IsOperation(OPERATION_REQUEST_PIN, param);
    }

    public static boolean IsRequestManualCardOperation(String param)
    {
        return IsOperation(OPERATION_REQUEST_MANUAL_CARD, param);
    }

    public static boolean IsRequestSignatureOperation(String param)
    {
        return IsOperation(OPERATION_REQUEST_SIGNATURE, param);
    }

    public static boolean IsRequestGetImageOperation(String param)
    {
        return IsOperation(OPERATION_REQUEST_GET_IMAGE, param);
    }

    public static boolean IsRequestUserAuthenticationOperation(String param)
    {
        return IsOperation(OPERATION_REQUEST_USER_AUTHENTICATION, param);
    }

    public static boolean IsRequestMagneFlexFeatureOperation(String param)
    {
        return IsOperation(OPERATION_REQUEST_MAGNEFLEX_FEATURE, param);
    }



    /**
     * May be null; every notification path checks it before calling, so with no adapter the
     * results go nowhere.
     */
    private MagneFlexOperationAdapter mOperationAdapter;
    /**
     * Receives this object as its device adapter in each start method, so device events come back
     * to the DeviceAdapter overrides below.
     */
    private DeviceManager mDeviceManager = null;
    private String mDestinationURL;
    /**
     * Raw argument string; besides feeding mParamMap it is also used whole as the ARPC hex, as the
     * extended command and as the command when no key:value pair was parsed.
     */
    private String mReaderArgument;
    /**
     * Appended unchanged as the last field of every result string.
     */
    private String mPassInData;
    /**
     * Kept as text; getCloseDeviceAfter treats only "false", in any case, as a request to keep the
     * device open.
     */
    private String mCloseDeviceAfter;
    /**
     * Held only for callers through getPostData and setPostData; nothing in this class reads it.
     */
    private byte[] mPostData;
    private String mOperation;
    private String mHTTPMethod;
    private boolean mPendingRequest = false;
    /**
     * Set only by stop and never cleared; once true, executeRequest does nothing and CONNECTING,
     * CONNECTED and failure statuses are no longer forwarded.
     */
    private boolean mStoppingOperation = false;
    /**
     * Chooses the delivery path for results: JavaScript callback when true, URL request when
     * false.
     */
    private boolean mIsJSOperation = false;
    /**
     * Empty unless the PPSCRA branch of sendCommand sets it; onDeviceResponseReceived uses it as a
     * prefix filter on responses.
     */
    private String mWaitForReport = "";
    /**
     * Built by saveParams in the constructor, so it is non-null afterwards even when the argument
     * is empty.
     */
    private HashMap<String,String> mParamMap = null;
    /**
     * Refers to this same instance and is what several adapter notifications pass as the
     * operation.
     */
    private MagneFlexOperation mThis = this;

    /**
     * Wait before each device request is sent, counted from when the send method is called.
     */
    private static final long OPERATION_EXECUTION_DELAY = 50; // 50 ms
    /**
     * Wait before startDevice runs after execute.
     */
    private static final long DEVICE_START_DELAY = 100; // 100 ms
    /**
     * Delay before closing the device after an extended command response.
     */
    private static final long DEVICE_CLOSE_DELAY = 1000; // 1 sec.
    /**
     * Delay before closing the device in postProcessPPSCRAOperataion.
     */
    private static final long DEVICE_END_SESSION_CLOSE_DELAY = 1000; // 1 sec.

    /**
     * Fallback given to getTimeLimit when no timeLimit is supplied; used as-is, whereas a supplied
     * value is read as hex.
     */
    public static final int OPERATION_DEFAULT_TIMEOUT = 30;

    /**
     * saveParams runs last because it reads mReaderArgument, which must already be assigned.
     */
    public MagneFlexOperation(DeviceManager deviceManager, MagneFlexOperationAdapter adapter,
                        String operation, String method, String URL, String arg,
                              String passInData, String closeDeviceAfter, boolean isJSOperation)
    {
        mDeviceManager = deviceManager;
        mOperationAdapter = adapter;
        mOperation = operation;
        mHTTPMethod = method;
        mDestinationURL = URL;
        mReaderArgument = arg;
        mPassInData = passInData;
        mCloseDeviceAfter = closeDeviceAfter;
        mIsJSOperation = isJSOperation;
        mPostData = null;
        mPendingRequest = false;
        mStoppingOperation = false;
        saveParams();
    }

    /**
     * True only for "POST" in any case; null, empty or any other method counts as not POST.
     */
    public boolean isPostMethod()
    {
        boolean isPostMethod = false;

        if ((mHTTPMethod != null) && (!mHTTPMethod.isEmpty()))
        {
            isPostMethod = mHTTPMethod.equalsIgnoreCase("POST");
        }

        return isPostMethod;
    }

    public String getOperation()
    {
        return mOperation;
    }

    public String getHTTPMethod()
    {
        return mHTTPMethod;
    }

    public String getDestinationURL()
    {
        return mDestinationURL;
    }

    public String getReaderArgument()
    {
        return mReaderArgument;
    }

    public String getPassInData()
    {
        return mPassInData;
    }

    public byte[] getPostData()
    {
        return mPostData;
    }

    /**
     * Stores the array reference exactly as passed in.
     */
    public void setPostData(byte[] data)
    {
        mPostData = data;
    }

    /**
     * Example: "amount: 1.00, timeLimit:3C" gives {"amount"="1.00", "timelimit"="3C"}, with keys
     * trimmed and lowercased and values trimmed.
     */
    private void saveParams()
    {
        mParamMap = new HashMap<String, String>();

        if ((mReaderArgument != null) && (!mReaderArgument.isEmpty()))
        {
            // Split into key & value pairs
            String[] tokens = mReaderArgument.split(",");

            if (tokens != null)
            {
                // Process each pair
                for(int i = 0;i < tokens.length;i++)
                {
                    String pair = tokens[i];

                    // Only exact two-part tokens are kept: "command:" splits to one element
                    // because trailing empties are dropped, and "a:b:c" splits to three, so both
                    // are skipped.
                    String[] params = pair.split(":");

                    if ((params != null) && (params.length == 2))
                    {
                        // Add this param to the HashMap
                        String key = params[0];
                        // Lowercasing here pairs with the lowercasing in getParamString, so
                        // "cashBack" and "CASHBACK" find the same entry.
                        key = key.trim().toLowerCase();
                        String value = params[1].trim();
                        // A repeated key overwrites the earlier one, so the last occurrence in the
                        // argument wins.
                        mParamMap.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * Returns "" for an absent key, which callers such as getParamInt and getCommand treat as not
     * supplied.
     */
    private String getParamString(String key)
    {
        String value = "";

        if (mParamMap != null)
        {
            key = key.trim().toLowerCase();

            if (mParamMap.containsKey(key))
            {
                value = mParamMap.get(key);
            }
        }

        return value;
    }

    /**
     * Same lookup as the one-argument form but returns def for an absent key; a present key always
     * returns its stored value.
     */
    private String getParamString(String key, String def)
    {
        String value = def;

        if (mParamMap != null)
        {
            key = key.trim().toLowerCase();

            if (mParamMap.containsKey(key))
            {
                value = mParamMap.get(key);
            }
        }

        return value;
    }

    /**
     * A missing or non-numeric value makes parseDouble throw; the stack trace is printed and 0 is
     * returned, so an absent amount reads as 0.0, while "12.50" gives 12.5.
     */
    private Double getParamDouble(String key)
    {
        String value = getParamString(key);

        double doubleValue = 0;

        try
        {
            doubleValue = Double.parseDouble(value);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return doubleValue;
    }

    /**
     * Values are parsed as hexadecimal: "3C" gives 60 and "30" gives 48. An absent key returns def
     * without parsing, and an unparsable value such as "xyz" prints a stack trace and also returns
     * def.
     */
    private int getParamInt(String key, int def)
    {
        String value = getParamString(key);

        int intValue = def;

        try
        {
            if (!value.isEmpty())
            {
                intValue = Integer.parseInt(value, 16);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            intValue = def;
        }

        return intValue;
    }

    /**
     * parseBoolean yields true only for "true" ignoring case; "yes", "1" and an absent key all
     * give false.
     */
    private boolean getParamBoolean(String key)
    {
        String value = getParamString(key);

        boolean boolValue = false;

        try
        {
            boolValue = Boolean.parseBoolean(value);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return boolValue;
    }

    private Double getAmount()
    {
        return getParamDouble("amount");
    }

    private Double getCashback()
    {
        // The key is lowercased on lookup, so an argument spelled "CashBack:2.00" still matches.
        return getParamDouble("cashBack");
    }

    /**
     * def is returned unchanged when the key is missing, but a supplied value goes through hex
     * parsing.
     */
    private int getTimeLimit(int def)
    {
        return getParamInt("timeLimit", def);
    }

    private String getCardType()
    {
        // The defaults here and in the next getters apply only when the key is absent; a key
        // present with a value always wins.
        return getParamString("cardType", "00");
    }

    private String getOption()
    {
        return getParamString("option");
    }

    private String getTransactionType()
    {
        return getParamString("transactionType", "00");
    }

    private String getCurrencyCode()
    {
        return getParamString("currencyCode", "0840");
    }
    /**
     * Default 8 and, below, minimum default 4; supplied values are hex, so "0C" means 12.
     */
    private int getMaxPINLength()
    {
        return getParamInt("maxpinlength", 0x08);
    }

    private int getMinPINLength()
    {
        return getParamInt("minpinlength", 0x04);
    }

    private int getPINMode()
    {
        return getParamInt("pinmode", 0x00);
    }

    private int getPINOption()
    {
        return getParamInt("pinOption", 0x00);
    }

    private String getReserved()
    {
        return getParamString("reserved");
    }

    /**
     * Read by postProcessPPSCRAOperataion to decide whether to end the device session at once.
     */
    private boolean getEndSession()
    {
        return getParamBoolean("endSession");
    }

    /**
     * Only the parameter is read here; startEMVTransaction can also turn quick chip mode on from
     * the reserved field.
     */
    private boolean getQuickChipMode()
    {
        return getParamBoolean("quickChipMode");
    }

    /**
     * Defaults to true, so the device is closed after the operation unless the argument is exactly
     * "false" in some case.
     */
    private boolean getCloseDeviceAfter()
    {
        boolean closeDevice = true;

        if ((mCloseDeviceAfter != null) && (!mCloseDeviceAfter.isEmpty()))
        {
            closeDevice = mCloseDeviceAfter.toLowerCase().equalsIgnoreCase("false") ? false : true;
        }

        return closeDevice;
    }

    /**
     * When no pair was parsed the whole argument is the command, so "C10102" is returned as is;
     * "command:C10102,timeLimit:0A" gives "C10102", while "C1:02" parses as key "c1" and gives "".
     */
    private String getCommand()
    {
        String command = "";

        if (mParamMap.isEmpty())
        {
            command = mReaderArgument;
        }
        else
        {
            command = getParamString("command");
        }

        return command;
    }

    private String getCommandType()
    {
        return getParamString("commandType");
    }

    private String getWaitForReport()
    {
        return getParamString("waitForReport");
    }

    /**
     * Flag first, so connection events that arrive after this call are ignored rather than
     * starting a new request.
     */
    public void stop()
    {
        mStoppingOperation = true;

        // EMV start and ARPC operations go through cancelPayment; all other operations through
        // stopPayment.
        if (MagneFlexOperation.IsRequestStartEMVTransactionOperation(mOperation) ||
            MagneFlexOperation.IsSendARPCOperation(mOperation))
        {
            mDeviceManager.cancelPayment();
        }
        else
        {
            mDeviceManager.stopPayment();
        }
    }

    /**
     * Image and user-authentication requests need no device and go straight to the adapter; every
     * other operation connects first, and the request itself runs later from executeRequest.
     */
    public void execute()
    {
        if (MagneFlexOperation.IsRequestGetImageOperation(mOperation))
        {
            sendRequestGetImage();
        }
        else if (MagneFlexOperation.IsRequestUserAuthenticationOperation(mOperation))
        {
            sendRequestUserAuthentication();
        }
        else
        {
            // Start Device
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper, so startDevice always runs on the UI thread after the
            // start delay even when execute is called elsewhere.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    startDevice();
                }
            }, getStartDelay());
        }
    }

    /**
     * Called from onDeviceStatus on CONNECTED. Operations without a branch here, such as the
     * MagneFlex feature request, do nothing once connected.
     */
    public void executeRequest()
    {
        if (!mStoppingOperation)
        {
            if (MagneFlexOperation.IsRequestSwipeCardOperation(mOperation))
            {
                startTransaction();
            }
            else if (MagneFlexOperation.IsRequestStartEMVTransactionOperation(mOperation))
            {
                startEMVTransaction();
            }
            else if (MagneFlexOperation.IsSendARPCOperation(mOperation))
            {
                // The ARPC is taken from the whole reader argument as hex, not from the parameter
                // map.
                setARPCResponse(mReaderArgument);
            }
            else if (MagneFlexOperation.IsRequestSendCommandOperation(mOperation))
            {
                sendCommand();
            }
            else if (MagneFlexOperation.IsRequestSendExtendedCommandOperation(mOperation))
            {
                sendExtendedCommand();
            }
            else if (MagneFlexOperation.IsRequestPINOperation(mOperation))
            {
                sendRequestPIN();
            }
            else if (MagneFlexOperation.IsRequestManualCardOperation(mOperation))
            {
                sendRequestManualCard();
            }
            else if (MagneFlexOperation.IsRequestSignatureOperation(mOperation))
            {
                sendRequestSignature();
            }
        }
    }

    protected long getOperationExecutionDelay()
    {
        return OPERATION_EXECUTION_DELAY;
    }

    protected long getStartDelay()
    {
        return DEVICE_START_DELAY;
    }

    /**
     * The adapter hears about the command at once; the device call itself runs on the main looper
     * after the execution delay.
     */
    protected void sendCommand()
    {
        Log.i(TAG, "sendCommand: Started");

        if (mOperationAdapter != null)
        {
            // Notify MagneFlexOperationAdapter
            String commandId = getCommand();
            mOperationAdapter.onSendingCommand(this, commandId);
        }

        // Send Command
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The PPSCRA branch reads "command" from the map directly, without the
                // whole-argument fallback that getCommand applies on the other branch.
                if (mDeviceManager.isPPSCRADevice())
                {
                    String command = getParamString("command");
                    String commandType = getParamString("commandType");
                    // Stored here so onDeviceResponseReceived can hold back responses until one
                    // starts with this prefix; the other branch leaves it empty, so every response
                    // goes through.
                    mWaitForReport = getParamString("waitForReport");

                    Log.i(TAG, "*** sendSpecialCommand: " + command);
                    mDeviceManager.sendSpecialCommand(getTimeLimit(OPERATION_DEFAULT_TIMEOUT), commandType, command);
                }
                else
                {
                    String data = getCommand();

                    Log.i(TAG, "*** sendCommand: " + data);
                    mDeviceManager.sendCommand(getTimeLimit(OPERATION_DEFAULT_TIMEOUT), data);
                }
            }
        }, getOperationExecutionDelay());
    }

    /**
     * The whole reader argument is sent as the extended command; the reply arrives in
     * onDeviceExtendedResponse.
     */
    protected void sendExtendedCommand()
    {
        if (mOperationAdapter != null)
        {
            // Notify MagneFlexOperationAdapter
            String commandId = getCommand();
            mOperationAdapter.onSendingExtendedCommand(this, commandId);
        }

        // Send Extended Command
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mDeviceManager.sendExtendedCommand(getTimeLimit(OPERATION_DEFAULT_TIMEOUT), mReaderArgument);
            }
        }, getOperationExecutionDelay());
    }

    /**
     * All PIN settings come from the map as hex with the defaults shown in their getters, read
     * when the delayed task runs.
     */
    protected void sendRequestPIN()
    {
        // Get PIN
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                int timeLimit = getTimeLimit(OPERATION_DEFAULT_TIMEOUT);
                int minPINLength = getMinPINLength();
                int maxPINLength = getMaxPINLength();
                int pinMode = getPINMode();
                int pinOption = getPINOption();
                mDeviceManager.requestPIN(timeLimit, minPINLength, maxPINLength, pinMode, pinOption);
            }
        }, getOperationExecutionDelay());
    }

    /**
     * Only the time limit is taken from the arguments; the card data returns through onPPSCRAData.
     */
    protected void sendRequestManualCard()
    {
        // Manual Card Entry
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mDeviceManager.requestManualCard(getTimeLimit(OPERATION_DEFAULT_TIMEOUT));
            }
        }, getOperationExecutionDelay());
    }

    /**
     * The signature returns through onSignatureData.
     */
    protected void sendRequestSignature()
    {
        // Get Signature
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mDeviceManager.requestSignature(getTimeLimit(OPERATION_DEFAULT_TIMEOUT));
            }
        }, getOperationExecutionDelay());
    }

    /**
     * No device is started; the result is reported through onImageData, which formats it with
     * sendRequestImageResult.
     */
    protected void sendRequestGetImage()
    {

        if (mOperationAdapter != null)
        {
            mOperationAdapter.onRequestGetImage(this);
        }
    }

    /**
     * The result is reported through onUserAuthentication.
     */
    protected void sendRequestUserAuthentication()
    {
        if (mOperationAdapter != null)
        {
            mOperationAdapter.onRequestUserAuthentication(this);
        }
    }

    protected void sendDeviceStatus(DeviceStatus status)
    {
        if (mOperationAdapter != null)
        {
            mOperationAdapter.onDeviceStatus(this, status);
        }
    }

    public void sendDisplayMessage(String message)
    {
        if (mOperationAdapter != null)
        {
            mOperationAdapter.onDisplayMessage(mThis, message);
        }
    }

    /**
     * The adapter is registered before the device starts, so the connection status callbacks that
     * trigger executeRequest reach this object.
     */
    public void startDevice()
    {
        if (mDeviceManager != null)
        {
            mDeviceManager.setDeviceAdapter(this);
            mDeviceManager.startDevice();
        }
    }

    /**
     * Card data from the swipe returns through onSCRAData or onPPSCRAData.
     */
    public void startTransaction()
    {
        if (mDeviceManager != null)
        {
            mDeviceManager.setDeviceAdapter(this);
            mDeviceManager.startPayment(getTimeLimit(OPERATION_DEFAULT_TIMEOUT));
        }
    }

    /**
     * Amount and cashback default to 0.0, card type and transaction type to "00", currency code to
     * "0840", when their keys are absent.
     */
    public void startEMVTransaction()
    {
        if (mDeviceManager != null)
        {
            mDeviceManager.setDeviceAdapter(this);

            double amount = getAmount();
            double cashback = getCashback();
            // The EMV start always uses 60 here; the timeLimit parameter is not read on this path.
            int timeLimit = 60;
            String cardType = getCardType();
            String option = getOption();
            String transactionType = getTransactionType();
            String currencyCode = getCurrencyCode();
            boolean quickChipMode = getQuickChipMode();

            // Check the reserved field
            String reserved = getReserved();

            // Example: a 32-character reserved value ending in "01" forces quick chip mode on even
            // when quickChipMode is false or absent; 31 characters, or an ending of "00", leaves
            // the parameter's value.
            if ((reserved != null) && (reserved.length() == 32) && (reserved.endsWith("01")))
            {
                quickChipMode = true;
            }

            // Start the EMV transaction
            mDeviceManager.startEMVPayment(amount, cashback, timeLimit, cardType, option, transactionType, currencyCode, quickChipMode);
        }
    }

    /**
     * Forwards the user's answer to a selection the device asked for through
     * onUserSelectionRequest.
     */
    public void setUserSelection(byte status, byte selection)
    {
        if (mDeviceManager != null)
        {
            mDeviceManager.setUserSelectionResult(status, selection);
        }
    }

    /**
     * Converts the hex text to bytes before handing it to the device as the acquirer response.
     */
    public void setARPCResponse(String arpc)
    {
        if (mDeviceManager != null)
        {
            byte[] arpcData = MTParser.getByteArrayFromHexString(arpc);
            mDeviceManager.setAcquirerResponse(arpcData);
        }
    }

    /**
     * Errors always go by URL request, even for JS operations, and only when an adapter exists.
     */
    public void sendError(String errorCode, String errorMessage)
    {
        String postData = "opType=" + this.getOperation() + "&"
                + "errorCode=" + errorCode + "&"
                + "errorMessage=" + errorMessage + "&"
                + "passInData=" + mPassInData;

        if (mOperationAdapter != null)
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }
    }

    /**
     * In the POST branch Data.length() is read, so Data must be non-null there; for other methods
     * the whole string is logged.
     */
    public void sendURLRequest(String URL, String Data, boolean isPostMethod)
    {
        Log.i(TAG, "sendURLRequest: URL=" + URL);
        Log.i(TAG, "sendURLRequest: IsPost=" + isPostMethod);

        if (isPostMethod)
        {
            Log.i(TAG, "sendURLRequest: Data Size=" + Data.length());
        }
        else
        {
            Log.i(TAG, "sendURLRequest: Params=" + Data);
        }

        if (mOperationAdapter != null)
        {
            mOperationAdapter.onURLRequest(mThis, URL, Data, isPostMethod);
        }
    }

    public void sendJSCallback(String callback, String data)
    {
        Log.i(TAG, "sendJSCallback: Function=" + callback);
        Log.i(TAG, "sendJSCallback: Data=" + data);

        if (mOperationAdapter != null)
        {
            mOperationAdapter.onSendJSCallback(callback, data);
        }
    }

    /**
     * Every result string below carries the operation type first and passInData last; success
     * results fix operationStatus and errorCode at 0.
     */
    public void sendCardData(String data)
    {
        String postData = "opType=CARD_SWIPE&"
                + "CardDataIn=" + data + "&"
                + "operationStatus=0&"
                + "errorCode=0&"
                + "errorMessage=OK&"
                + "passInData=" + mPassInData;

        if (mIsJSOperation)
        {
            sendJSCallback("onDataReceived", postData);
        }
        else
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }
    }

    /**
     * quickChipMode here reflects only the parameter; when the reserved field forced it on, the
     * device ran in quick chip mode but this field still reports the parameter's value.
     */
    public void sendARQCData(String data)
    {
        String postData = "opType=EMV_ARQC&"
                + "arqcData=" + data + "&"
                + "operationStatus=0&"
                + "errorCode=0&"
                + "errorMessage=OK&"
                + "quickChipMode=" + this.getQuickChipMode() + "&"
                + "passInData=" + mPassInData;

        if (mIsJSOperation)
        {
            sendJSCallback("onDeviceARQC", postData);
        }
        else
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }
    }

    /**
     * Batch data arrives from onTransactionResult as hex.
     */
    public void sendBatchData(String data)
    {
        String postData = "opType=EMV_TRANS_RESULT&"
                + "batchData=" + data + "&"
                + "operationStatus=0&"
                + "errorCode=0&"
                + "errorMessage=OK&"
                + "passInData=" + mPassInData;

        if (mIsJSOperation)
        {
            sendJSCallback("onDeviceTransactionResult", postData);
        }
        else
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }

    }

    /**
     * Both values come from onPINData as hex.
     */
    public void sendPINResult(String pinKSN, String pinEPB)
    {
        String postData = "opType=PIN_RESULT&"
                + "pinKSN=" + pinKSN + "&"
                + "pinEPB=" + pinEPB + "&"
                + "operationStatus=0&"
                + "errorCode=0&"
                + "errorMessage=OK&"
                + "passInData=" + mPassInData;

        if (mIsJSOperation)
        {
            sendJSCallback("onDevicePINData", postData);
        }
        else
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }

    }

    /**
     * This result uses the field name "cardDataIn", whereas sendCardData uses "CardDataIn".
     */
    public void sendManualCardResult(String data)
    {
        String postData = "opType=CARD_MANUAL_RESULT&"
                + "cardDataIn=" + data + "&"
                + "operationStatus=0&"
                + "errorCode=0&"
                + "errorMessage=OK&"
                + "passInData=" + mPassInData;

        if (mIsJSOperation)
        {
            sendJSCallback("onDeviceManualEntry", postData);
        }
        else
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }
    }

    /**
     * For JS operations nothing is sent for this result; only the URL path delivers it, and the
     * same holds for the image and authentication results below.
     */
    public void sendSignatureResult(String data)
    {
        String postData = "opType=SIGNATURE_RESULT&"
                + "signatureDataIn=" + data + "&"
                + "operationStatus=0&"
                + "errorCode=0&"
                + "errorMessage=OK&"
                + "passInData=" + mPassInData;

        if (!mIsJSOperation)
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }
    }

    public void sendRequestImageResult(String data)
    {
        String postData = "opType=REQUEST_IMAGE_RESULT&"
                + "ImageDataIn=" + data + "&"
                + "operationStatus=0&"
                + "errorCode=0&"
                + "errorMessage=OK&"
                + "passInData=" + mPassInData;

        if (!mIsJSOperation)
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }
    }

    public void sendUserAuthenticationResult(boolean result)
    {
        String postData = "opType=USER_AUTHENTICATION_RESULT&"
                + "UserAuthenticationResult=" + (result?"true":"false") + "&"
                + "operationStatus=0&"
                + "errorCode=0&"
                + "errorMessage=OK&"
                + "passInData=" + mPassInData;

        if (!mIsJSOperation)
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }
    }

    /**
     * commandID is recomputed with getCommand, so it follows the same whole-argument fallback as
     * the sent command.
     */
    public void sendCommandResponse(String response)
    {
        String postData = "opType=SEND_COMMAND_RESULT&"
                + "operationStatus=0&"
                + "errorCode=0&"
                + "errorMessage=OK" + "&"
                + "commandID=" + getCommand() + "&"
                + "commandResult=" + response + "&"
                + "passInData=" + mPassInData;

        if (mIsJSOperation)
        {
            sendJSCallback("onDeviceResponse", postData);
        }
        else
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }
    }

    public void sendExtendedCommandResponse(String response)
    {
        // Drops the first eight characters of the device response; a response shorter than eight
        // characters makes substring throw StringIndexOutOfBoundsException.
        response = response.substring(8);

        String postData = "opType=SEND_EXTENDED_COMMAND_RESULT&"
                + "operationStatus=0&"
                + "errorCode=0&"
                + "errorMessage=OK" + "&"
                + "commandID=" + mReaderArgument + "&"
                + "commandResult=" + response + "&"
                + "passInData=" + mPassInData;

        if (mIsJSOperation)
        {
            sendJSCallback("onDeviceExtendedResponse", postData);
        }
        else
        {
            sendURLRequest(mDestinationURL, postData, isPostMethod());
        }
    }

    /**
     * The adapter shows the choices; the answer returns through setUserSelection.
     */
    public void sendUserSelectionRequest(byte[] userSelectionData)
    {
        if (mOperationAdapter != null)
        {
            mOperationAdapter.onUserSelectionRequest(mThis, userSelectionData);
        }
    }







    protected void sendPaymentInfoStatus(PaymentInfoStatus status)
    {
        if (mOperationAdapter != null)
        {
            mOperationAdapter.onPaymentStatus(mThis, status);
        }
    }

    /**
     * Drives the connection steps: connecting and connected are reported only while the operation
     * is not stopping, and connected also starts the request.
     */
    @Override
    public void onDeviceStatus(DeviceStatus status)
    {
        Log.i(TAG, "onDeviceStatus: " + status.toString());

        switch (status)
        {
            case CONNECTING :
            {
                if (!mStoppingOperation)
                {
                    sendDeviceStatus(status);
                }
                break;
            }

            case CONNECTED :
            {
                if (!mStoppingOperation)
                {
                    sendDeviceStatus(status);
                    // The status goes to the adapter before the request runs, so it sees CONNECTED
                    // ahead of any result.
                    executeRequest();
                }
                break;
            }

            // Disconnect statuses are forwarded even after stop, so the adapter still learns when
            // the device goes away.
            case DISCONNECTING :
            case DISCONNECTED :
            {
                sendDeviceStatus(status);

                break;
            }

            // Failure statuses are reported and the payment stopped, unless stop was already
            // called.
            case UNAVAILABLE :
            case DENIED :
            case UNREACHABLE :
            case POWER_LOW :
            case NOT_PAIRED :
            {
                if (!mStoppingOperation)
                {
                    sendDeviceStatus(status);
                    mDeviceManager.stopPayment();
                }
            }
        }
    }

    /**
     * Only error-type statuses are handled; the device is closed before the adapter is told, and
     * any other status is ignored.
     */
    @Override
    public void onPaymentInfoStatus(PaymentInfoStatus status)
    {
        switch (status)
        {
            case ERROR :
            case FEATURE_NOT_SUPPORTED :
            {
                mDeviceManager.closeDevice();
                sendPaymentInfoStatus(status);
                break;
            }

            case TRANSACTION_ERROR:
            {
                mDeviceManager.closeDevice();
                sendPaymentInfoStatus(status);
                break;
            }

        }
    }

    /**
     * Swipe data is turned into a TLV string, reported, and then the payment is stopped so the
     * reader stops waiting for another card.
     */
    @Override
    public void onSCRAData(IMTCardData cardData)
    {
        String cardTLV = MTPayloadBuilder.buildTLVPayload(cardData);
        sendCardData(cardTLV);
        mDeviceManager.stopPayment();
    }

    /**
     * Runs after a result has been sent: ends the session at once when endSession is true, then
     * closes the device after one second unless the close flag is "false".
     */
    protected void postProcessPPSCRAOperataion()
    {
        if (getEndSession())
        {
            // End Session immediately
            mDeviceManager.endSessionNow();
        }

        if (getCloseDeviceAfter())
        {
            // Close Device Delayed
            mDeviceManager.delayedCloseDevice(DEVICE_END_SESSION_CLOSE_DELAY);
        }
    }

    /**
     * A manual card operation reports through sendManualCardResult and ends or closes per the
     * arguments; any other operation is treated as a swipe and only stops the payment.
     */
    @Override
    public void onPPSCRAData(CardDataInfo cardDataInfo)
    {
        String cardTLV = MTPayloadBuilder.buildPPTLVPayload(cardDataInfo);

        if (MagneFlexOperation.IsRequestManualCardOperation(mOperation))
        {
            // Send Manual Card Result
            sendManualCardResult(cardTLV);

            // Post Payment Operation (End Session and/or Close Device)
            postProcessPPSCRAOperataion();
        }
        else
        {
            // Send Card Data
            sendCardData(cardTLV);

            // Stop Payment
            mDeviceManager.stopPayment();
        }
    }

    @Override
    public void onTransactionStatus(byte[] data)
    {
        processTransactionStatus(data);
     }

    /**
     * Only the chip-inserted case is acted on: at least two bytes with the first equal to 0x01
     * tell the adapter a chip card was inserted.
     */
    protected void processTransactionStatus(byte[] data)
    {
        if (data != null)
        {
            if ((data.length > 1) && (data[0] == 0x01)) // 0x01==TRANSSTATUS_INSERTED
            {
                if (mOperationAdapter != null)
                {
                    mOperationAdapter.onChipCardInserted(this);
                }
            }

            if (data.length >= 3)
            {
                // Status byte is read but not acted upon
                byte status = data[2];
            }
        }
    }

    /**
     * The message text is decoded from the payload starting at offset 0 and passed to the adapter
     * for display.
     */
    @Override
    public void onDisplayMessageRequest(byte[] data)
    {
        String displayMessage = MTParser.getTextString(data, 0);
        sendDisplayMessage(displayMessage);
    }

    @Override
    public void onUserSelectionRequest(byte[] userSelectionData)
    {
        sendUserSelectionRequest(userSelectionData);
    }

    /**
     * The ARQC bytes are sent on as hex; the host replies through a sendARPC operation, which
     * hands the hex back to setARPCResponse.
     */
    @Override
    public void onARQCReceived(byte[] arqcBytes)
    {
        String arqcHex = MTParser.getHexString(arqcBytes);
        sendARQCData(arqcHex);
    }

    /**
     * Results are reported only for EMV start or ARPC operations; after sending, the payment is
     * stopped.
     */
    @Override
    public void onTransactionResult(byte[] batchBytes)
    {
        if (MagneFlexOperation.IsSendARPCOperation(mOperation) ||
            MagneFlexOperation.IsRequestStartEMVTransactionOperation(mOperation))
        {
            String batchHex = MTParser.getHexString(batchBytes);
            sendBatchData(batchHex);
            mDeviceManager.stopPayment();
        }
    }

    /**
     * PIN data is ignored unless this is a PIN operation; when it is, both parts are sent as hex
     * and the session is ended or closed per the arguments.
     */
    @Override
    public void onPINData(byte[] pinKSN, byte[] pinEPB)
    {
        if (MagneFlexOperation.IsRequestPINOperation(mOperation))
        {
            String pinKSNHex = MTParser.getHexString(pinKSN);
            String pinEPBHex = MTParser.getHexString(pinEPB);

            sendPINResult(pinKSNHex, pinEPBHex);
            postProcessPPSCRAOperataion();
        }
    }

    /**
     * Signature data is handled only for a signature operation, then the session is ended or
     * closed per the arguments.
     */
    @Override
    public void onSignatureData(byte[] signatureBytes)
    {
        if (MagneFlexOperation.IsRequestSignatureOperation(mOperation))
        {
            String signatureHex = MTParser.getHexString(signatureBytes);

            sendSignatureResult(signatureHex);
            postProcessPPSCRAOperataion();
        }
    }

    /**
     * Only send-command operations report responses; with a report filter set, responses that do
     * not match are held back and the operation keeps waiting.
     */
    @Override
    public void onDeviceResponseReceived(String response)
    {
        Log.i(TAG, "Response=" + response);

        if (MagneFlexOperation.IsRequestSendCommandOperation(mOperation))
        {
            boolean sendResponse = true;

            if (!mWaitForReport.isEmpty())
            {
                sendResponse = false;

                Log.i(TAG, "WaitForReport=" + mWaitForReport);

                // Prefix match ignoring case: with filter "0a", response "0A1234" is sent, while
                // "0B1234" is held back.
                if (response.toUpperCase().startsWith(mWaitForReport.toUpperCase()))
                {
                    sendResponse = true;
                    Log.i(TAG, "*** FOUND WaitForReport=" + mWaitForReport);
                }
            }

            if (sendResponse)
            {
                sendCommandResponse(response);

                // Only PPSCRA devices get the end-session and close step after a command response;
                // other devices stay open.
                if (mDeviceManager.isPPSCRADevice())
                {
                    postProcessPPSCRAOperataion();
                }
            }
        }
    }

    /**
     * The response is reported first, then the device closes after one second unless the close
     * flag is "false".
     */
    @Override
    public void onDeviceExtendedResponse(String response)
    {
        if (MagneFlexOperation.IsRequestSendExtendedCommandOperation(mOperation))
        {
            sendExtendedCommandResponse(response);

            if (getCloseDeviceAfter())
            {
                // Close Device Delayed
                mDeviceManager.delayedCloseDevice(DEVICE_CLOSE_DELAY);
            }
        }
    }

    /**
     * Both handled statuses report error code "103" and differ only in message; other statuses are
     * ignored.
     */
    @Override
    public void onOperationStatus(OperationStatus status)
    {
        switch (status)
        {
            case TIME_OUT:
            {
                sendError("103", "Operation Timed Out");
                break;
            }

            case INVALID_COMMAND:
            {
                sendError("103", "Invalid Command");
                break;
            }
        }
    }

    /**
     * Completes a get-image operation by reporting the Base64 text as given.
     */
    public void onImageData(String base64ImageText)
    {
        sendRequestImageResult(base64ImageText);
    }

    /**
     * Completes a user-authentication operation; the result is written as "true" or "false".
     */
    public void onUserAuthentication(boolean result)
    {
        sendUserAuthenticationResult(result);
    }



}
