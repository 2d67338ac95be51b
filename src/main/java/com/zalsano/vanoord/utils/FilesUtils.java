/*
 * Places bundled assets into app storage and manages app file locations. The packaged database is
 * copied once into the database path, and image assets from three asset folders are copied into
 * the image folders, the decor set chosen per dpi. Two copyFile variants do the byte copying, one
 * from assets and one channel-based between files with a length cap. The remaining helpers build
 * PDF paths under the internal files directory, pick an external or internal cache directory and
 * create it with a .nomedia marker, and copy a picked file to a target.
 */
package com.zalsano.vanoord.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.models.mainmodels.LooknFeelImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

public class FilesUtils
{
    /**
     * Together these give filesDir/pdfs/<id>.pdf; the three PDF methods below each rebuild that
     * path, so they must change together.
     */
    private static final String PDF_FOLDER = "/pdfs";
    private static final String PDF_EXTENSION = ".pdf";

    public static final String IMAGE_TO_SHARE = "image_to_share.png";

    /**
     * @param context - контекст
     * @return - успешно или нет
     */
    public static boolean copyDBToFS(Context context)
    {
        // An existing file stops the copy so an installed database is never overwritten; this case
        // and a failed copy both return false.
        File file = context.getDatabasePath(SQLiteDataHelper.DB_NAME);
        if (file.exists() == true)
        {
            Log.e("FilesUtils", "DB already exist");
            return false;
        }

        // FileOutputStream cannot create missing parent folders, so the database directory is made
        // first.
        file.getParentFile().mkdirs();

        Log.e("FilesUtils", "Copying of DB to FS");

        InputStream istream = null;
        OutputStream ostream = null;
        try
        {
            istream = context.getAssets().open("vanoord.db");
            ostream = new FileOutputStream(file);

            byte[] buffer = new byte[2048];
            int read = 0;
            while ((read = istream.read(buffer)) > 0)
            {
                ostream.write(buffer, 0, read);
            }
            istream.close();
            istream = null;

            ostream.flush();
            ostream.close();
            ostream = null;

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (ostream != null)
            {
                try
                {
                    ostream.close();
                }
                catch (IOException closeException)
                {
                    closeException.printStackTrace();
                }
            }
            // Deleting the partial file keeps the existence check above from treating a
            // half-copied database as installed on the next call.
            file.delete();
            return false;
        }
    }

    public static void removeDBFromFS(Context context)
    {
        // Same path that copyDBToFS writes, so calling this allows the next copyDBToFS to copy
        // again.
        recursivelyRemoveFile(context.getDatabasePath(SQLiteDataHelper.DB_NAME));
    }

    /**
     * Descends into directories and deletes only the non-directory entries, so the directories
     * themselves are left in place, emptied.
     */
    public static void recursivelyRemoveFile(File file)
    {
        if (file.isDirectory() == true)
        {
            for (File innerFile : file.listFiles())
            {
                recursivelyRemoveFile(innerFile);
            }
        }
        else
        {
            file.delete();
        }
    }

    /**
     * Copies every asset under "images" and "floors" to their image folders, then the decor image
     * chosen for the given dpi of each look-and-feel entry; images and dpi only affect the decor
     * step.
     */
    public static void copyImagesToFS(Context context, List<LooknFeelImage> images, LFUtils.Dpi dpi)
    {
        AssetManager manager = context.getAssets();

        //////////////////////////////////////////////////////////////////////////////

        try
        {
            // Each of the three groups has its own try, so a failure listing or copying one group
            // does not stop the others.
            String[] files = manager.list("images");

            for (String filePath : files)
            {
                File asset = new File("images", filePath);
                File dest = new File(ImageUtils.getImageFolder(), filePath);

                copyFile(asset.getPath(), manager, dest);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //////////////////////////////////////////////////////////////////////////////

        try
        {
            String[] files = manager.list("floors");

            for (String filePath : files)
            {
                File asset = new File("floors", filePath);
                File dest = new File(ImageUtils.getImageFloorFolder(), filePath);

                copyFile(asset.getPath(), manager, dest);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //////////////////////////////////////////////////////////////////////////////

        try
        {
            for (LooknFeelImage looknFeelImage : images)
            {
                // Entries with no image for this dpi, or an id of zero or less, are skipped.
                final ImageModel imageModel = looknFeelImage.getImage(dpi);

                if (imageModel != null)
                {
                    final int imageModelId = imageModel.getId();

                    if (imageModelId > 0)
                    {
                        // The same file name is used for the asset under "decor" and for the
                        // target in the decor folder.
                        final String filePath = ImageUtils.getImageFileName(imageModelId);

                        File asset = new File("decor", filePath);
                        File dest = new File(ImageUtils.getImageDecorFolder(), filePath);
                        copyFile(asset.getPath(), manager, dest);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Streams one asset to dest through a 2048-byte buffer; errors are only logged, so callers
     * never learn of a failure.
     */
    public static void copyFile(String filePath, AssetManager manager, File dest)
    {
        try
        {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(dest));
            InputStream is = manager.open(filePath);

            byte[] buffer = new byte[2048];
            int r = 0;
            while ((r = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, r);
            }
            os.flush();
            os.close();
            is.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The partial target is removed so a broken copy is not left looking complete.
            dest.delete();
        }
    }

    /**
     * Copies at most length bytes from the start of sourceFile and returns how many were copied; a
     * null source returns 0 without touching destFile.
     */
    public static long copyFile(File sourceFile, File destFile, final long length) throws IOException
    {
        if (sourceFile == null)
        {
            return 0;
        }

        if (destFile.exists() == false)
        {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileInputStream fis = null;
        FileChannel destination = null;
        FileOutputStream fos = null;

        long count = 0;
        try
        {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(destFile);

            source = fis.getChannel();
            destination = fos.getChannel();
            final long size = source.size();
            // Caps the copy at the shorter of the request and the file: length 100 with a 60-byte
            // source copies 60.
            count = length < size ? length : size;

            long position = 0;
            do
            {
                // transferFrom may move fewer bytes than asked, so the loop advances position
                // until count is reached; with an empty source count is 0 and the loop runs once
                // moving nothing.
                position += destination.transferFrom(source, position, count - position);
            }
            while (position < count);
        }
        finally
        {
            // Channels and streams are closed whether or not the copy threw; an IOException still
            // propagates to the caller.
            if (source != null)
            {
                source.close();
            }

            if (fis != null)
            {
                fis.close();
            }

            if (destination != null)
            {
                destination.close();
            }

            if (fos != null)
            {
                fos.close();
            }
        }

        return count;
    }

    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    public static String getPdfFolder(Context context)
    {
        // PDFs live in internal storage, under a pdfs folder in getFilesDir.
        return context.getFilesDir().getAbsolutePath() + PDF_FOLDER;
    }

    public static File getPdfFile(Context context, int pdfId)
    {
        // Example: pdfId 42 maps to <filesDir>/pdfs/42.pdf.
        return new File(getPdfFolder(context), "/" + pdfId + PDF_EXTENSION);
    }

    public static boolean isPdfFileExists(Context context, int pdfId)
    {
        return new File(getPdfFolder(context), "/" + pdfId + PDF_EXTENSION).exists();
    }

    public static void deletePdfFile(Context context, int pdfId)
    {
        File file = new File(getPdfFolder(context), "/" + pdfId + PDF_EXTENSION);

        if (file.exists())
        {
            file.delete();
        }
    }

    //////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////

    public static File getFinalCacheDirectory(final Context context, final String uniqueName) throws IOException
    {
        // Resolves the cache location and creates it on first use; an IOException means the
        // directory could not be made.
        return createDirIfNeeded(FilesUtils.getDiskCacheDir(context, uniqueName));
    }

    public static File getDiskCacheDir(final Context context, String uniqueName)
    {
        final File cacheDir;
        // External cache is used when storage is mounted or built in; only removable, unmounted
        // storage falls back to internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable())
        {
            cacheDir = getExternalCacheDir(context);
        }
        else
        {
            cacheDir = getCacheDir(context);
        }

        // An empty or null uniqueName returns the base cache directory; "thumbs" gives
        // <cache>/thumbs.
        return TextUtils.isEmpty(uniqueName) ? cacheDir : new File(cacheDir.getPath() + File.separator + uniqueName);
    }

    private static File getCacheDir(final Context context)
    {
        try
        {
            return context.getCacheDir();
        }
        catch (final Exception e)
        {
            // If the context cannot supply its cache directory, the public Downloads folder is
            // used instead.
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
    }

    /**
     * @return If external storage is removable (SD card) or internal (built-in storage).
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            return Environment.isExternalStorageRemovable();
        }

        // Before Gingerbread the platform cannot say, so storage is assumed removable.
        return true;
    }

    /**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(final Context context)
    {
        if (Build.VERSION.SDK_INT >= 8)
        {
            return context.getExternalCacheDir();
        }

        // Pre-API-8 builds assemble the conventional per-app external cache path by hand from the
        // package name.
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";

        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    private static File createDirIfNeeded(final File file) throws IOException
    {
        if (file != null && !file.exists())
        {
            // A false mkdirs is tolerated when the directory now exists, as when it was created
            // concurrently.
            if (!file.mkdirs() && !file.isDirectory())
            {
                throw new IOException("error create directory");
            }
            // The .nomedia marker keeps media scanners from indexing cached files; it is only
            // written when the directory is newly created.
            new File(file, ".nomedia").createNewFile();
        }
        return file;
    }

    /**
     * Replaces copyToFile with the bytes of the file at the Uri's path; errors are logged and
     * leave a missing or partial target.
     */
    public static void saveBitmap(final File copyToFile, final Uri copyFromFileUri)
    {
        if (copyToFile.exists())
        {
            copyToFile.delete();
        }

        BufferedInputStream bif = null;
        BufferedOutputStream bof = null;

        try
        {
            // getPath is used as a plain filesystem path, so the Uri must point to a local file.
            bif = new BufferedInputStream(new FileInputStream(copyFromFileUri.getPath()));
            bof = new BufferedOutputStream(new FileOutputStream(copyToFile));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = bif.read(buffer)) != -1)
            {
                bof.write(buffer, 0, read);
            }
            bif.close();
            bof.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes both streams again on every exit path, so they are released even if the copy
            // loop threw.
            try
            {
                if (bif != null)
                {
                    bif.close();
                }

                if (bof != null)
                {
                    bof.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
