/*
 * Holds request parameters in a HashMap and turns them into either a URL-encoded form body of
 * key=value pairs joined by '&' or multipart form-data parts split by a given boundary. Both
 * builders cache the text they produce in mRequestContent, and each successful put clears that
 * cache. transmit picks the format by whether a boundary is given, converts the text to UTF-8 and
 * writes it to the stream, returning a separate negative code for each failing stage.
 */
package com.im.imhttp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**************************************************************************
  * HTTP的参数
 *************************************************************************/
public class IMHttpParams
{
    /**
     * A HashMap, so built content lists parameters in hash order, not insertion order; putting an
     * existing key replaces its value.
     */
    public Map<String, String> mParams = new HashMap<String, String>();

    public String mRequestContent;          // 请求内容

    //  编码
    public static String encode(String text)
    {
        // Trims before encoding, so outer spaces are lost and inner ones become '+', e.g. " a b "
        // encodes to "a+b"; null or empty input returns null.
        if (null == text || text.isEmpty()) {
            return null;
        }

        String encoded = null;
        try {
            encoded = URLEncoder.encode(text.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == encoded) {
            return null;
        }

        return encoded;
    }

    public static String decode(String text)
    {
        if (null == text || text.isEmpty()) {
            return null;
        }

        String decoded = null;
        try {
            // A malformed escape such as a lone '%' makes URLDecoder throw; the catch turns that
            // into a null result.
            decoded = URLDecoder.decode(text.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == decoded) {
            return null;
        }

        return decoded;
    }

    // 是否为空
    public boolean isEmpty()
    {
        return mParams.isEmpty();
    }

    // 增加参数
    public boolean put(String key, String value)
    {
        if (null == key || key.isEmpty()) {
            return false;
        }

        // A null value is accepted and later builds as "key=" with nothing after the equals sign.
        mParams.put(key, value);
        mRequestContent = null;

        return true;
    }

    public boolean putEncoded(String key, String value)
    {
        if (null == key || key.isEmpty()) {
            return false;
        }

        // Stored decoded, since the build encodes every value.
        mParams.put(key, decode(value));
        // decode returns null for a null, empty or malformed value, so such a value is stored as
        // null and builds as an empty value.
        mRequestContent = null;

        return true;
    }

    // 构建表单内容
    public String buildFormContent()
    {
        if (isEmpty()) {
            // With no parameters the result is an empty string and mRequestContent keeps its old
            // value.
            return "";
        }

        String paramKey = null;
        String paramValue = null;

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            paramKey = entry.getKey();
            paramValue = entry.getValue();

            // The separator goes before every pair but the first, e.g. a=1 and b="x y" build
            // "a=1&b=x+y", in map order.
            if (sb.length() > 0) {
                sb.append('&');
            }

            sb.append(encode(paramKey));
            sb.append('=');

            if (null != paramValue && paramValue.length() > 0) {
                sb.append(encode(paramValue));
            }
        }

        mRequestContent = sb.toString();

        return mRequestContent;
    }

    // 构建边界参数
    public String buildBoundaryParams(String boundary)
    {
        // Returns null for a missing boundary or no parameters; transmit turns a null here into
        // -2.
        if (null == boundary || boundary.length() <= 0) {
            return null;
        }

        if (isEmpty()) {
            return null;
        }

        String paramKey = null;
        String paramValue = null;

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            paramKey = entry.getKey();
            paramValue = entry.getValue();

            // Each part is a boundary line, a form-data header, a blank line, the value as it is
            // and a CRLF.
            sb.append("--" + boundary + "\r\n");
            sb.append("Content-Disposition: form-data; ");
            // The name is URL-encoded, so a key "a b" appears as name="a+b".
            sb.append("name=\"" + encode(paramKey) + "\"");
            sb.append("\r\n\r\n");

            if (null != paramValue && paramValue.length() > 0) {
                sb.append(paramValue);
            }

            sb.append("\r\n");
        }

        // The text ends with the last part's CRLF; no closing boundary line is appended here.
        mRequestContent = sb.toString();

        return mRequestContent;
    }

    // 传输参数
    public int transmit(OutputStream outputStream, String boundary)
    {
        // Returns 0 when written or when there are no parameters (then nothing is written), -1 for
        // a null stream, -2 when building gave nothing, -10 when UTF-8 conversion failed and -11
        // to -13 for write errors by exception type.
        if (null == outputStream) {
            return -1;
        }

        if (isEmpty()) {
            return 0;
        }

        String paramStr = null;
        // A non-empty boundary selects multipart parts; null or empty selects the form body.
        if (null != boundary && !boundary.isEmpty()) {
            paramStr = buildBoundaryParams(boundary);
        } else {
            paramStr = buildFormContent();
        }

        if (null == paramStr || paramStr.isEmpty()) {
            return -2;
        }

        // 转换为字节
        byte[] paramBytes = null;
        try {
            paramBytes = paramStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == paramBytes) {
            return -10;
        }

        // 写入流
        try {
            // The stream is neither flushed nor closed here; the caller keeps ownership of it.
            outputStream.write(paramBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return -11;
        } catch (Exception e) {
            e.printStackTrace();
            return -12;
        } catch (Throwable e) {
            e.printStackTrace();
            return -13;
        }

        return 0;
    }

}
