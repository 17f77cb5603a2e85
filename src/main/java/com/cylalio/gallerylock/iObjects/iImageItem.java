/*
 * Holds one image's name, size, id, folder, full and thumbnail paths, and date, all as strings.
 */
package com.cylalio.gallerylock.iObjects;

public class iImageItem {
    public String imageName ;

    public String size ;

    public String _id ;

    public String folderName ;

    public String fullImagePath ;

    public String thumbNailPath ;
    public String dateCreated ;
}
