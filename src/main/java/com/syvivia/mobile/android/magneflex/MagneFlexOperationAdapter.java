/*
 * Callback interface for events tied to a MagneFlexOperation: requests for a user selection,
 * messages to display, device and payment status, chip insertion, swipe errors, image and user
 * authentication requests, commands being sent, and URL requests. Every method except
 * onSendJSCallback receives the operation that raised the event, so one listener can serve several
 * operations.
 */
package com.syvivia.mobile.android.magneflex;

public interface MagneFlexOperationAdapter
{
	abstract public void onUserSelectionRequest(MagneFlexOperation MagneFlexOperation, byte[] options);
	abstract public void onDisplayMessage(MagneFlexOperation MagneFlexOperation, String message);
	abstract public void onDeviceStatus(MagneFlexOperation MagneFlexOperation, DeviceStatus deviceStatus);
	abstract public void onChipCardInserted(MagneFlexOperation MagneFlexOperation);
	abstract public void onPaymentStatus(MagneFlexOperation MagneFlexOperation, PaymentInfoStatus paymentInfoStatus);
	abstract public void onCardSwipeError(MagneFlexOperation MagneFlexOperation);
	abstract public void onRequestGetImage(MagneFlexOperation MagneFlexOperation);
	abstract public void onRequestUserAuthentication(MagneFlexOperation MagneFlexOperation);
	abstract public void onSendingCommand(MagneFlexOperation magneFlexOperation, String command);
	abstract public void onSendingExtendedCommand(MagneFlexOperation magneFlexOperation, String command);
	abstract public void onURLRequest(MagneFlexOperation magneFlexOperation, String url, String urlParameters, boolean isPostMethod);
	abstract public void onSendJSCallback(String callback, String result);
}
