/*
 * Callbacks of PermissionsUtil: granted receives the whole requested array, denied only the
 * refused permissions.
 */
package com.zenvonia.p2pComm.tools.CustomPermissionTools;

public interface PermissionListener {
	void onPermissionGranted(String[] permissions);

	void onPermissionDenied(String[] permissions);
}
