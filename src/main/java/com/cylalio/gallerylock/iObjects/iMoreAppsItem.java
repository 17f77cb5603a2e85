/*
 * Read-only ParseObject view of Parse class "iMoreAppsItem", with getters over the same keys
 * iLocalMoreAppsItem writes, such as "clickCount", "appIcon" and "appBanner". Its only write is
 * increamentCount. getQuery starts a query typed to this class.
 */
package com.cylalio.gallerylock.iObjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("iMoreAppsItem")
public class iMoreAppsItem extends ParseObject{

    public String getAppName(){
        return  getString("appName");
    }

    public String getAppUrl(){
        return  getString("appUrl");
    }

    public int getCount(){
        return getInt("clickCount");
    }

    /**
     * Queues an increment of one on "clickCount" that takes effect when the object is saved.
     */
    public void increamentCount(){
        this.increment("clickCount");
    }

    public int getType(){
        return  getInt("type");
    }

    public String getIcon(){
        return  getString("appIcon");
    }

    public String getBanner(){
        return  getString("appBanner");
    }

    public String getShortDescription(){
        return  getString("shortDescription");
    }

    public String getPubName(){
        return  getString("pubName");
    }

    public int getItemType(){
        return getInt("itemType");
    }

    public static ParseQuery<iMoreAppsItem> getQuery(){
        return ParseQuery.getQuery(iMoreAppsItem.class);
    }
}
