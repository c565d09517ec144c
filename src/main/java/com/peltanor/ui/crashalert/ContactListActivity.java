/*
 * Lets the user pick one phone number from the device contacts and returns it to the caller as an
 * activity result. Loader 1 queries visible contacts that have a display name, sorted by primary
 * sort key, and swaps the cursor into an alphabet-indexed list adapter. Tapping a row builds the
 * contact's lookup URI, reads its phone numbers with two content-resolver queries and shows a
 * ContactDialogFragment. The dialog's choice returns through onContactSelected, which sets
 * RESULT_OK with name and number extras and finishes; Back or Home yields RESULT_CANCELED.
 */
package com.peltanor.ui.crashalert;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.peltanor.R;
import com.peltanor.ui.activity.ActionBarListActivity;
import com.peltanor.util.ALog;

/**
 * Simple contact picking activity.
 */
public class ContactListActivity extends ActionBarListActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
                                     ContactDialogFragment.ContactDialogListener{

    private ContactsAdapter adapter;

    /**
     * Other code reads these columns by index: 0 id, 1 lookup key, 2 display name, 3 phone flag, 4
     * sort key.
     */
    public interface ContactsQuery {
        Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
        Uri filterUri = ContactsContract.Contacts.CONTENT_FILTER_URI;

        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Data.SORT_KEY_PRIMARY,
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The callbacks interface is used without type arguments, so the loader and its result are
        // cast back to their Cursor types.
        updateCursor((Loader<Cursor>)loader, (Cursor)cursor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_contact_list );

        adapter = new ContactsAdapter(this);
        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);

        // Id 1 is the only id onCreateLoader handles, and its results arrive in onLoadFinished.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
   public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Routing Home through onBackPressed makes it return RESULT_CANCELED too.
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        final Cursor cursor = adapter.getCursor();
        // Adapter positions match cursor rows, so the clicked row's columns 0 and 1 give the id
        // and lookup key.
        cursor.moveToPosition(position);

        long _id = cursor.getLong(0);
        String lookupkey = cursor.getString(1);
        Uri uri = ContactsContract.Contacts.getLookupUri(_id, lookupkey);
        ALog.logInfoTag("uri", "uri: " + uri);

        loadContactPhones(uri);
    }

    /**
     * Runs two queries on the calling thread: first the contact's id and name, then every phone
     * row whose CONTACT_ID matches. If the first query finds no row, name stays null and no dialog
     * is shown.
     */
    private void loadContactPhones(Uri selectedContact) {
        // Get the contact id from the Uri
        String id = "";
        String name = null;
        Cursor cursor = getContentResolver().query(selectedContact, new String[]{
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
        }, null, null, null );
        if( cursor.moveToFirst()) {
            id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            name = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
        }
        cursor.close();

        ALog.logVerbose("ContactListActivity", "Contact ID: " + id );

        String[] numbers = null;
        String[] types = null;
        // Get ALL phones number from the Contact, each to his kind
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ", new String[]{id}, null);

        // The arrays are sized from the row count, so index i fills them in step with the cursor.
        numbers = new String[phones.getCount()];
        types = new String[phones.getCount()];
        int i=0;
        while (phones.moveToNext()) {
            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String type = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            // TYPE holds an integer code, read as text and parsed back; getTypeLabel turns it into
            // a localized label, with the empty string used as the label for custom types.
            types[i] = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), Integer.parseInt(type), "");
            numbers[i] = number;
            i++;
        }

        phones.close();

        // show dialog
        if( numbers!=null && name!=null) {
            DialogFragment dialog = ContactDialogFragment.newInstance(name, numbers, types);
            dialog.show(getSupportFragmentManager(), "contact");
        }
    }

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;

        // Any other id is logged and yields a null loader.
        if( id==1 ) {
            // Creates a new loader after the initLoader () call
            Uri contentUri = ContactsQuery.contentUri;
            cursorLoader = new CursorLoader(this,
                     contentUri,
                     ContactsQuery.projection,
                     ContactsContract.Contacts.DISPLAY_NAME + "<>'' AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1",
                     null,
                    ContactsQuery.projection[4] );


        } else {
            ALog.logError("ContactListActivity", "onCreateLoader - incorrect ID provided (" + id + ")");
        }

        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Detaches the cursor from the adapter so nothing reads it after the loader closes it.
        if( loader.getId()==1 )
            adapter.swapCursor( null );
    }

    public void updateCursor( Loader<Cursor> loader, Cursor data ) {
        // A switch-case is useful when dealing with multiple Loaders/IDs
        switch (loader.getId())
        {
            case 1:
                // The asynchronous load is complete and the data
                // is now available for use. Only now can we associate
                // the queried Cursor with the adapter.
                adapter.swapCursor(data);
                break;
        }
    }




    /**
     * Simple contact list adapter
     */
    private class ContactsAdapter extends CursorAdapter implements SectionIndexer {
        private LayoutInflater inflater;

        // section id generator
        private AlphabetIndexer indexer;

        // section display style
        private TextAppearanceSpan sectionStyle;

        /**
         * Starts with no cursor. The indexer reads column 4, the sort key, and splits it by the
         * letters of fast_scroll_alphabet to form fast-scroll sections.
         */
        public ContactsAdapter(Context context) {
            super(context, null, 0);

            inflater = LayoutInflater.from(context);
            String alphabet = context.getString(R.string.fast_scroll_alphabet);
            indexer = new AlphabetIndexer(null,
                    4,
                    alphabet );

            sectionStyle = new TextAppearanceSpan(ContactListActivity.this, R.style.SectionHeaderTextAppearance);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each row view carries a ViewHolder in its tag, so bindView reaches the label without
            // another findViewById.
            View view = inflater.inflate(R.layout.item_contact_list, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.label = (TextView) view.findViewById( android.R.id.text1);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            cursor.getString(3);

            // Column 2 is the primary display name.
            final String name = cursor.getString(2);
            holder.label.setText(name);
        }


        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // The indexer is pointed at the new cursor before the adapter switches, so section
            // lookups and rows use the same data.
            indexer.setCursor( newCursor );
            return super.swapCursor( newCursor );
        }

        @Override
        public int getCount() {
            Cursor cursor = getCursor();
            // Reports no rows until the first load delivers a cursor.
            return ( cursor==null ) ? 0 : super.getCount();
        }

        @Override
        public Object[] getSections() {
            return indexer.getSections();
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            Cursor cursor = getCursor();
            // With no cursor, every section maps to position 0.
            return ( cursor==null )? 0 : indexer.getPositionForSection( sectionIndex );
        }

        @Override
        public int getSectionForPosition(int position) {
            Cursor cursor = getCursor();
            return ( cursor==null )? 0 : indexer.getSectionForPosition( position );
        }



        private class ViewHolder {
            TextView label;
        }
    }

    @Override
    public void onContactSelected(String name, String number) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("name", name);
        resultIntent.putExtra("number", number);
        // The caller reads the choice from the "name" and "number" extras.
        setResult( Activity.RESULT_OK, resultIntent);

        finish();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed, which finishes the activity and delivers this result.
        setResult( Activity.RESULT_CANCELED );

        super.onBackPressed();
    }

}
