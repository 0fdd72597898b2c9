/*
 * Drives P2PCamManager over the devices that nvcP2PComm simulates. Cameras saved through
 * P2PTestBase.start are loaded and linked, and each test checks the status, error code and
 * counters that every link outcome leaves. Link results come on the library's worker thread and
 * through the main looper, so the tests poll with online and waitFor instead of asserting straight
 * after a call. The tests also cover re-linking after a saved password changes, adding and
 * deleting cameras, and the LAN search with Wi-Fi setup of a camera on its own access point.
 */
package com.zenvonia.p2pComm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class P2PCamManagerTest extends P2PTestBase {

	/**
	 * A UID that no device answers to, so its link is expected to end as not found.
	 */
	static final String UNKNOWN = "ZVNCAM-000000000099-NOSUCH";

	@Test
	public void savedCamerasConnectInSavedOrder() {
		// getCam indexes follow the order the UIDs were saved in, and an index past the end gives
		// null.
		start(PTZ, PWDCAM, UNKNOWN);
		assertEquals(3, mgr.getCamCount());
		final P2PCam ptz = mgr.getCam(0), pwd = mgr.getCam(1), unknown = mgr.getCam(2);
		assertEquals(PTZ, ptz.getUID());
		assertEquals(UNKNOWN, unknown.getUID());
		assertSame(pwd, mgr.getCamera(pwd.getCamId()));
		assertSame(pwd, mgr.findDevice(PWDCAM));
		assertNull(mgr.getCam(3));

		// online waits for the link and at least two command replies, so the type and status
		// checks below see the device info.
		online(PTZ);
		assertEquals(1, ptz.getConnStatus());
		assertEquals(ctx.getString(R.string.p2p_status_online), ptz.getStatusText());
		assertTrue(ptz.getDataRecvCount() >= 1); // its picture came with the link
		assertTrue(ptz.isVideoReady());
		assertEquals(P2PDataDevInfo.TYPE_IRCAM, ptz.getDevType());

		// PWDCAM is saved with the default password, and the test expects the device to refuse it:
		// status 2, ERR_PWD and no command replies.
		waitFor(() -> pwd.getConnStatus() == 2);
		assertFalse(pwd.isOnline());
		assertEquals(ctx.getString(R.string.stralm_PwdError), pwd.getStatusText());
		assertEquals(P2PCam.ERR_PWD, pwd.getErrorCode());
		assertEquals(0, pwd.getCmdRecvCount());

		// The unknown UID is expected to end at status 0 with ERR_NOT_FOUND, and with no link up
		// setSwitchOn must return false.
		waitFor(() -> unknown.getErrorCode() == P2PCam.ERR_NOT_FOUND);
		assertEquals(ctx.getString(R.string.p2p_err_notfound), unknown.getStatusText());
		assertFalse(unknown.isOnline());
		assertEquals(0, unknown.getConnStatus());
		assertEquals(0, unknown.getCmdRecvCount());
		assertEquals(0, unknown.getDataRecvCount());
		assertFalse(unknown.setSwitchOn(true));
	}

	@Test
	public void passwordCorrectedOrChangedReconnects() {
		start(PWDCAM);
		final P2PCam cam = mgr.getCam(0);
		waitFor(() -> cam.getConnStatus() == 2);
		// Saving the corrected password through the manager must re-link the same P2PCam object
		// without adding a camera.
		cam.beanCam.setPwd("secret77");
		mgr.saveCam(cam.beanCam);
		assertEquals(1, mgr.getCamCount());
		online(PWDCAM);
		assertEquals(1, cam.getConnStatus());

		// the password screen: the device takes a new password, the saved camera links with it
		int link = cam.getLinkHandle();
		// The device takes the new password, then the saved one is changed to match; a different
		// link handle shows that saveCam reopened the link.
		assertTrue(cam.setDevPassword("newpw12"));
		cam.beanCam.setPwd("newpw12");
		mgr.saveCam(cam.beanCam);
		assertTrue(link != cam.getLinkHandle());
		online(PWDCAM);
		// Going back to the old password must end in the password error again, which shows that
		// the device kept the new one.
		cam.beanCam.setPwd("secret77");
		mgr.saveCam(cam.beanCam);
		waitFor(() -> cam.getConnStatus() == 2);
	}

	@Test
	public void addAndDeleteCameras() {
		start(PTZ);
		int ptzId = mgr.getCam(0).getCamId();
		BeanCam b = new BeanCam();
		b.setUID(PLUG);
		b.setPwd("8888");
		mgr.saveCam(b);
		// saveCam gives a new bean a nonzero ID that no saved camera has.
		assertTrue(b.getID() != 0 && b.getID() != ptzId);
		assertEquals(2, mgr.getCamCount());
		// isUidExists leaves out the camera with the given ID, so PLUG counts as existing only
		// when checked against another camera's ID.
		assertTrue(mgr.isUidExists(PLUG, ptzId));
		assertFalse(mgr.isUidExists(PLUG, b.getID()));
		P2PCam plug = online(PLUG);
		assertTrue(plug.isPlugDevice());
		assertFalse(plug.isNoVideoDevice());
		int link = plug.getLinkHandle(); // a saved setting that is no link setting keeps the link
		b.SetDevicePushEnabled(true);
		mgr.saveCam(b);
		assertEquals(link, plug.getLinkHandle());
		assertTrue(plug.isOnline());

		// deleteCam must drop the link and the lookup entry, and restarting the manager below
		// shows that the stored row is gone too.
		mgr.deleteCam(plug);
		assertEquals(1, mgr.getCamCount());
		assertFalse(plug.isOnline());
		assertNull(mgr.findDevice(PLUG));
		mgr.start(ctx); // what is saved
		assertEquals(1, mgr.getCamCount());
		assertEquals(PTZ, mgr.getCam(0).getUID());
	}

	@Test
	public void lanSearchAndWifiSetup() {
		start(PTZ, APCAM, PWDCAM);
		final P2PCam ap = online(APCAM);
		final P2PCam ptz = mgr.findDevice(PTZ);
		// Search results come back asynchronously, so the LAN addresses are polled until both
		// cameras have one.
		nvcP2PComm.StartSehP2PDeviceStatus();
		waitFor(() -> ap.getLanIp().length() > 0 && ptz.getLanIp().length() > 0);
		assertEquals("192.168.10.1", ap.getLanIp());
		assertEquals("192.168.1.101", ptz.getLanIp());
		assertEquals("", mgr.findDevice(PWDCAM).getLanIp()); // reachable by P2P only

		// the camera on its AP scans for networks
		nvcP2PComm.DevAPWifiInforScan();
		// A read delivers a list only once the scan is ready, so the read is repeated inside the
		// poll until the manager holds three networks.
		waitFor(() -> { nvcP2PComm.DevAPWifiInforDoRead();
				return mgr.apWifiList.size() == 3; });
		assertEquals("HomeNet", mgr.apWifiList.get(0).ssid);

		// An empty SSID is accepted as a call but leaves ERR_WIFI. A real SSID clears the error,
		// and a new search then finds the camera at its LAN address.
		assertTrue(ap.setWifiConfig("", "x", 0, 0));
		assertEquals(P2PCam.ERR_WIFI, ap.getErrorCode());
		assertTrue(ap.setWifiConfig("HomeNet", "pass1234", 0, 0));
		assertEquals(0, ap.getErrorCode());
		nvcP2PComm.StartSehP2PDeviceStatus();
		waitFor(() -> ap.getLanIp().equals("192.168.1.107"));
	}
}
