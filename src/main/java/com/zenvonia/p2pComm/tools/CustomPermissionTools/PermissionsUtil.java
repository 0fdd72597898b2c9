/*
 * A request first checks each permission against the context. If any is missing and the context is
 * an Activity, a headless RequestFragment is added to it; the fragment asks the system, reports
 * the answer to the listener and removes itself. The listener therefore hears back either at once
 * or later, through the fragment's result callback.
 */
package com.zenvonia.p2pComm.tools.CustomPermissionTools;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {
	/**
	 * Tells the listener at once when every permission is held; otherwise asks the user (context
	 * must then be an Activity) and tells the listener the answer.
	 */
	public static void requestPermission(Context context, final PermissionListener listener, final String[] permissions) {
		final List<String> missing = new ArrayList<String>();
		// Context.checkSelfPermission needs API level 23 or later.
		for (String p : permissions)
			if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		if (missing.isEmpty()) {
			// The full input array is reported, including permissions that were already held
			// before the call.
			listener.onPermissionGranted(permissions);
			return;
		}
		if (!(context instanceof Activity)) {
			// Only an Activity can host the asking fragment, so for other contexts the missing
			// permissions are reported as denied without a prompt.
			listener.onPermissionDenied(missing.toArray(new String[0]));
			return;
		}
		// The request data goes into plain fields; commitAllowingStateLoss then adds the fragment
		// even after the activity has saved its state, and the fragment's onCreate starts the
		// request.
		RequestFragment fragment = new RequestFragment();
		fragment.listener = listener;
		fragment.permissions = permissions;
		fragment.missing = missing.toArray(new String[0]);
		((Activity) context).getFragmentManager().beginTransaction().add(fragment, "PermissionsUtil").commitAllowingStateLoss();
	}

	/**
	 * A view-less fragment that asks for the permissions and receives the answer.
	 */
	public static class RequestFragment extends Fragment {
		PermissionListener listener;
		String[] permissions;
		String[] missing;

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A fragment that the system re-creates comes from the no-argument constructor with
			// these fields unset, so it removes itself without asking.
			if (missing == null)
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			else
				requestPermissions(missing, 1);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
			List<String> denied = new ArrayList<String>();
			// grantResults lines up index by index with perms, so each refused entry is collected
			// by name.
			for (int i = 0; i < perms.length; i++)
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
					denied.add(perms[i]);
			if (denied.isEmpty())
				listener.onPermissionGranted(permissions);
			else
				listener.onPermissionDenied(denied.toArray(new String[0]));
			// Removing the fragment after it reports leaves the activity without it; a later
			// request adds a fresh one.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
