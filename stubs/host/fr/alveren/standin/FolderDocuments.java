/*
 * Host stand-in for the Android document pickers under Robolectric (see README): a documents
 * provider over a real folder, target/stand-ins/documents, whose document ids are paths in it.
 * pick answers a picker the way the user's choice would: ACTION_CREATE_DOCUMENT creates the named
 * file, ACTION_OPEN_DOCUMENT_TREE grants the named folder. Used by the tests and the start command.
 */
package fr.alveren.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.Robolectric;

/**
 * A plain content provider over a real folder that maps document ids to paths below it and refuses
 * ids that normalize outside it. pick answers the activity's last picker with a tree uri for a
 * folder, or for creation with a freshly emptied file.
 */
public class FolderDocuments extends ContentProvider {
    public static final String AUTHORITY = "fr.alveren.standin.documents";

    public static Path root() {
        return Paths.get(System.getProperty("alveren.stand-ins"), "documents");
    }

    /** Registers the provider with the application under test. */
    public static void install() {
        Robolectric.buildContentProvider(FolderDocuments.class).create(AUTHORITY);
    }

    /**
     * Answers the picker the activity last started with the document named name (a file to
     * create, or a folder in the documents folder) and returns its uri.
     */
    public static Uri pick(Activity activity, String name) throws IOException {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri chosen;
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) {
            chosen = DocumentsContract.buildTreeDocumentUri(AUTHORITY, name);
        } else {
            Files.createDirectories(root());
            Files.deleteIfExists(root().resolve(name));
            Files.createFile(root().resolve(name));
            chosen = DocumentsContract.buildDocumentUri(AUTHORITY, name);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        return chosen;
    }

    private static File file(String id) throws FileNotFoundException {
        File file = root().resolve(id).normalize().toFile();
        if (!file.toPath().startsWith(root())) throw new FileNotFoundException(id);
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        try {
            File parent = file(DocumentsContract.getDocumentId(uri));
            File[] children = uri.getPath().endsWith("/children") ? parent.listFiles() : new File[] {parent};
            if (children == null) return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File child : children) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Only the id, name, MIME type and size columns are filled, and any other
                    // column, such as COLUMN_FLAGS or COLUMN_LAST_MODIFIED, comes back null.
                    // Selection and sort order are ignored, unlike the platform's document
                    // providers.
                    switch (projection[i]) {
                        case DocumentsContract.Document.COLUMN_DOCUMENT_ID: row[i] = root().relativize(child.toPath()).toString(); break;
                        case DocumentsContract.Document.COLUMN_DISPLAY_NAME: row[i] = child.getName(); break;
                        case DocumentsContract.Document.COLUMN_MIME_TYPE: row[i] = type(child); break;
                        case DocumentsContract.Document.COLUMN_SIZE: row[i] = child.length(); break;
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    private static String type(File file) {
        if (file.isDirectory()) return DocumentsContract.Document.MIME_TYPE_DIR;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(DocumentsContract.getDocumentId(uri));
        if (!file.isFile() && mode.equals("r")) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String argument, Bundle extras) {
        // Only document deletion is handled here. Other DocumentsContract calls such as create or
        // rename fall through to the base ContentProvider, which a real DocumentsProvider would
        // serve itself.
        if (method.equals("android:deleteDocument")) {
            try {
                Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
                if (!file(DocumentsContract.getDocumentId(uri)).delete()) throw new IllegalStateException("delete");
            } catch (FileNotFoundException missing) {
                throw new IllegalArgumentException(missing);
            }
            return new Bundle();
        }
        return super.call(method, argument, extras);
    }

    @Override public String getType(Uri uri) {
        try { return type(file(DocumentsContract.getDocumentId(uri))); } catch (FileNotFoundException e) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
