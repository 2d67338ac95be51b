/*
 * Shows images in ImageView widgets through the Universal Image Loader singleton, either from a
 * remote URL or from locally stored image files keyed by an image model id. init configures the
 * shared loader with a downloader that opens local file URIs. The id-based overloads turn an id
 * into a file URI through ImageUtils and pass it to that loader. The overload taking a Context and
 * an id first reads the ImageModel from the database and, when its file is absent, downloads it
 * with CheckAndDownloadImageTask before displaying it.
 */
package com.zalsano.vanoord.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.tasks.CheckAndDownloadImageTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class AsyncImageLoader {


    /**
     * Shared loader used by the id-based overloads; they depend on init having been called with
     * the file-opening configuration.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    public static void displayImage(ImageView imgView, ImageModel model) {
        if (imgView == null) {
            return;
        }
        if (model == null) {
            // Clearing the bitmap keeps a reused view from showing an earlier image when there is
            // no model.
            imgView.setImageBitmap(null);
            return;
        }
        displayImage(imgView, model.getId());
    }

    public static void displayImage(final Context context, final ImageView imageView, String url,
                                    final ProgressBar progress,
                                    final ImageLoadingListener imageLoadingListener) {
        if (!TextUtils.isEmpty(url)) {

            if (imageView == null) {
                return;
            }

            // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, halving bitmap
            // memory at the cost of alpha; EXIF orientation is honoured and images fade in over
            // 300 ms.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
            // A listener supplied by the caller replaces the default one entirely, so with a
            // custom listener the progress bar is never toggled here.
            imageLoader.displayImage(url, imageView, options, imageLoadingListener == null ? new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (progress != null) {
                        progress.setVisibility(View.VISIBLE);
                    }
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    imageView.setVisibility(View.VISIBLE);
                }
            } : imageLoadingListener);
        }
    }

    public static void displayImage(ImageView imgView, int imageId) {
        File imageFile = ImageUtils.getImageFile(imageId);
        // File.toURI yields a file:/ URI with a single slash, which FileStreamResolver accepts.
        imageLoader.displayImage(imageFile.toURI().toString(), imgView);
    }


    public static void displayImage(ImageView imgView, ImageModel model, ImageLoadingListener imageLoadingListener) {
        if (imgView == null) {
            return;
        }
        if (model == null) {
            imgView.setImageBitmap(null);
            return;
        }
        displayImage(imgView, model.getId(), imageLoadingListener);
    }

    public static void displayImage(final Context context, final ImageView imageView, final int imageModelId, final ProgressBar progress) {

        if (imageView == null) {
            return;
        }

        // ORMLite's helper manager is reference counted, so each getHelper here is paired with
        // releaseHelper in the finally block, even if the query throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        ImageModel model = null;
        try {
            model = dbHelper.getImageDAO().queryForId(imageModelId);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        if (model == null) {
            return;
        }

        // A file already on disk is shown at once; otherwise the progress bar stays visible until
        // the download task finishes.
        if (ImageUtils.isImageFileExists(imageModelId)) {

            displayImage(imageView, imageModelId);
        } else {
            if (progress != null)
                progress.setVisibility(View.VISIBLE);

            new CheckAndDownloadImageTask(context, imageModelId, model.getUrl()) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // On failure the image view is hidden rather than left empty; the progress bar
                    // is hidden in both outcomes.
                    if (result) {
                        displayImage(imageView, imageModelId);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                    if (progress != null)
                        progress.setVisibility(View.GONE);
                }
            }.execute();

        }
    }


    public static void displayImage(ImageView imgView, int imageId, ImageLoadingListener imageLoadingListener) {
        // Id 0 is treated as no image and leaves the view unchanged.
        if (imageId == 0) {
            return;
        }
        File imageFile = ImageUtils.getImageFile(imageId);
        imageLoader.displayImage(imageFile.toURI().toString(), imgView, imageLoadingListener);
    }


    public static void init(Context context) {

        // Decoded images in memory are capped at 480 by 800 pixels, three threads load with
        // priority one below normal (4), and the LRU cache holds 2 * 1024 * 1024 = 2,097,152
        // bytes; only one size of each image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                        // width, height
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .imageDownloader(new FileStreamResolver(context))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();

        imageLoader.init(config);
    }

    // Opens local "file:/" URIs; any other scheme is rejected
    private static class FileStreamResolver extends BaseImageDownloader {

        public FileStreamResolver(Context context) {
            super(context);
        }

        @Override
        protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
            try {

                if (imageUri.startsWith("file:/")) {
                    File file = new File(new URI(imageUri));
                    return new FileInputStream(file);
                } else {
                    throw new IOException("Unknown uri, uri = " + imageUri);
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }
}
