/*
 * Checks picture files against the image limits in the SDK config and shrinks them into new JPEG
 * files. Each check first reads only the image bounds, so pixel data is loaded once, during the
 * final resize. The auto entry point picks the private or group media config and turns the largest
 * side ratio into a whole sample factor. It decodes the source with that factor and re-encodes it
 * at the configured quality into a fresh path under the picture base directory. Failures are
 * printed and turned into return codes or null rather than thrown.
 */
package com.im.imlogic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.im.imlogic.uploader.IMUploaderHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IMBitmapHelper {

    /**
     * Returns true when the width, height or byte length exceeds the private limits (priv true) or
     * the group limits, and false for an empty path or a missing config. Each comparison is
     * strict, so with the defaults a 1024x800 file of 900 KB passes while a 1025-wide one needs
     * fixing.
     */
    public static boolean isNeedFixImageFile(
            boolean                priv,
            final String      filepath) {
        if(TextUtils.isEmpty(filepath))
            return false;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds          = true;
        try {
            // Only the header is read because inJustDecodeBounds is set; any error is printed and
            // swallowed, and the size checks below still run.
            BitmapFactory.decodeFile(filepath, options);
        }
        catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        final IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null)
            return false;

        File file = new File(filepath);
        if(priv) {
            int side = config.mIMPrivateMediaConfig.mImageSizeMax;
            if(options.outWidth > side)
                return true;
            if(options.outHeight > side)
                return true;
            // File.length() returns 0 for a file that does not exist, so this check never fires
            // for a missing file.
            if (file.length() > config.mIMPrivateMediaConfig.mImageFSizeMax)
                return true;
        }
        else {
            int side = config.mIMGroupMediaConfig.mImageSizeMax;
            if(options.outWidth > side)
                return true;
            if(options.outHeight > side)
                return true;
            if (file.length() > config.mIMGroupMediaConfig.mImageFSizeMax)
                return true;
        }
        return false;
    }

    // return -1.0f : filepath == null
    // return -11.0f: get outWidth failed
    // return -12.0f: get outHeight failed
    // return  1.0f: 无需采样(不推荐, 基本上都得采样)
    // return >1.0f: inSampleSize by jpg file outWidth/outHeight
    public static float getImageFileScaleDenominator(
            final String      filepath,
            int               width,
            int               height) {
        if(filepath == null || filepath.isEmpty())
            return -1.0f;

        // Requested sides are clamped to 32..8192, so 10 is treated as 32 and 10000 as 8192, and a
        // zero or negative request never reaches the division.
        if(width < 32)
            width = 32;
        else if(width > 8192)
            width = 8192;
        if(height < 32)
            height = 32;
        else if(height > 8192)
            height = 8192;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds          = true;
        try {
            BitmapFactory.decodeFile(filepath, options);
        }
        catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        // Non-positive bounds mean no usable header was read; the five-argument overload treats
        // these codes like any other value <= 0.
        if(options.outWidth <= 0)
            return -11.0f;
        if(options.outHeight <= 0)
            return -12.0f;

        float scale0    = 1.0f;
        float scale1    = 1.0f;
        // Each ratio is rounded up, so the scaled side fits, and the larger one wins. Example:
        // 3000x2000 against 1024x1024 gives 2.93→3 and 1.95→2, so the result is 3. A side of 1400
        // against 1024 gives 1.37→2.
        if(options.outWidth > width)
            scale0 = (float)Math.ceil(options.outWidth / (float)width);
        if(options.outHeight > height)
            scale1 = (float)Math.ceil(options.outHeight / (float)height);
        if(scale0 > scale1)
            scale1 = scale0;
        // The result is a whole number of at least 1, so callers can cast the float to int without
        // loss.
        int scale = (int)scale1;
        if(scale < 1)   // scale最小是1
            scale = 1;
        return scale;
    }

    //////////////////////////////////////////////////////////////////////////////
    // return -1: filepath == null
    // return -2: targetpath == null
    // return -3: targetpath already exists and delete failed
    // return -10: decode bitmap failed
    // return -20: write target file failed
    // return  0: success
    public static int zoomAndClipImageFile(
            final String         filepath,
            final String         targetpath,
            int                  scalesize,
            int                  bitmapquality) {
        // Decodes the whole source subsampled by scalesize and writes it as JPEG; nothing is
        // cropped. An existing target file is removed first so that createNewFile below can
        // succeed.
        if(filepath == null || filepath.isEmpty())
            return -1;
        if(targetpath == null || targetpath.isEmpty())
            return -2;
        if(bitmapquality < 10)
            bitmapquality = 10;
        else if(bitmapquality > 100)
            bitmapquality = 100;

        File targetfile = new File(targetpath);
        if(targetfile.exists()) {
            if(!targetfile.delete())
                return -3;
        }

        BitmapFactory.Options options        = new BitmapFactory.Options();
        options.inJustDecodeBounds           = false; // 不要inJustDecodeBounds, 否则返回来的bitmap为空
        if(scalesize < 1)
            scalesize = 1;
        options.inSampleSize                 = scalesize;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filepath, options);
        }
        catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        // A null bitmap covers both an undecodable file and an OutOfMemoryError caught above.
        if(bitmap == null)
            return -10;

        FileOutputStream desFileStream = null;
        try {
            // If createNewFile returns false or throws, the stream stays null, the result stays
            // -20, and the bitmap is still recycled.
            if (targetfile.createNewFile())
                desFileStream = new FileOutputStream(targetpath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        int result = -20;
        if(desFileStream != null) {
            try {
                if(bitmap.compress(Bitmap.CompressFormat.JPEG,
                        bitmapquality, desFileStream))
                    result = 0;
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            } catch(Throwable e) {
                e.printStackTrace();
            }
            try {
                desFileStream.close();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            catch(Throwable e) {
                e.printStackTrace();
            }
        }
        try {
            // Every path that decoded a bitmap reaches this recycle, because the bitmap is held
            // only in a local variable.
            bitmap.recycle();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int zoomAndClipImageFile(
            final String         filepath,
            final String         targetpath,
            int                  width,
            int                  height,
            int                  bitmapquality) {
        // The detail codes are collapsed: any non-positive scale becomes -1 and any write failure
        // becomes -2. Example: 4000x3000 against 1024x1024 gives scale 4, which decodes at about
        // 1000x750.
        int scale = (int)getImageFileScaleDenominator(filepath, width, height);
        if(scale <= 0)
            return -1;

        if(zoomAndClipImageFile(filepath, targetpath, scale, bitmapquality) != 0)
            return -2;

        return 0;
    }
    //////////////////////////////////////////////////////////////////////////////

    public static String zoomAndClipImageFileAuto(
            boolean               priv,
            final String     filepath) {
        if(TextUtils.isEmpty(filepath))
            return null;
        final IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null)
            return null;

        // The output goes to the base path for the picture upload type; without one there is
        // nowhere to write, so null is returned.
        final String filetype   = IMUploaderHelper.IM_UPLOAD_FILE_TYPES[IMUploaderHelper.IM_UPLOAD_FILE_PICTURE];
        final String basepath   = IMBaseHelper.getInstance().getFileBasePath(filetype);
        if(basepath == null || basepath.isEmpty())
            return null;

        int result;
        String targetpath;
        if(priv) {
            // The name joins a prefix, the current milliseconds and a random 0..99999. Two calls
            // in one millisecond collide only if their random parts match, and a collision
            // overwrites the older file.
            targetpath = basepath + "/private."
                    + System.currentTimeMillis() + "." + (int)(Math.random()*100000) + ".jpg";
            IMConfig.IMMediaConfig mediaconfig  = config.mIMPrivateMediaConfig;
            int side                            = mediaconfig.mImageSizeMax;
            // The same limit is passed as width and height, so the output fits a square of
            // mImageSizeMax per side.
            result                              = zoomAndClipImageFile(filepath, targetpath, side, side, mediaconfig.mImageQualityMax);
        }
        else {
            targetpath = basepath + "/group."
                    + System.currentTimeMillis() + "." + (int)(Math.random()*100000) + ".jpg";
            IMConfig.IMMediaConfig mediaconfig  = config.mIMGroupMediaConfig;
            int side                            = mediaconfig.mImageSizeMax;
            result                              = zoomAndClipImageFile(filepath, targetpath, side, side, mediaconfig.mImageQualityMax);
        }
        // Only a zero result yields the new path; the source file is only read.
        if(result != 0)
            return null;
        return targetpath;
    }

}
