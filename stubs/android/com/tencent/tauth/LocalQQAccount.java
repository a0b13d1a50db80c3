// Stand-in helper for the QQ SDK stand-in (the SDK can't be had here; written from the app's
// calls): the one local QQ account that Tencent.login signs in and UserInfo describes. A test may
// change these fields; openid null means no account (login then answers onCancel).
package com.tencent.tauth;

public class LocalQQAccount {

    public static String openid = "QQ0000000000000000000000000001";
    public static String nickname = "qq_user";
    public static String figureurl_2 = "http://localhost/qq_face.png";

    private LocalQQAccount() {
    }

    /** Puts the defaults back (and Tencent.nextAnswer to COMPLETE, Tencent.lastShare to null). */
    public static void reset() {
        openid = "QQ0000000000000000000000000001";
        nickname = "qq_user";
        figureurl_2 = "http://localhost/qq_face.png";
        Tencent.nextAnswer = Tencent.Answer.COMPLETE;
        Tencent.lastShare = null;
    }
}
