/*
 * Lets Picasso load images for uris with the "video" scheme by building a thumbnail from the video
 * file at the uri's path, once this handler is registered with a Picasso instance.
 */
package com.cylalio.gallerylock.iCommons;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class iVideoRequestHandler extends RequestHandler {

    public static String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return (SCHEME_VIDEO.equals(scheme));
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {

        // Only the path is used, so video:/videos/a.mp4 reads /videos/a.mp4 and returns a small
        // thumbnail of it.
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(),
                MediaStore.Video.Thumbnails.MINI_KIND);

        return new Result(bm, Picasso.LoadedFrom.DISK);
    }

}
