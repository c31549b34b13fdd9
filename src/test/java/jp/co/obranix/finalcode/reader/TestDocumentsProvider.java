/*
 * Serves the files of the static dir folder as content URIs under AUTHORITY. uri(File) builds the
 * URI from the file name only, and query and openFile map it back through the last path segment,
 * so only files directly inside dir round-trip. Tests set dir; while it is null, new File(null,
 * name) resolves against the working directory. query returns one row for an existing file and an
 * empty cursor otherwise.
 */
package jp.co.obranix.finalcode.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Another app's documents, as the document picker and VIEW intents hand them over. */
public class TestDocumentsProvider extends ContentProvider {
	public static final String AUTHORITY = "reader.test.documents";
	static File dir;

	public static Uri uri(File file) {
		return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
	}

	private static File file(Uri uri) {
		return new File(dir, uri.getLastPathSegment());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "last_modified" });
		File file = file(uri);
		if (file.exists()) {
			cursor.addRow(new Object[] { file.getName(), file.length(), file.lastModified() });
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode argument is ignored, so every open is read-only. A missing file throws
		// FileNotFoundException.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports this one type, whatever the file's extension.
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
