/*
 * Checks READ_CONTACTS against the context given at construction and, only when it is denied,
 * requests it with request code 1.
 */
package com.syvivia.mobile.android.magneflex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Requests READ_CONTACTS on the Activity the app hands it as context; the result goes to that
 * Activity, which may pass it on to onRequestPermissionsResult here.
 */
public class PermissionManager extends Activity implements
		ActivityCompat.OnRequestPermissionsResultCallback {
	private static final int PERMISSION_REQUEST_CODE = 1;
	private int apiLevel;
	private Context mContext;

	/**
	 * The context must be an Activity, because requestContactPermission casts it to one.
	 */
	public PermissionManager(Context mContext) {
		this.mContext = mContext;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public void checkPermissionContact() {

		apiLevel = Build.VERSION.SDK_INT;
		if (ContextCompat.checkSelfPermission(mContext,
				Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {

			requestContactPermission();

		}

	}

	public void requestContactPermission() {

		// Whether or not a rationale is suggested, the same single-permission request is made.
		if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
				Manifest.permission.READ_CONTACTS)) {

			ActivityCompat.requestPermissions((Activity) mContext,
					new String[] { Manifest.permission.READ_CONTACTS},
					PERMISSION_REQUEST_CODE);
		} else {

			
			ActivityCompat.requestPermissions((Activity) mContext,
					new String[] { Manifest.permission.READ_CONTACTS},
					PERMISSION_REQUEST_CODE);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {


		// Only request code 1 is handled; other codes pass through with no effect.
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE:
			// An empty result array, as after an interrupted request, is treated like a denial and
			// shows the toast.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if( ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED  &&ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
				{
				}
			} else {
				Toast.makeText(mContext, "permission denied", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
}
