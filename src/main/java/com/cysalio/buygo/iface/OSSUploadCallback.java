/*
 * Callback contract for OSS object uploads: success gets the request and its PutObjectResult, and
 * failure gets the request with a client-side and a service-side exception.
 */
package com.cysalio.buygo.iface;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public interface OSSUploadCallback {
    void ossOnSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult);
    void ossOnFailure(PutObjectRequest putObjectRequest, ClientException clientException,ServiceException serviceException);
}
