package com.syvivia.mobile.android.magneflex;

import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.ppscra.CardDataInfo;

/**
 * Callbacks of DeviceManager: connection state, card data from a card reader or a PIN pad, the
 * steps of an EMV transaction, PIN, signature and command responses. All arrive on the main thread.
 */
public interface DeviceAdapter
{
	abstract public void onDeviceStatus(DeviceStatus status);
	abstract public void onPaymentInfoStatus(PaymentInfoStatus status);
	abstract public void onOperationStatus(OperationStatus status);
	abstract public void onSCRAData(IMTCardData cardData);
	abstract public void onPPSCRAData(CardDataInfo cardDataInfo);
	abstract public void onTransactionStatus(byte[] data);
	abstract public void onDisplayMessageRequest(byte[] data);
	abstract public void onUserSelectionRequest(byte[] data);
	abstract public void onARQCReceived(byte[] data);
	abstract public void onTransactionResult(byte[] data);
	abstract public void onPINData(byte[] pinKSN, byte[] pinEPB);
	abstract public void onSignatureData(byte[] data);
	abstract public void onDeviceResponseReceived(String response);
	abstract public void onDeviceExtendedResponse(String response);
}
