/*
 * Holds one file's name, folder, path, thumbnail path, id and creation date as strings.
 */
package com.cylalio.gallerylock.iObjects;

public class iVideoParentItem {
    public String fileName;

    public String folderName ;

    public String path ;

    public String thumbPath ;

    public String _id ;
    public String dateCreated ;


}
