/*
 * Holds per-request switches for the system proxy, DNS caching, hostname checks and SSL
 * certificate checks.
 */
package com.im.imhttp;

/**************************************************************************
 * HTTP配置
 *************************************************************************/
public class IMHttpConfig
{
    /**
     * Each call returns a fresh instance with proxy and both checks on and DNS caching off, so
     * changing one caller's config leaves others untouched.
     */
    public static IMHttpConfig defaultConfig()
    {
        return new IMHttpConfig();
    }

    public boolean mIsEnableSystemProxy = true;                                    // 是否启用系统代理
    public boolean mIsEnableDnsCache = false;                                      // 是否启用DNS缓存
    public boolean mIsEnableHostnameVerify = true;                                 // 是否启用域名检查
    public boolean mIsEnableSSLVerify = true;                                      // 是否启用SSL证书验证
}
