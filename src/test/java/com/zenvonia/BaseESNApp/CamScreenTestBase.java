package com.zenvonia.BaseESNApp;

import com.zenvonia.p2pComm.P2PTestBase;

/** Saved cameras and the P2P layer over the stand-in devices, as MainActivity starts them. */
public abstract class CamScreenTestBase extends P2PTestBase {
}
