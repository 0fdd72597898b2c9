package com.zenvonia.iMiniCam;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.StubDevice;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CamListAdapterTest {

	@After
	public void stopLayer() {
		P2PCamManager.getInstance().stop();
	}

	@Test
	public void rowButtonsCallTheEventListener() {
		StubDevice.reset();
		BeanCam b = new BeanCam();
		b.setUID("ZVNPLG-000000000005-PLUGEE");
		DBCamStore.getInstance(RuntimeEnvironment.getApplication()).saveCam(b);
		P2PCamManager.getInstance().start(RuntimeEnvironment.getApplication());

		final List<String> calls = new ArrayList<String>();
		CamListAdapter adapter = new CamListAdapter(RuntimeEnvironment.getApplication(), null);
		adapter.eventListener = new CamListAdapter.CamEventListener() {
			public boolean onCamSelected(P2PCam cam) { return calls.add("selected"); }
			public boolean onCamToggled(P2PCam cam) { return calls.add("toggled"); }
			public boolean onCamRefresh(P2PCam cam) { return calls.add("refresh"); }
		};
		View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals(View.GONE, row.findViewById(R.id.btnCamLed).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btnCamLight).getVisibility());
		row.findViewById(R.id.btnCamMenu).performClick();
		row.findViewById(R.id.btnCamSwitch).performClick();
		row.findViewById(R.id.btnCamRefresh).performClick();
		List<String> expected = new ArrayList<String>();
		expected.add("selected");
		expected.add("toggled");
		expected.add("refresh");
		assertEquals(expected, calls);
	}
}
