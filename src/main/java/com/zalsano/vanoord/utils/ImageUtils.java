/*
 * Keeps all image paths under the app's files directory, derived from the one root that init sets,
 * and offers bitmap helpers around them. Files are named by id, so downloaders, loaders and
 * deleters find the same file without storing any path. saveImage fetches through Network into
 * those files and can record the url in the image table first. The decode helpers shrink, rotate,
 * rescale or crop bitmaps for display.
 */
package com.zalsano.vanoord.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.io.IOException;

/**
 * Where the downloaded images are kept (one file per server image id, plus the floor-map
 * backgrounds and the look'n'feel decor images) and the bitmap helpers for photos the user picks.
 */
public class ImageUtils {
    private static final String IMAGES_FOLDER = "images";
    private static final String FLOORS_FOLDER = "floors";
    private static final String DECOR_FOLDER = "decor";
    private static final String MAP_VENUE_ICON = "map_venue_icon.png";

    /**
     * Null until init runs; every folder and file getter builds on it.
     */
    private static File rootFolder;

    /**
     * Resolves the folders in the app's files directory and creates them; must run before any
     * other call (CoreApplication and SplashActivity do it).
     */
    public static void init(Context context) {
        rootFolder = context.getFilesDir();
        // mkdirs is false for folders that already exist, and the result is ignored, so a second
        // init only resolves the root again.
        new File(getImageFolder()).mkdirs();
        new File(getImageFloorFolder()).mkdirs();
        new File(getImageDecorFolder()).mkdirs();
    }

    public static String getImageFolder() {
        return new File(rootFolder, IMAGES_FOLDER).getAbsolutePath();
    }

    public static String getImageFloorFolder() {
        return new File(rootFolder, FLOORS_FOLDER).getAbsolutePath();
    }

    public static String getImageDecorFolder() {
        return new File(rootFolder, DECOR_FOLDER).getAbsolutePath();
    }

    /**
     * The file name of an image id, the same in each folder: 12 gives "12.png".
     */
    public static String getImageFileName(int imageId) {
        // The same name is used in every folder, so id 12 is images/12.png, floors/12.png and
        // decor/12.png.
        return imageId + ".png";
    }

    public static File getImageFile(int imageId) {
        return new File(getImageFolder(), getImageFileName(imageId));
    }

    public static File getImageFileForFloor(int floorId) {
        // Floor backgrounds are named by floor id, not by image id.
        return new File(getImageFloorFolder(), getImageFileName(floorId));
    }

    public static File getDecorFile(int imageId) {
        return new File(getImageDecorFolder(), getImageFileName(imageId));
    }

    public static File getMapVenueIcon() {
        // Sits in the images folder under a fixed name, beside the id-named files.
        return new File(getImageFolder(), MAP_VENUE_ICON);
    }

    public static boolean isImageFileExists(int imageId) {
        return getImageFile(imageId).exists();
    }

    public static void deleteImage(int imageId) {
        // The result of delete is ignored; a missing file is not reported.
        getImageFile(imageId).delete();
    }

    /**
     * Downloads the image into its file; false when the download failed.
     */
    public static boolean saveImage(String url, int imageId) {
        try {
            // Only IOException turns into false; other exceptions reach the caller.
            Network.downloadImage(getImageFile(imageId), new NetworkRequest(url));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads the image and stores its row (id and url), so it can be loaded again later.
     */
    public static boolean saveImage(String url, int imageId, RuntimeExceptionDao<ImageModel, Integer> imageDao) {
        ImageModel imageModel = new ImageModel();
        imageModel.setId(imageId);
        imageModel.setUrl(url);
        // The row is written before the download, so it exists even when the download fails and
        // this returns false.
        imageDao.createOrUpdate(imageModel);
        return saveImage(url, imageId);
    }

    /**
     * Decodes the file scaled down by a power of two, so that it is no larger than needed for
     * maxWidth x maxHeight: a 4000x3000 photo for 600x600 is decoded at 1/4, 1000x750.
     */
    public static ScaledImage getScaledImage(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int inSampleSize = 1;
        // Doubles only while the next halving still meets both limits: 1200x800 for 600x600 tries
        // 600x400, whose height falls short, so the factor stays 1.
        while (options.outWidth / (inSampleSize * 2) >= maxWidth && options.outHeight / (inSampleSize * 2) >= maxHeight) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The loop yields only powers of two, the factors the decoder subsamples by.
        options.inSampleSize = inSampleSize;
        // The factor is returned with the bitmap, so sizes in the bitmap times the factor give the
        // file's sizes; the bitmap is null when the file cannot be decoded.
        return new ScaledImage(BitmapFactory.decodeFile(file.getAbsolutePath(), options), inSampleSize);
    }

    /**
     * Turns the bitmap as the EXIF orientation of the picked photo says; an unreadable EXIF
     * leaves it as it is.
     */
    public static Bitmap getBitmapInCorrectOrientation(Context context, Bitmap bitmap, Uri uri) {
        int degrees = 0;
        try {
            // EXIF is read from a file path, so a content uri is first resolved through the media
            // store.
            ExifInterface exif = new ExifInterface(getRealPathFromURI(context, uri));
            // Mirrored and other orientations fall through and leave degrees at 0, which returns
            // the bitmap unchanged.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            // Only IOException is caught; the bitmap is then returned as it is.
            e.printStackTrace();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new bitmap is returned with filtering on; a 90 or 270 degree turn swaps width and
        // height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The file path of a picked image: a file uri gives its path, a content uri the path the media
     * store holds for it, or the uri's path when the store knows none.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // Only the DATA column is asked for, so index 0 below is that path.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // An empty cursor or a null path falls through to uri.getPath.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // For a file uri this is the file's path; for a content uri the store does not know, it is
        // only the uri's path part and need not name a file.
        return uri.getPath();
    }

    public static String getPath(Context context, Uri uri) {
        return getRealPathFromURI(context, uri);
    }

    /**
     * Decodes the file scaled to the height, keeping its proportions; null when the file is missing
     * or unreadable.
     */
    public static Bitmap getResizeBitmapFromUrl(String path, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return null;
        // The width follows the height's ratio: 800x600 scaled to height 300 gives 400x300;
        // Math.max keeps a very tall image from reaching width 0.
        int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The bitmap cut to the circle inside it.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        // The circle's diameter is the shorter side: a 300x200 bitmap gives a 200x200 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle is drawn first; SRC_IN then keeps bitmap pixels only where the circle
        // already lies.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source square is centred: for 300x200, left is 50 and top is 0, so the middle
        // 200x200 is used.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The width of the screen in pixels.
     */
    public static float getXWindowSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float dpToPx(Context context, int dp) {
        // dp times the display density: 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * A decoded bitmap and the factor its sides were divided by.
     */
    public static class ScaledImage {
        private final Bitmap scaledBitmap;
        /**
         * The inSampleSize used: 4 means each side is a quarter of the file's.
         */
        private final int scaledOptions;

        public ScaledImage(Bitmap scaledBitmap, int scaledOptions) {
            this.scaledBitmap = scaledBitmap;
            this.scaledOptions = scaledOptions;
        }

        public Bitmap getScaledBitmap() {
            return scaledBitmap;
        }

        public int getScaledOptions() {
            return scaledOptions;
        }
    }
}
