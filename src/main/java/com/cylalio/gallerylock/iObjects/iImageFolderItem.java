/*
 * Groups one folder's images under its name, with a count field kept apart from the list.
 */
package com.cylalio.gallerylock.iObjects;

import java.util.ArrayList;

public class iImageFolderItem {

    public String name ;

    public ArrayList<iImageItem> imagesPath =  new ArrayList<iImageItem>() ;

    public int count ;
}
