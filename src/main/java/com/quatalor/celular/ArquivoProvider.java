package com.quatalor.celular;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Entrega o APK novo, guardado no cache do app, ao instalador por content://.
 */
public class ArquivoProvider extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other path is refused before a file is touched, so a URI cannot reach other files in
        // the cache.
        if (!"/quatalor-novo.apk".equals(uri.getPath()))
            throw new FileNotFoundException();
        // The file is opened read-only; a missing file makes open throw FileNotFoundException to
        // the caller.
        return ParcelFileDescriptor.open(
                new File(getContext().getCacheDir(), "quatalor-novo.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
