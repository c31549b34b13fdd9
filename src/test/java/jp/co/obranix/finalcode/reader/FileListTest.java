/*
 * Tests the file list fragment. The static helpers, which FileInfoTest also uses, find the
 * fragment, read row names through the adapter and click rows. One test adds documents through the
 * document picker, checks that they are sorted by name, then deletes one checked row and then
 * every row. The other checks that an error passed in the starting intent is shown once only.
 */
package jp.co.obranix.finalcode.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.reader.util.ReaderUtils;
import jp.co.obranix.finalcode.reader.file_manager.FileListFragment;
import jp.co.obranix.finalcode.reader.file_manager.FileManagerActivity;

/** Job 4: the file list. */
public class FileListTest extends ReaderTestBase {
	static FileListFragment list(FileManagerActivity files) {
		// Idles the main looper first, so a pending fragment transaction is committed before the
		// lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return (FileListFragment) files.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The names that the list's rows show. */
	static List<String> rows(FileManagerActivity files) {
		ListView view = list(files).getListView();
		ListAdapter adapter = view.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is built fresh from the adapter, so the names come out in the
			// adapter's order.
			names.add(((TextView) adapter.getView(i, null, view).findViewById(R.id.file_name)).getText().toString());
		}
		return names;
	}

	static void clickRow(FileManagerActivity files, int position) {
		ListView view = list(files).getListView();
		// The position is passed as both the position and the row id.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	@Test
	public void listsByNamePicksDocumentsAndDeletesRows() throws Exception {
		FileManagerActivity files = registeredFileList();
		List<Uri> picked = new ArrayList<>();
		for (String name : new String[] { "Zeta.pdf", "Alpha.pdf" }) {
			// Each pass protects a file and clicks the change button, which must start
			// ACTION_OPEN_DOCUMENT for a result. It hands the picked URI back with a read grant,
			// waits for the open task, and consumes the viewer that the open started.
			picked.add(protect(serverUrl, name, pdf(1, null)));
			files.findViewById(R.id.filer_change_text).performClick();
			ShadowActivity.IntentForResult picker = shadowOf(files).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
			shadowOf(files).receiveResult(picker.intent, Activity.RESULT_OK,
					new Intent().setData(picked.get(picked.size() - 1)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
			awaitTask(files);
			next(files);
		}
		// Zeta was picked first but is listed last, and the start guide falls between, so order is
		// by name, not by arrival.
		assertEquals(Arrays.asList("Alpha.pdf.fcl", "FinalCode_Reader_StartGuide.pdf", "Zeta.pdf.fcl"), rows(files));

		// edit mode: delete the checked row with its working copy
		File zetaCopy = new File(ReaderUtils.getWorkDirPath(files, picked.get(0).toString()));
		assertTrue(zetaCopy.exists());
		TextView delete = files.findViewById(R.id.left_text_menu);
		// The right menu enters edit mode. With nothing checked, the left button reads as "delete
		// all" until a row is checked.
		files.findViewById(R.id.right_text_menu).performClick();
		assertEquals(files.getString(R.string.NAVI_ALL_DELETE_TITLE), delete.getText().toString());
		clickRow(files, 2);
		assertEquals(files.getString(R.string.NAVI_DELETE_TITLE), delete.getText().toString());
		delete.performClick();
		assertEquals(files.getString(R.string.ACTION_DELETE), alertMessage());
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Alpha.pdf.fcl", "FinalCode_Reader_StartGuide.pdf"), rows(files));
		assertFalse(zetaCopy.exists());

		// nothing checked: delete all
		files.findViewById(R.id.right_text_menu).performClick();
		delete.performClick();
		assertEquals(files.getString(R.string.ACTION_ALL_DELETE), alertMessage());
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, rows(files).size());
		assertEquals(0, ReaderUtils.getWorkDirList(files).size());
	}

	@Test
	public void anErrorHandedToTheListIsShownOnce() throws Exception {
		// Only registers the device and sets up the file list; the activity it returns is not
		// used.
		registeredFileList();
		Intent intent = new Intent().putExtra("ERROR_MESSAGE_ID", R.string.IDMSG_EXEC_005);
		ActivityController<FileManagerActivity> files = Robolectric.buildActivity(FileManagerActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(files.get().getString(R.string.IDMSG_EXEC_005), alertMessage());
		error.dismiss();

		// back from the settings page
		files.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
	}
}
