package com.cylalio.gallerylock.iObjects;

/*
 Data Structure .
 */
public class iAppItem {

    /**
     * Defaults to an empty string rather than null, so a fresh item from the no-arg constructor
     * can be compared without a null check.
     */
    public String packageName = "";

    public iAppItem(){

    }

    public iAppItem(String pName) {
        packageName= pName;
    }

    // getting the package Name.
    public String getpackageName() {
        return packageName;
    }

    //setting the packageName .
    public void setpackageName(String str) {
        packageName = str;
    }
}
