/*
 * Tests the file-information page opened from a row's info button. Each test first opens a
 * protected document once, so that it appears in the list. It then reads the JSON that the page
 * takes through getFileInfoJSON and compares the rights messages with strings formatted from the
 * same resources. The second test rewrites the server's record between two reads.
 */
package jp.co.obranix.finalcode.reader;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import app.reader.util.ReaderUtils;
import jp.co.obranix.finalcode.reader.fc.FCWebViewActivity;
import jp.co.obranix.finalcode.reader.file_manager.FileManagerActivity;

/** Job 6: file information from the info button of a protected file's row. */
public class FileInfoTest extends ReaderTestBase {
	/**
	 * Looks up the row by its shown name and builds it fresh, with a null convertView. It checks
	 * that the info button is visible and clicks it, then waits for the progress dialog to close.
	 * It checks the page and title of the web activity that was started, and returns the parsed
	 * JSON.
	 */
	private JSONObject info(FileManagerActivity files, String name) throws Exception {
		ListView view = FileListTest.list(files).getListView();
		int row = FileListTest.rows(files).indexOf(name);
		View info = view.getAdapter().getView(row, null, view).findViewById(R.id.file_info);
		assertEquals(View.VISIBLE, info.getVisibility());
		info.performClick();
		awaitTask(files);
		FCWebViewActivity web = next(files);
		assertEquals(PAGES + "file_info.html", page(web));
		assertEquals(web.getString(R.string.NAVI_FILEINFO_TITLE), ((TextView) web.findViewById(R.id.center_title)).getText().toString());
		return new JSONObject((String) js(web, "getFileInfoJSON"));
	}

	@Test
	public void infoButtonShowsTheDocumentsRightsAndCount() throws Exception {
		FileManagerActivity files = registeredFileList();
		ListView view = FileListTest.list(files).getListView();
		// Before any document is opened, the only row is the start guide, which is not protected,
		// so its info button is hidden.
		assertEquals(View.INVISIBLE, view.getAdapter().getView(0, null, view).findViewById(R.id.file_info).getVisibility());

		// next(files) consumes the viewer that the open started, so the next started activity is
		// the one from the info button.
		open(files, protect(serverUrl, "terms.pdf", pdf(1, null), "owner=carol@example.com", "copyright=(c) Carol & Co", "count=3"));
		next(files);
		JSONObject info = info(files, "terms.pdf.fcl");
		assertEquals("terms.pdf", info.getString("ORIGNAME"));
		assertEquals(guid, info.getString("GUID"));
		// The ampersand comes back escaped as an HTML entity in the JSON.
		assertEquals("(c) Carol &amp; Co", info.getString("COPYRIGHT"));
		assertEquals("carol@example.com", info.getString("CREATOR"));
		assertEquals(ReaderUtils.formatDateTime(record(serverUrl).getProperty("created"), files), info.getString("CREATEDATE"));
		assertEquals(files.getString(R.string.IDMSG_INFO_RIGHT_008), info.getString("LIMITMSG"));
		// The message gets "3" from the count field and "1", which matches the single open done
		// above.
		assertEquals(files.getString(R.string.IDMSG_INFO_LIMIT_COUNT, "3", "1"), info.getString("STARTANDCOUNT"));
	}

	@Test
	public void ownerSeesThePeriodAndAnExpiredDocumentItsLimit() throws Exception {
		FileManagerActivity files = registeredFileList();
		String start = "2000/01/01 00:00:00";
		String limit = "2999/12/31 00:00:00";
		// The owner is the registered user's own address, so the page shows the period message
		// RIGHT_009 rather than a count.
		open(files, protect(serverUrl, "plan.pdf", pdf(1, null), "owner=" + MAIL, "start=" + start, "limit=" + limit));
		next(files);
		JSONObject info = info(files, "plan.pdf.fcl");
		assertEquals(files.getString(R.string.IDMSG_INFO_RIGHT_009), info.getString("LIMITMSG"));
		assertEquals(files.getString(R.string.IDMSG_INFO_START_TIME, ReaderUtils.formatDateTime(start, files))
				+ files.getString(R.string.IDMSG_INFO_RIGHT_014, ReaderUtils.formatDateTime(limit, files)), info.getString("STARTANDCOUNT"));

		limit = "2001/01/01 00:00:00";
		// Moves the limit before the current time and makes another address the owner. The page is
		// read again without reopening the document, so the expired message can only come from the
		// changed record.
		updateRecord(serverUrl, "owner=carol@example.com", "limit=" + limit);
		info = info(files, "plan.pdf.fcl");
		assertEquals(files.getString(R.string.IDMSG_INFO_RIGHT_006), info.getString("LIMITMSG"));
		assertEquals(files.getString(R.string.IDMSG_INFO_RIGHT_015, ReaderUtils.formatDateTime(start, files), ReaderUtils.formatDateTime(limit, files)),
				info.getString("STARTANDCOUNT"));
	}
}
