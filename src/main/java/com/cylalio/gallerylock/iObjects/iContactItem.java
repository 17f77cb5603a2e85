/*
 * Represents one phone contact by its provider id and reads that contact's phone numbers and email
 * addresses from the Android contacts provider. getContactNumber queries only the phone number
 * column and caches the first number found, with spaces stripped, in mobileNumber, so later calls
 * return it without a new query. getContactSet and getEmailAddress read every phone or email row
 * and wrap them as {"List":[{"type":..,"number" or "email":..}]}. _id must be set before any of
 * the three is called, because it is turned into the query's selection argument. Each method
 * closes its cursor before returning.
 */
package com.cylalio.gallerylock.iObjects;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Data Structure .
 */

public class iContactItem {
    /**
     * Table of phone data rows, filtered by CONTACT_ID in both phone lookups.
     */
    private static  final Uri NUMBER_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /**
     * Boxed id; a null value makes every lookup throw when toString is called on it.
     */
    public Long _id;
    public String displayName;
    public String lookUpKey;
    /**
     * null means not looked up yet; it stays null for a contact with no phone row, so each such
     * call queries again.
     */
    public String mobileNumber = null;


    // Returning the Mobile Number
    public String getContactNumber(final Context context){
        if(mobileNumber != null)
            return mobileNumber;

        Cursor numbercursor = context.getContentResolver().query(NUMBER_CONTENT_URI,
                 new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                 ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                 new String[] { _id.toString()},null);
        // Only the first row is used; moveToNext moves from before the first row onto it.
        if(numbercursor.moveToNext()){
            // Concatenating with "" always yields a String, even when the column is null (it
            // becomes "null").
            mobileNumber = "" +numbercursor.getString(numbercursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Removes spaces only, e.g. "555 123 4567" becomes "5551234567"; dashes and brackets
            // stay.
            mobileNumber= mobileNumber.replaceAll(" ","");
        }
        numbercursor.close();
        return mobileNumber;
    }

    public JSONObject getContactSet(final Context context){
        Cursor numbercursor = context.getContentResolver().query(NUMBER_CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] { _id.toString() }, null);

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        while(numbercursor.moveToNext()){
            // TYPE is the provider's integer phone type, later used as the map key in
            // iLockedContact.
            int type= numbercursor.getInt(numbercursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            String number = ""+  numbercursor.getString(numbercursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            JSONObject contactJSon = new JSONObject();
            try {
                contactJSon.put("type",type);
                contactJSon.put("number",""+number);
                jsonArray.put(contactJSon);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        try {
            // The "List" key is the one iLockedContact reads back when it rebuilds the numbers.
            jsonObject.put("List",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        numbercursor.close();
        return  jsonObject;
    }


    /**
     * Same shape as getContactSet, but each entry stores the address under "email" instead of
     * "number".
     */
    public JSONObject getEmailAddress(final Context context){
        Cursor addresscursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[] { _id.toString() }, null);

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        while(addresscursor.moveToNext()){
            int type= addresscursor.getInt(addresscursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
            // For email rows the DATA column holds the address itself.
            String address = ""+  addresscursor.getString(addresscursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            JSONObject contactJSon = new JSONObject();
            try {
                contactJSon.put("type",type);
                contactJSon.put("email",""+address);
                jsonArray.put(contactJSon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            jsonObject.put("List",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addresscursor.close();
        return  jsonObject;
    }



}
