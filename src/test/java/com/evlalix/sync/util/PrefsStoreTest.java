package com.evlalix.sync.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evlalix.sync.jni.ObscureData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

	@Test
	public void credentialsAreStoredEncryptedUnderTheNativeKey() {
		Context context = RuntimeEnvironment.getApplication();
		PrefsStore.init(context);
		PrefsStore.setCachedKey(new ObscureData().sharedFileKeyFromJNI());
		PrefsStore.setAccount("user@storage.example");
		PrefsStore.setEncryptedAccountId("pass word 1");

		assertEquals("user@storage.example", PrefsStore.getAccount());
		assertEquals("pass word 1", PrefsStore.getDecryptedAccountId());
		for (Object raw : context.getSharedPreferences("share_preference", Context.MODE_PRIVATE).getAll().values()) {
			assertFalse(String.valueOf(raw).contains("user@storage.example"));
			assertFalse(String.valueOf(raw).contains("pass word 1"));
		}

		PrefsStore.setCachedKey("another key");
		assertNull(PrefsStore.getAccount());
		assertNull(PrefsStore.getDecryptedAccountId());
	}
}
