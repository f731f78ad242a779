/*
 * Callback contract for OSS object downloads: success gets the request and its GetObjectResult,
 * and failure gets the request with a client-side and a service-side exception.
 */
package com.cysalio.buygo.iface;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

public interface OSSDownloadCallback {
    void ossOnSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult);
    void ossOnFailure(GetObjectRequest getObjectRequest,ClientException clientException,ServiceException serviceException);
}
