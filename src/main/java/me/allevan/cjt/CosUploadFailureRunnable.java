/*
 * Carries an upload failure from CosUploadListener to its callback. CosUploadListener posts it to
 * the main looper, so it runs on the main thread.
 */
package me.allevan.cjt;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;

class CosUploadFailureRunnable implements Runnable {

    final CosUploadListener listener;
    final CosXmlClientException clientException;
    final CosXmlServiceException serviceException;
    final CosXmlRequest request;

    CosUploadFailureRunnable(CosUploadListener cosUploadListener,
        CosXmlServiceException cosXmlServiceException, CosXmlClientException clientException,
        CosXmlRequest cosXmlRequest) {
        this.listener = cosUploadListener;
        this.serviceException = cosXmlServiceException;
        this.clientException = clientException;
        this.request = cosXmlRequest;
    }

    @Override public void run() {
        // Either exception may be null, so each is replaced by fixed fallback text. callback.b
        // always gets three values: the service message, the client message and the request URL.
        listener.callback.b(serviceException != null ? serviceException.getLocalizedMessage() : "server exception empty", //server exception
            clientException != null ? clientException.getLocalizedMessage() : "client exception null", //client exception
            request.getRequestURL());
    }
}
