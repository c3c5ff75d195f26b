/*
 * Parses a URL string into scheme, host, port, raw path and a map of decoded query parameters, and
 * rebuilds a URL string from those fields. reset does the parsing through java.net.URL and URI and
 * reads the query separately from the original string. getUrl reassembles the parts, passing
 * parameter keys and values through IMHttpParams.encode. The fields are public, so callers can
 * change them between the two calls.
 */
package com.im.imhttp;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * URL解析与拼接类
 * URL: 如 https://www.test.com:8888/api/user/info?info=1234&auth=2222
 *
 */
public class IMUrl {

    public String mScheme; //协议(https,http)
    public String mHost;   //服务器地址(www.test.com)
    /**
     * Holds 0 after a reset with no usable URL and -1 when the URL names no port; getUrl treats
     * both as absent.
     */
    public int mPort; //服务器端口(8888)
    public String mPath; //服务器路径(api/user/info)
    public Map<String,String> mParams;//查询参数(info=1234&auth=2222)

    public IMUrl(String url) {
        reset(url);
    }

    /**
     * A missing, empty or unparseable URL, or one without a host, leaves mHost null and so counts
     * as invalid.
     */
    public boolean isInvalid() {
        if (mHost == null || mHost.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean isHttps() {
        if (mScheme == null) {
            return false;
        }
        return "https".equalsIgnoreCase(mScheme);
    }

    /**
     * have_path false gives only scheme and host[:port]; have_params false leaves out the query. Any
     * scheme other than https is written as http. Returns null when there is no host.
     */
    public String getUrl(boolean have_path, boolean have_params) {
        if (isInvalid()) {
            return null;
        }
        StringBuilder url_builder = new StringBuilder();

        if (isHttps()) {
            url_builder.append("https://");
        } else {
            url_builder.append("http://");
        }

        url_builder.append(mHost);
        // getPort gives -1 when the URL has no port, so no ":port" is added then. An https URL on
        // 443 still gets ":443", and one on 80 gets ":80".
        if(mPort > 0 && (isHttps() || 80 != mPort)) {
            url_builder.append(':');
            url_builder.append(mPort+ "");
        }
        if (!have_path) { //只要域名
            return url_builder.toString();
        }
        if(mPath != null){
            // The raw path keeps its percent-escapes, so it is appended without encoding it again.
            url_builder.append(mPath);
        }

        if (!have_params) { //没有查询参数
            return url_builder.toString();
        }

        if (mParams == null || mParams.isEmpty()) {
            return url_builder.toString();
        }

        StringBuilder params_builder = new StringBuilder();
        // Parameters come out in HashMap iteration order, which need not match the order they were
        // parsed in; an empty key is dropped, and a null or empty value gives key= with nothing
        // after it.
        for (Map.Entry<String, String> it : mParams.entrySet()){
            String key = it.getKey();
            String val = it.getValue();

            if (key == null || key.isEmpty()) {
                continue;
            }
            if (params_builder.length() <= 0) {
                params_builder.append('?');
                params_builder.append(IMHttpParams.encode(key));
            } else {
                params_builder.append('&');
                params_builder.append(IMHttpParams.encode(key));
            }

            params_builder.append('=');
            if (val != null && val.length() > 0) {
                params_builder.append(IMHttpParams.encode(val));
            }
        }

        if (params_builder.length() > 0) {
            url_builder.append(params_builder);
        }

        return url_builder.toString();
    }

    public void reset(String url) {
        mScheme = null;
        mHost = null;
        mPort = 0;
        mPath = null;
        mParams = null;

        if (url == null || url.isEmpty()) {
            return;
        }

        URI uri = null;
        // Going through URL first accepts only protocols java.net.URL knows, and toURI then splits
        // out the parts; any failure leaves every field cleared.
        try { uri = new URL(url).toURI(); }
        catch (MalformedURLException ex) { ex.printStackTrace(); }
        catch (URISyntaxException ex) { ex.printStackTrace(); }
        catch (Exception ex) { ex.printStackTrace(); }
        catch (Throwable th) { th.printStackTrace(); }
        if (uri == null) {
            return;
        }
        mScheme = uri.getScheme();
        mHost = uri.getHost();
        mPort = uri.getPort();
        mPath = uri.getRawPath();

        // The query is taken from the original text only when the text holds exactly one '?':
        // "a?x=1" gives x, while "a?x=1?y" and a URL ending in "?" give no map.
        String[] url_parts = url.split("\\?");
        if (url_parts == null || 2 != url_parts.length) {
            return;
        }

        String query = url_parts[1];
        if(query != null && query.length() >0) {
            mParams = new HashMap<String, String>();
            String[] query_parts = query.split("&");
            if(query_parts != null && query_parts.length > 0){
                for(int i = 0; i < query_parts.length; ++i){
                    // Split at the first '=' only, so "a=b=c" stores "b=c". "a=" stores null. "=b"
                    // has an empty key and is skipped. On a duplicate key the later value wins.
                    String[] query_parts_pair = query_parts[i].split("=", 2);
                    if(query_parts_pair.length < 1 || query_parts_pair.length > 2){
                        continue;
                    }
                    String key = query_parts_pair[0];
                    if(key != null && key.length() > 0) {
                        if (2 == query_parts_pair.length) {
                            mParams.put(IMHttpParams.decode(query_parts_pair[0]),
                                    IMHttpParams.decode(query_parts_pair[1]));
                        }else{
                            // Reached for a part with no '=', such as "a", which is stored with a
                            // null value.
                            mParams.put(IMHttpParams.decode(query_parts_pair[0]),null);
                        }
                    }
                }
            }
        }
    }
}
