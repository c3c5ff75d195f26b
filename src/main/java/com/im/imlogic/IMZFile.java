/*
 * Builds a zip archive on disk. open() chains a FileOutputStream, a BufferedOutputStream and a
 * ZipOutputStream into the three public stream fields. addFile() and addPath() then copy local
 * files into it as entries, and close() shuts the chain down. invalid() reports whether that chain
 * is missing, and every operation tests it first, so calls must go open, then adds, then close or
 * remove. Failures print the stack trace and come back as negative return codes; nothing is thrown
 * to the caller.
 */
package com.im.imlogic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IMZFile
{
    public IMZFile()
    {
    }

    /**
     * True when any of the three streams is null, which is the case before open() succeeds or
     * after close(). open() needs it to be true, and the add methods need it to be false.
     */
    public boolean invalid()
    {
        if (null == mFOS) {
            return true;
        }
        if (null == mBOS) {
            return true;
        }
        if (null == mZOS) {
            return true;
        }
        return false;
    }

    /**
     * 创建zip文件
     * @param szZFName 文件名
     * @param bOverwrite 是否覆盖存在的zip文件
     * @return 返回0表示成功，负数表示失败
     */
    public int open(String szZFName, boolean bOverwrite)
    {
        if (null == szZFName || szZFName.isEmpty()) {
            return -1;
        }
        // -2 means an archive is already open on this object, so close() it first.
        if (!invalid()) {
            return -2;
        }

        File zf = new File(szZFName);
        // An existing file gives -10 unless overwrite is requested; with overwrite, a failed
        // delete gives -11.
        if (zf.exists()) {
            if (!bOverwrite) {
                return -10;
            }
            else {
                if (!zf.delete()) {
                    return -11;
                }
            }
        }

        // Construction failures are only printed here. The null checks below turn them into -10,
        // the same code used for an existing file without overwrite.
        try {
            mFOS = new FileOutputStream(szZFName);
            mBOS = new BufferedOutputStream(mFOS);
            mZOS = new ZipOutputStream(mBOS);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == mFOS
                || null == mBOS
                || null == mZOS) {
            return -10;
        }
        else {
            // The name is kept only on success, so that remove() can later delete the same file.
            mZFName = szZFName;
            return 0;
        }
    }

    /**
     * 关闭zip文件
     */
    public void close()
    {
        // The zip stream is closed first so it finishes the last entry and writes the central
        // directory through the buffer into the file before the lower streams close. Each field is
        // set to null even if its close fails, which leaves invalid() true afterwards.
        if (null != mZOS) {
            try {
                mZOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            mZOS = null;
        }

        if (null != mBOS) {
            try {
                mBOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            mBOS = null;
        }

        if (null != mFOS) {
            try {
                mFOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            mFOS = null;
        }
    }

    /**
     * 删除zip文件
     */
    public void remove()
    {
        // Does nothing unless an archive is open. The streams are closed before the file named by
        // mZFName is deleted.
        if (invalid()) {
            return;
        }

        close();

        File zf = new File(mZFName);
        if (!zf.exists()) {
            return;
        }

        zf.delete();
    }

    /**
     * 将指定路径前加入zip文件中
     * @param szPathName 文件路径
     * @param szEntryName 文件压缩路径, null表示从zip文件根目录起
     * @return 返回0表示成功，负数表示失败
     */
    public int addFile(String szPathName, String szEntryName)
    {
        if (null == szPathName || szPathName.isEmpty()) {
            return -1;
        }
        if (invalid()) {
            return -2;
        }

        String szExtractEntryName = szEntryName;
        // Without an entry name, the last '/'-separated segment of the path is used, so
        // "logs/a.txt" becomes entry "a.txt". The path "/" splits into an empty array, because
        // String.split drops trailing empty strings, and returns -3.
        if (null == szEntryName || szEntryName.isEmpty()) {
            String[] parts = szPathName.split("/");
            if (null == parts || parts.length <= 0) {
                return -3;
            }
            szExtractEntryName = parts[parts.length - 1];
            if (null == szExtractEntryName || szExtractEntryName.isEmpty()) {
                return -4;
            }
        }

        FileInputStream fis = null;
        BufferedInputStream bis = null;

        // A missing file leaves fis null and returns -10. If only the buffered wrapper failed, fis
        // is closed before returning -11.
        try {
            fis = new FileInputStream(szPathName);
            bis = new BufferedInputStream(fis);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == fis) {
            return -10;
        }

        if (null == bis) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return -11;
        }

        ZipEntry ze = new ZipEntry(szExtractEntryName);
        boolean bPutEntry = true;
        try {
            // putNextEntry also ends any previous entry, so entries need no explicit closing
            // between calls. A duplicate entry name makes it throw, which gives -20.
            mZOS.putNextEntry(ze);
        } catch (IOException e) {
            bPutEntry = false;
            e.printStackTrace();
        } catch (Exception e) {
            bPutEntry = false;
            e.printStackTrace();
        } catch (Throwable e) {
            bPutEntry = false;
            e.printStackTrace();
        }

        boolean bAddFileDataOk = false;
        if (bPutEntry) {
            bAddFileDataOk = (0 == addFileBuffer(bis));
        }

        if (null != bis) {
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (null != fis) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // -20 means the entry header could not be written; -21 means copying the file data failed.
        // The input streams are closed in both cases.
        if (!bPutEntry) {
            return -20;
        }
        if (!bAddFileDataOk) {
            return -21;
        }
        return 0;
    }

    /**
     *
     * @param szSrcLocalPath 需要加入zip文件的路径
     * @param szSrcSubPath 需要加入zip文件的文件路径起点
     * @param szDestPath 文件压缩路径, 若非空则不在之前追加'/'
     * @param nSubLevel 加入文件与目录的层级, <=0表示仅加入当前目录文件
     * @return 返回0表示成功，负数表示失败
     */
    public int addPath(String szSrcLocalPath, String szSrcSubPath, String szDestPath, int nSubLevel)
    {
        if (null == szSrcLocalPath || szSrcLocalPath.length() <= 0) {
            return -1;
        }

        // The sub path always ends in '/', with "/" as the default, so "/logs" becomes "/logs/".
        // It is appended directly to szSrcLocalPath to find the directory to list.
        String szCurrPath = "/";
        if (null != szSrcSubPath && !szSrcSubPath.isEmpty()) {
            String szSub = szSrcSubPath.substring(szSrcSubPath.length() - 1);
            if (!szSub.contentEquals("/")) {
                szCurrPath = szSrcSubPath + "/";
            }
            else {
                szCurrPath = szSrcSubPath;
            }
        }

        File fp = new File(szSrcLocalPath + szCurrPath);
        if (!fp.exists()) {
            return -10;
        }

        // An unreadable or empty directory returns -11. Recursive calls accept that code, so empty
        // subdirectories are skipped.
        File[] files = fp.listFiles();
        if (null == files || files.length <= 0) {
            return -11;
        }

        // The entry prefix likewise ends in '/' and defaults to "/". A destination of "out" gives
        // "out/", so a.txt in the listed directory becomes entry "out/a.txt".
        String szZipPath = "/";
        if (null != szDestPath && !szDestPath.isEmpty()) {
            // Only the last UTF-8 byte is compared with '/'. Bytes of a multibyte character are
            // never equal to the ASCII '/'.
            byte[] btPath = null;
            try {
                btPath = szDestPath.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (null != btPath && btPath.length > 0) {
                if ('/' == btPath[btPath.length - 1]) {
                    szZipPath = szDestPath;
                }
                else {
                    szZipPath = szDestPath + "/";
                }
            }
            else {
                szZipPath = szDestPath + "/";
            }
        }

        int nRet = 0;
        // Subdirectories are entered only while nSubLevel is positive, and each level down
        // decrements it: 0 adds just the files here, and 1 also adds the files one level below.
        // The first failing file (-21) or subdirectory (-20) stops the loop, and entries added
        // before it stay in the archive.
        for(int i=0; i<files.length; ++i) {
            File f = files[i];
            if (f.isDirectory()) {
                if (nSubLevel > 0) {
                    int nAddSubResult = addPath(szSrcLocalPath,
                            szCurrPath + f.getName(),
                            szZipPath + f.getName(),
                            nSubLevel - 1);
                    if (0 != nAddSubResult && -11 != nAddSubResult) {
                        nRet = -20;
                        break;
                    }
                }
            }
            else if (f.isFile()) {
                int nAddResult = addFile(szSrcLocalPath + "/" + szCurrPath + f.getName(),
                        szZipPath + f.getName());
                if (0 != nAddResult) {
                    nRet = -21;
                    break;
                }
            }
        }

        return nRet;
    }

    /**
     * Copies the stream into the current zip entry in 16 KiB chunks until read() returns -1, which
     * gives 0. Read failures return -10 to -12 and write failures -20 to -22, depending on the
     * exception kind.
     */
    private int addFileBuffer(BufferedInputStream bis)
    {
        final int len = 16 * 1024;
        byte[] buf = new byte[len];
        while (true) {
            int n = 0;
            try {
                n = bis.read(buf);
            } catch (IOException e) {
                e.printStackTrace();
                return -10;
            } catch (Exception e) {
                e.printStackTrace();
                return -11;
            } catch (Throwable e) {
                e.printStackTrace();
                return -12;
            }
            if (-1 == n) {
                return 0;
            }
            try {
                mZOS.write(buf, 0, n);
            } catch (IOException e) {
                e.printStackTrace();
                return -20;
            } catch (Exception e) {
                e.printStackTrace();
                return -21;
            } catch (Throwable e) {
                e.printStackTrace();
                return -22;
            }
        }
    }

    /**
     * State shared by all methods: the archive path set by open() and the stream chain from file
     * to zip, which invalid() inspects.
     */
    public String mZFName;
    public FileOutputStream mFOS;
    public BufferedOutputStream mBOS;
    public ZipOutputStream mZOS;

}
