/*
 * Holds a locked image's id, name, restore path and image path, and passes itself to
 * iDatabaseHandler to be added or deleted. unpinInBackground and deleteInBackground both call
 * deleteImage, so they have the same effect.
 */
package com.cylalio.gallerylock.iObjects;

import com.cylalio.gallerylock.iApp.iDatabaseHandler;

public class iLockedImages{
    int id;
    String imageName;
    String restoredPath;
    String imagePath;
    public int getId(){
        return  id;
    }
    public void setId(final int id1){
        id  = id1;
    }

    public void setImageName(final String name){
        imageName = name;
    }

    public String getImageName(){
        return  imageName;
    }

    public void setRestoredPath(final String path){
        restoredPath = path;
    }

    public String getRestoredPath(){
        return restoredPath;
    }

    /**
     * The setter is named setActualImagePath, but getImagePath reads the same field.
     */
    public void setActualImagePath(final String imagePath1){
        imagePath = imagePath1;
    }

    public String getImagePath(){
        return imagePath;
    }

    public void unpinInBackground(final iDatabaseHandler database){
        database.deleteImage(this);
    }

    public void deleteInBackground(final iDatabaseHandler database){
        database.deleteImage(this);
    }

    public void pinInBackground(final iDatabaseHandler database){
        database.addImages(this);
    }
}
