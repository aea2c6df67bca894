/*
 * Feeds JsonParser.parseFolderListing one folder listing and checks that paging, counts, actions,
 * owner and each child's fields come through, including numbers sent as strings and an
 * HTML-escaped name. PrefsStore.init runs before the parse.
 */
package com.evlalix.sync.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlalix.sync.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

	@Test
	public void folderListingKeepsPagesActionsAndChildren() throws Exception {
		PrefsStore.init(RuntimeEnvironment.getApplication());
		// items and container arrive as strings, parent as the string "null", and sharingData as a
		// JSON document inside a string; the first child's uri is relative.
		HumyoFile folder = JsonParser.parseFolderListing("{\"name\":\"Home\",\"uri\":\"/api/v1/f/\",\"parent\":\"null\","
				+ "\"items\":\"2\",\"expires\":2208988800,\"pages\":3,\"page\":2,\"searchId\":\"f\",\"actions\":[{\"id\":\"newFolder\"}],\"node\":["
				+ "{\"name\":\"a &amp; b.jpg\",\"id\":\"c1\",\"container\":\"0\",\"uri\":\"a.jpg\",\"icon\":\"image\","
				+ "\"actions\":[{\"id\":\"rename\"}],\"overlays\":[\"shared\"]},"
				+ "{\"name\":\"Sub\",\"id\":\"c2\",\"container\":\"1\",\"uri\":\"/api/v1/g/sub/\","
				+ "\"sharingData\":\"{\\\"node\\\":[{\\\"icon\\\":\\\"public\\\",\\\"id\\\":\\\"p9\\\"}]}\"}]}");

		assertEquals(3, folder.getPageCount());
		assertEquals(2, folder.getPage());
		assertEquals("Home", folder.getName());
		assertEquals("/api/v1/f/", folder.getPath());
		// The string "2" becomes the int 2.
		assertEquals(2, folder.getItemCount());
		assertEquals("f", folder.getSearchId());
		// 2208988800 is above 2147483647, so getExpires must carry a long, not an int.
		assertEquals(2208988800L, folder.getExpires()); // a link that expires after 2038
		// parent is the string "null", not JSON null, and still counts as an unknown owner.
		assertTrue(folder.isOwnerUnknown());
		assertTrue(folder.canNewFolder());
		// Actions belong to each node: the folder lists only newFolder, so rename, which only the
		// child lists, is false for it.
		assertFalse(folder.canRename());

		FileEntry file = folder.getChildren().get(0);
		FileEntry sub = folder.getChildren().get(1);
		assertEquals(2, folder.getChildren().size());
		// A relative child uri is joined to the folder's uri: "a.jpg" under "/api/v1/f/" gives
		// "/api/v1/f/a.jpg".
		assertEquals("/api/v1/f/a.jpg", file.getUrl());
		// &amp; is unescaped to & for display.
		assertEquals("a & b.jpg", file.getDisplayName());
		// icon "image" gives isImage, the overlay "shared" gives isShared, and container "0" marks
		// a file.
		assertTrue(file.isImage() && file.canRename() && file.isShared() && !file.isFolder());
		// An absolute child uri is kept as it is.
		assertEquals("/api/v1/g/sub/", sub.getUrl());
		assertTrue(sub.isFolder());
		// The preview id comes from the node array nested inside the sharingData string.
		assertEquals("p9", sub.getPreview());
	}
}
