/*
 * Holds one file's name, thumbnail path, path, id, folder and creation date as strings.
 */
package com.cylalio.gallerylock.iObjects;

public class iImageParentItem {

    public String fileName ;

    public String thumbPath ;

    public String path ;

    public String _id ;

    public String folderName ;
    public String dateCreated ;
}
