/*
 * Holds a locked contact, with its phone numbers and emails kept as JSONObjects in the
 * {"List":[...]} shape that iContactItem builds. Each set can be given as a JSONObject or as its
 * text form: setContactString and setEmailString parse text, and getContactString and
 * getEmailString turn it back into text, so the sets can be stored as strings and rebuilt.
 * getEmail and getContactSet flatten a list into a map keyed by type. pinInBackground and
 * unpinInBackground pass this object to iDatabaseHandler's addContact and deleteContact.
 */
package com.cylalio.gallerylock.iObjects;

import com.cylalio.gallerylock.iApp.iDatabaseHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iLockedContact {

    int id;
    long contactId;
    String displayName;
    String contactNo;
    String profilePic;
    JSONObject emailSet;
    JSONObject contactSet;

    public void setId(final int Id){
        id = Id;
    }

    public int getId(){
        return id;
    }

    public void setContactId(final long contcId){
        contactId = contcId;
    }

    /**
     * The primitive field is boxed to Long on return.
     */
    public Long getContactId(){
        return contactId;
    }

    public void setDisplayName(final String displayName){
        this.displayName = displayName;
    }

    public String getDisplayName(){
        return displayName;
    }

    public void setContactNumber(final String contactNumber){
        contactNo = contactNumber;
    }

    public String getContactNumber(){
        return contactNo;
    }

    public void setdisplayPicture(final String picture){
        profilePic = picture;
    }

    public String getDisplayPicture(){
        return profilePic;
    }

    public void setEmailId(final JSONObject emailjson){
        emailSet = emailjson;
    }

    /**
     * emailSet must be set first, or toString is called on null and throws NullPointerException.
     */
    public String getEmailString(){
        return  emailSet.toString();
    }

    public void setEmailString(final String emailset){
        // On malformed text the exception is printed and emailSet keeps its previous value.
        try {
            emailSet = new JSONObject(emailset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are the type numbers, so two emails of the same type keep only the later one; e.g.
     * entries (1,"a") and (1,"b") give {1="b"}.
     */
    public HashMap<Integer,String> getEmail(){
        HashMap<Integer,String> emailHashMap = new HashMap<Integer,String>();
        try {
            JSONArray emailArray = emailSet.getJSONArray("List");
            for(int i=0;i<emailArray.length(); i++) {
                JSONObject object = (JSONObject)emailArray.get(i);
                emailHashMap.put(object.getInt("type"),object.getString("email"));
            }
        }catch(JSONException e){
            e.printStackTrace();

        }
        return  emailHashMap;
    }

    public void setContactSet(final JSONObject contactSet){
        this.contactSet = contactSet;
    }

    public HashMap<Integer,String> getContactSet(){
        HashMap<Integer,String> numberHashMap = new HashMap<Integer,String>();
        try {
            // Reads the "number" entries written by iContactItem.getContactSet; same-type numbers
            // overwrite each other here too.
            JSONArray numberArray = contactSet.getJSONArray("List");
            for(int i=0;i<numberArray.length(); i++) {
                JSONObject object = (JSONObject)numberArray.get(i);
                numberHashMap.put(object.getInt("type"),object.getString("number"));
            }
        }catch(JSONException e){
            e.printStackTrace();

        }
        return  numberHashMap;
    }

    public String getContactString(){
        // contactSet must be set first, by setContactSet or setContactString.
        return contactSet.toString();
    }

    public void setContactString(final String contactSet){
        try {
            // On malformed text the exception is printed and contactSet keeps its previous value.
            this.contactSet = new JSONObject(contactSet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Unpinning the data from Database.
    public void unpinInBackground(final iDatabaseHandler database){
        database.deleteContact(this);
    }

    // Pinning the data in database.
    public void pinInBackground(final iDatabaseHandler database){
        database.addContact(this);
    }


}
