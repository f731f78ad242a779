/*
 * Plain holder for one share: a title, a text, a link and an Umeng UMImage. Each field is set and
 * read through its own getter and setter with no checks, so any of them can be null.
 */
package com.cysalio.buygo.beans;

import com.umeng.socialize.media.UMImage;

/**
 * 分享内容：标题、文字、链接、图片
 */
public class ShareBean {

    private String title;
    private String content;
    private String url;
    private UMImage umImage;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UMImage getUmImage() {
        return umImage;
    }

    public void setUmImage(UMImage umImage) {
        this.umImage = umImage;
    }
}
