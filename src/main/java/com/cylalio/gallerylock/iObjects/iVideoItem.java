/*
 * Holds one video's name, folder, size, full and thumbnail paths, id and date as strings.
 */
package com.cylalio.gallerylock.iObjects;

public class iVideoItem {
    public String videoName ;

    public String folderName ;

    public String size ;

    public String fullVideoPath ;

    public String thumbNailPath ;

    public String _id ;
    public String dateCreated ;
}
