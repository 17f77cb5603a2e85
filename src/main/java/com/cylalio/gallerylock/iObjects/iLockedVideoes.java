/*
 * Holds a locked video's id, name, actual path, thumbnail path and restore path, and passes itself
 * to iDatabaseHandler's addVideos or deleteVideo when pinned or unpinned.
 */
package com.cylalio.gallerylock.iObjects;

import com.cylalio.gallerylock.iApp.iDatabaseHandler;

public class iLockedVideoes {
    int id;
    String videoName;
    String actualPath;
    String thumbPath;
    String restoredPath;

    public int getId(){
        return  id;
    }
    public void setId(final int id1){
        id  = id1;
    }

    public void setVideoName(final String name){
        videoName = name;
    }

    public String getVideoName(){
        return  videoName;
    }

    public void setRestoredPath(final String path){
       restoredPath = path;
    }

    public String getRestoredPath(){
        return restoredPath;
    }

    /**
     * setActualVideoPath fills the field that getVideoPath returns.
     */
    public void setActualVideoPath(final String videoPath){
        actualPath = videoPath;
    }

    public String getVideoPath(){
        return actualPath;
    }

    public void setThumbPath(final String path){
        thumbPath = path;
    }

    public String getThumbPath(){
        return thumbPath;
    }

    public void unpinInBackground(final iDatabaseHandler database){
        database.deleteVideo(this);
    }

    public void pinInBackground(final iDatabaseHandler database){
        database.addVideos(this);
    }
}
