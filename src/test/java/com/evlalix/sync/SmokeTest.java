package com.evlalix.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void appName() throws Exception {
		assertEquals("Evlalix Sync", RuntimeEnvironment.getApplication().getString(R.string.app_name));
		System.out.println("KEY " + new com.evlalix.sync.jni.ObscureData().sharedFileKeyFromJNI());
		System.out.println("ADDR " + java.net.InetAddress.getByName("localhost"));
	}
}
