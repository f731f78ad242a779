/*
 * Two static checks, each null-safe, that match the whole input against a precompiled pattern for
 * a mobile number or a password.
 */
package com.cysalio.buygo.utils;

import java.util.regex.Pattern;

public class RegexKit {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,20}$");

    // 11位大陆手机号
    public static boolean isMobile(String str) {
        return str != null && MOBILE.matcher(str).matches();
    }

    // 密码长度为6-20个字符
    public static boolean isPassword(String str) {
        return str != null && PASSWORD.matcher(str).matches();
    }
}
