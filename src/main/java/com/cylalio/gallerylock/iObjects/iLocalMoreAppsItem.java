/*
 * ParseObject subclass that stores an app listing under Parse class "iLocalMoreAppsItem", with
 * typed getters and setters over string keys. Each setter puts a value under a key and the
 * matching getter reads the same key, but some keys differ from the method names: count uses
 * "clickCount", icon uses "appIcon" and banner uses "appBanner". The keys match those read by
 * iMoreAppsItem, which adds realObj on top. getQuery starts a query over this class.
 */
package com.cylalio.gallerylock.iObjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * The annotation binds this subclass to the Parse class name used when storing and querying.
 */
@ParseClassName("iLocalMoreAppsItem")
public class iLocalMoreAppsItem extends ParseObject{

    public void setAppName(final String appName){
        put("appName",appName);
    }

    public String getAppName(){
        return  getString("appName");
    }

    public String getAppUrl(){
        return  getString("appUrl");
    }

    public void setAppUrl(final String url){
        put("appUrl",url);
    }

    public int getCount(){
        return getInt("clickCount");
    }

    public void setCount(final int count){
        put("clickCount",count);
    }

    /**
     * Records an increment of one on "clickCount" to be applied when the object is saved, rather
     * than reading and writing back the count.
     */
    public void increamentCount(){
        this.increment("clickCount");
    }

    public int getType(){
        return  getInt("type");
    }

    public void setType(final int type){
        put("type",type);
    }

    public String getIcon(){
        return  getString("appIcon");
    }

    public void setIcon(final String icon){
        put("appIcon",icon);
    }

    public String getBanner(){
        return  getString("appBanner");
    }

    public void setBanner(final String banner){
        put("appBanner",banner);
    }

    public String getShortDescription(){
        return  getString("shortDescription");
    }

    public void setShortDescription(final String shortDescription){
        put("shortDescription",shortDescription);
    }

    public String getPubName(){
        return  getString("pubName");
    }

    public void  setPubName(final String name){
        put("pubName",name);
    }

    public int getItemType(){
        return getInt("itemType");
    }

    public void setItemType(final int iType){
        put("itemType",iType);
    }

    public void setRealObj(final String realObj){
        put("realObj",realObj);
    }

    public String getRealObj(){
        return getString("realObj");
    }
    /**
     * Returns a query typed to this subclass, so its results come back as iLocalMoreAppsItem
     * objects.
     */
    public static ParseQuery<iLocalMoreAppsItem> getQuery(){
        return ParseQuery.getQuery(iLocalMoreAppsItem.class);
    }
}
