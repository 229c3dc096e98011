/*
 * When run on the main looper, hands the access URL from the SDK result to callback.a.
 */
package me.allevan.cjt;

import com.tencent.cos.xml.model.CosXmlResult;

class CosUploadSuccessRunnable implements Runnable {

    final CosUploadListener listener;

    final CosXmlResult result;

    CosUploadSuccessRunnable(CosUploadListener cosUploadListener, CosXmlResult cosXmlResult) {
        this.listener = cosUploadListener;
        this.result = cosXmlResult;
    }

    @Override public void run() {
        listener.callback.a(result.accessUrl);
    }
}
