/*
 * Groups one folder's videos under its name, with a count field kept apart from the list.
 */
package com.cylalio.gallerylock.iObjects;

import java.util.ArrayList;

public class iVideoFolderItem {
    public String name ;

    public ArrayList<iVideoItem> videoesPath =  new ArrayList<iVideoItem>() ;

    public int count ;
}
