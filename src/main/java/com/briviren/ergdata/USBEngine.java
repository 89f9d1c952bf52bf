package com.briviren.ergdata;

import java.util.concurrent.CountDownLatch;

/*
 * The CSAFE link to the performance monitor. A request sets a new latch, sends its frame
 * (VPM.csafeCommand through BTLE_PM.sendCSAFEcommand) and waits on it; BTLE_PM keeps the
 * reply in BTLE_PM.latchedBytesForCSAFE and counts the latch down.
 */
public class USBEngine {

    public static CountDownLatch latch = new CountDownLatch(1);

}
