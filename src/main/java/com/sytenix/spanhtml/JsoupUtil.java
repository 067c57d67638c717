package com.sytenix.spanhtml;

/**
 * 富文本工具: BASE_URL is the host that the agent's HTML content is read against; init sets it.
 */
public class JsoupUtil {
    public static String BASE_URL;
}
