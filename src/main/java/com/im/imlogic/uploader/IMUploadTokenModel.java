/*
 * Holds an upload token response: msg, code, and a data block carrying upload and download fields
 * with their expiry strings. The response counts as invalid when the data block is missing or
 * lacks ful or fdl; the other fields are not checked.
 */
package com.im.imlogic.uploader;

public class IMUploadTokenModel {

    static public class IMUploadTokenDataModel
    {
        public String ful;
        public String fdl;
        public String fdl_key;

        /**
         * 上传地址过期时间
         */
        public String ful_expire;

        /**
         * 文件下载key过期时间
         */
        public String fdl_expire;
        public String imargs;

        public boolean invalid()
        {
            if (null == ful || ful.isEmpty()) {
                return true;
            }
            if (null == fdl || fdl.isEmpty()) {
                return true;
            }
            return false;
        }

        /**
         * Parses ful_expire as a long and returns 0 when it is absent or not a number, so "1700"
         * gives 1700 and "abc" gives 0.
         */
        public long getUploadUrlExipred()
        {
            long lTime = 0;
            if (null != ful_expire && !ful_expire.isEmpty()) {
                try {
                    lTime = Long.parseLong(ful_expire);
                }
                catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return lTime;
        }

    }

    public String msg;

    /**
     * 返回码
     */
    public String code;

    public IMUploadTokenDataModel data;

    public boolean invalid()
    {
        if (null == data || data.invalid()) {
            return true;
        }
        return false;
    }
}
