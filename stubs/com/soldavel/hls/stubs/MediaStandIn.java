package com.soldavel.hls.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media provider (MediaStore's authority "media"), which Robolectric
 * lacks. On SDK 35 an app targeting 23 that hands the camera a file:// output has it turned into a
 * content:// one (Intent.maybeConvertFileToContentUri): MediaStore.scanFile calls "scan_file" with
 * the file's path and reads the row's Uri from EXTRA_STREAM; the camera then writes the photo
 * through that Uri (openFile). Those two are all it answers; its rows are the scanned files' paths.
 */
public class MediaStandIn extends ContentProvider {
	private final List<String> rows = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** "scan_file": the file gets a row (the one it has if scanned before); a missing one none. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			throw new UnsupportedOperationException(method);
		}
		Bundle out = new Bundle();
		File file = new File(arg);
		if (file.isFile()) {
			String path = file.getAbsolutePath();
			if (!rows.contains(path)) {
				rows.add(path);
			}
			out.putParcelable(Intent.EXTRA_STREAM,
					MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, rows.indexOf(path) + 1));
		}
		return out;
	}

	/** The scanned file behind the row's Uri, opened in the caller's mode. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		long id = ContentUris.parseId(uri);
		if (id < 1 || id > rows.size()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(rows.get((int) id - 1)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
