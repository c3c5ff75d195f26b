/*
 * Holds the SDK settings: app and user identity, release and debug endpoint URLs, device and push
 * tokens, feature switches, and two sets of media limits, one for private chats and one for
 * groups. IMBitmapHelper reads the image side, byte and quality limits from these sets to decide
 * whether and how to shrink a picture. copy makes a snapshot whose media configs are new objects.
 * invalid reports whether the required identity fields, URLs and media limits are in place.
 */
package com.im.imlogic;

public final class IMConfig {
    public static final boolean IM_IMAGE_THUMB_EXTRA_BASE64_ENABLE  = false;
    /**
     * The six real media types, 1..6, lie strictly between the MIN and MAX bounds and also index
     * IM_MEDIA_FILE_DIRECTORY_NAMES.
     */
    public static final int IM_MEDIA_FILE_TYPE_MIN                  = 0;
    public static final int IM_MEDIA_FILE_PRIVATE_IMAGE             = 1;
    public static final int IM_MEDIA_FILE_PRIVATE_AUDIO             = 2;
    public static final int IM_MEDIA_FILE_PRIVATE_VIDEO             = 3;
    public static final int IM_MEDIA_FILE_GROUP_IMAGE               = 4;
    public static final int IM_MEDIA_FILE_GROUP_AUDIO               = 5;
    public static final int IM_MEDIA_FILE_GROUP_VIDEO               = 6;
    public static final int IM_MEDIA_FILE_TYPE_MAX                  = 7;
    /**
     * Indexed by the type codes above, so entry 0 is null and the order must match them; for
     * example IM_MEDIA_FILE_GROUP_AUDIO (5) maps to "group/audio".
     */
    public static final String[] IM_MEDIA_FILE_DIRECTORY_NAMES      = new String[] {
            null,
            "private/image",
            "private/audio",
            "private/video",
            "group/image",
            "group/audio",
            "group/video" };
    
    /**
     * Limits for one chat kind. Every instance starts from the defaults in reset, so a new object
     * already passes invalid without further setup.
     */
    public static class IMMediaConfig {
        public int mImageFSizeMax;          // 最大文件大小
        public int mImageQualityMax;        // jpg压缩质量[30~100]
        public int mImageSizeMin;           // 最小边长限制
        public int mImageSizeMax;           // 最大边长限制
        public int mThumbQualityMax;        // jpg压缩质量[30~100]
        public int mThumbSizeMin;           // 最小边长限制
        public int mThumbSizeMax;           // 最大边长限制
        public int mAudioSizeUploadLimit;
        public int mAudioDurationUploadLimit;

        public IMMediaConfig() { reset(); }
        private void reset() {
            // 1024*1024 = 1048576 bytes; IMBitmapHelper treats a larger picture file as needing a
            // fix.
            mImageFSizeMax          = 1024*1024;
            mImageQualityMax        = 70;
            mImageSizeMin           = 4;
            mImageSizeMax           = 1024;
            mThumbQualityMax        = 70;
            mThumbSizeMin           = 4;
            mThumbSizeMax           = 128;

            mAudioSizeUploadLimit       = 5*1024; // 音频上传限制
            mAudioDurationUploadLimit   = 5;      // 音频上传限制
        }
        /**
         * Only the image fields are checked; thumb and audio values are not validated. The
         * defaults pass every rule: 1048576 >= 0, 70 >= 30, 4 >= 4, and 4 <= 1024 <= 1024.
         */
        public boolean invalid() {
            if(mImageFSizeMax < 0)
                return true;
            if(mImageQualityMax < 30)   // 最小压缩质量下限
                return true;
            if(mImageSizeMin < 4)
                return true;
            if(mImageSizeMax < mImageSizeMin)
                return true;
            // A side limit above 1024 is rejected, so a config can lower the default maximum side
            // but never raise it.
            if(mImageSizeMax > 1024)
                return true;
            return false;
        }
        /**
         * Copies all nine fields into a fresh object. reset runs in the constructor first, but
         * every value is then overwritten.
         */
        public IMMediaConfig copy() {
            IMMediaConfig config                = new IMMediaConfig();
            config.mImageFSizeMax               = mImageFSizeMax;
            config.mImageQualityMax             = mImageQualityMax;
            config.mImageSizeMin                = mImageSizeMin;
            config.mImageSizeMax                = mImageSizeMax;
            config.mThumbQualityMax             = mThumbQualityMax;
            config.mThumbSizeMin                = mThumbSizeMin;
            config.mThumbSizeMax                = mThumbSizeMax;
            config.mAudioSizeUploadLimit        = mAudioSizeUploadLimit;
            config.mAudioDurationUploadLimit    = mAudioDurationUploadLimit;
            return config;
        }
    }

    public String           mAppXAID;                   // 产品线专用标识
    public String           mAppDeviceID;               // 移动设备唯一标识
    public String           mAppUserID;                 // 当前产品线的用户标识
    public String           mAppUserCountry;
    public int              mAppUserLoginType;

    /**
     * Each endpoint is held in a release form and a _DEBUG form. invalid requires both forms of
     * the config, unread-message and upload-token URLs, but not the session list or session
     * message URLs.
     */
    public String           mIMQueryConfigURL;
    public String           mIMQueryConfigURL_DEBUG;
    public String           mIMQueryUnReadMessageURL;
    public String           mIMQueryUnReadMessageURL_DEBUG;
    public String           mIMQuerySessionListURL;
    public String           mIMQuerySessionListURL_DEBUG;
    public String           mIMQuerySessionMessageURL;
    public String           mIMQuerySessionMessageURL_DEBUG;
    public String           mIMQueryUploadTokenURL;
    public String           mIMQueryUploadTokenURL_DEBUG;
    
    public String           mIMDeviceID;
    public String           mPushToken;
    
    /**
     * Both are created with defaults at construction, so they are non-null unless a caller assigns
     * null, and invalid guards that case.
     */
    public IMMediaConfig    mIMPrivateMediaConfig       = new IMMediaConfig();
    public IMMediaConfig    mIMGroupMediaConfig         = new IMMediaConfig();

    // 可选配置项:
    public boolean          mIsDebugMode;
    public boolean          mIsLogVisible;
    public boolean          mIsDispatchThreadEnable;
    public boolean          mIsChatroomEnabled;
    public boolean          mIsPrivateEnabled;
    public boolean          mIsGroupEnabled;

    /**
     * The strings are shared, which is harmless because they are immutable. Both media configs are
     * deep-copied, so changing a limit on the copy leaves this object unchanged.
     */
    public IMConfig copy() {
        IMConfig config                             = new IMConfig();
        config.mAppXAID                             = this.mAppXAID;
        config.mAppDeviceID                         = this.mAppDeviceID;
        config.mAppUserID                           = this.mAppUserID;
        config.mAppUserCountry                      = this.mAppUserCountry;
        config.mAppUserLoginType                    = this.mAppUserLoginType;
        config.mIMQueryConfigURL                    = this.mIMQueryConfigURL;
        config.mIMQueryConfigURL_DEBUG              = this.mIMQueryConfigURL_DEBUG;
        config.mIMQueryUnReadMessageURL             = this.mIMQueryUnReadMessageURL;
        config.mIMQueryUnReadMessageURL_DEBUG       = this.mIMQueryUnReadMessageURL_DEBUG;
        config.mIMQuerySessionMessageURL            = this.mIMQuerySessionMessageURL;
        config.mIMQuerySessionMessageURL_DEBUG      = this.mIMQuerySessionMessageURL_DEBUG;
        config.mIMQuerySessionListURL               = this.mIMQuerySessionListURL;
        config.mIMQuerySessionListURL_DEBUG         = this.mIMQuerySessionListURL_DEBUG;
        config.mIMQueryUploadTokenURL               = this.mIMQueryUploadTokenURL;
        config.mIMQueryUploadTokenURL_DEBUG         = this.mIMQueryUploadTokenURL_DEBUG;
        config.mIMDeviceID                          = this.mIMDeviceID;
        config.mPushToken                           = this.mPushToken;
        config.mIMPrivateMediaConfig                = this.mIMPrivateMediaConfig.copy();
        config.mIMGroupMediaConfig                  = this.mIMGroupMediaConfig.copy();
        config.mIsDebugMode                         = this.mIsDebugMode;
        config.mIsLogVisible                        = this.mIsLogVisible;
        config.mIsDispatchThreadEnable              = this.mIsDispatchThreadEnable;
        config.mIsChatroomEnabled                   = this.mIsChatroomEnabled;
        config.mIsPrivateEnabled                    = this.mIsPrivateEnabled;
        config.mIsGroupEnabled                      = this.mIsGroupEnabled;
        return config;
    }
    /**
     * Returns true as soon as any required field is missing. The user ID is not required here, so
     * a config can be valid before login.
     */
    public boolean invalid() {
        if(mAppXAID == null || mAppXAID.isEmpty())
            return true;
        if(mAppDeviceID == null || mAppDeviceID.isEmpty())
            return true;
        if(mIMPrivateMediaConfig == null || mIMPrivateMediaConfig.invalid())
            return true;
        if(mIMGroupMediaConfig == null || mIMGroupMediaConfig.invalid())
            return true;
        if(mIMQueryConfigURL == null || mIMQueryConfigURL.isEmpty())
            return true;
        if(mIMQueryConfigURL_DEBUG == null || mIMQueryConfigURL_DEBUG.isEmpty())
            return true;
        if(mIMQueryUnReadMessageURL == null || mIMQueryUnReadMessageURL.isEmpty())
            return true;
        if(mIMQueryUnReadMessageURL_DEBUG == null || mIMQueryUnReadMessageURL_DEBUG.isEmpty())
            return true;
        if(mIMQueryUploadTokenURL == null || mIMQueryUploadTokenURL.isEmpty())
            return true;
        if(mIMQueryUploadTokenURL_DEBUG == null || mIMQueryUploadTokenURL_DEBUG.isEmpty())
            return true;
        return false;
    }
    /**
     * Login is judged only by a non-empty mAppUserID.
     */
    public boolean isAppUserLoginSuccessed() {
        if(mAppUserID == null || mAppUserID.isEmpty())
            return false;
        return true;
    }
}
