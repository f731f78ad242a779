// Stand-in for Umeng Share 6.x ShareContent: title, text, image and target URL of a share.
package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

public class ShareContent {
    public String mTitle;
    public String mText;
    public UMImage mMedia;
    public String mTargetUrl;
}
