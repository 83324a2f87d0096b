// Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
// lacks: the raw_contacts and data tables on SQLite, with the columns that the app uses. A delete
// through the sync-adapter URI removes the contacts with their data; any other marks them
// DELETED = 1, as the real provider does. A caller without READ_CONTACTS or WRITE_CONTACTS gets
// a SecurityException. A batch with more than 500 operations between yield points is refused.
// The start and the tests register it with Robolectric.
package unnamed;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public final class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, "
                + "account_name TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, "
                + "mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        pruefen(Manifest.permission.READ_CONTACTS);
        return db.query(tabelle(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        pruefen(Manifest.permission.WRITE_CONTACTS);
        // A plain row insert: Android's contacts provider also requires a data row's mimetype and
        // builds aggregate contacts from raw contacts, neither of which happens here.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(tabelle(uri), null, values));
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        pruefen(Manifest.permission.WRITE_CONTACTS);
        final String tabelle = tabelle(uri);
        if (tabelle.equals("raw_contacts")) {
            if (!uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
                final ContentValues geloescht = new ContentValues();
                geloescht.put(ContactsContract.RawContacts.DELETED, 1);
                return db.update(tabelle, geloescht, selection, selectionArgs);
            }
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts"
                    + (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs);
        }
        return db.delete(tabelle, selection, selectionArgs);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        pruefen(Manifest.permission.WRITE_CONTACTS);
        return db.update(tabelle(uri), values, selection, selectionArgs);
    }

    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        int seitYield = 0;
        for (final ContentProviderOperation operation : operations) {
            seitYield = operation.isYieldAllowed() ? 1 : seitYield + 1;
            if (seitYield > 500) {
                throw new OperationApplicationException("Too many operations between yield points");
            }
        }
        return super.applyBatch(operations);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(final Uri uri) {
        // No MIME type, unlike Android's contacts provider, which names one for raw contact and
        // data URIs.
        return null;
    }

    private static String tabelle(final Uri uri) {
        // Only the bare table URIs pass; an item URI such as raw_contacts/5 is refused here, while
        // Android's contacts provider serves it.
        final String tabelle = uri.getLastPathSegment();
        if (!"raw_contacts".equals(tabelle) && !"data".equals(tabelle)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return tabelle;
    }

    private void pruefen(final String berechtigung) {
        if (getContext().checkCallingOrSelfPermission(berechtigung) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + berechtigung);
        }
    }
}
