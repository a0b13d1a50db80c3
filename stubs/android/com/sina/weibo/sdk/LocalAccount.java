// Stand-in helper for the Weibo SDK stand-in (the SDK can't be had here; written from the app's
// calls): the one local Weibo account that LoginButton signs in and UsersAPI describes, and the
// statuses StatusesAPI has posted. A test may change these fields; uid null means no account.
package com.sina.weibo.sdk;

import java.util.ArrayList;
import java.util.List;

public class LocalAccount {

    public static String uid = "1001";
    public static String screen_name = "weibo_user";
    public static String profile_image_url = "http://localhost/face.png";

    /** Texts of the statuses posted with StatusesAPI.upload, oldest first. */
    public static final List<String> statuses = new ArrayList<String>();

    private LocalAccount() {
    }

    /** Puts the defaults back and forgets the posted statuses. */
    public static void reset() {
        uid = "1001";
        screen_name = "weibo_user";
        profile_image_url = "http://localhost/face.png";
        statuses.clear();
    }
}
