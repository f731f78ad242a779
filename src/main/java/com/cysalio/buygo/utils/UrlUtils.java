/*
 * Splits a URL's query into a key-value map once, at construction; getParam looks keys up and
 * returns null when a key is absent.
 */
package com.cysalio.buygo.utils;

import java.util.HashMap;
import java.util.Map;

public class UrlUtils {
    private Map<String, String> paramMap = new HashMap<String, String>();

  public UrlUtils(String url){
        analysis(url);
    }
    private void analysis(String uri) {
        paramMap.clear();
        if (!"".equals(uri)) {
            // Without "?", indexOf gives -1, so the whole string is parsed as the query.
            String params = uri.substring(uri.indexOf("?") + 1);

            String[] paramaters = params.split("&");
            String[] var;
            for (String paramater : paramaters) {
                var = paramater.split("=");
                // "a=1=2" stores "1", a bare "flag" stores "", and a repeated key keeps its last
                // value; values are not URL-decoded.
                paramMap.put(var[0], var.length > 1 ? var[1] : "");
            }
        }
    }

    public String getParam(String key) {
        return paramMap.get(key);
    }

}
