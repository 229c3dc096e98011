/*
 * Receives the COS SDK's upload outcome and wraps it in a success or failure runnable. Each
 * runnable reaches the callback given at construction.
 */
package me.allevan.cjt;

import android.os.Handler;
import android.os.Looper;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import j.a.d.a.k_2;

class CosUploadListener implements CosXmlResultListener {

    final k_2.d_2 callback;

    CosUploadListener(TencentCosPlugin plugin, k_2.d_2 result) {
        this.callback = result;
    }

    @Override
    public void onFail(CosXmlRequest request, CosXmlClientException clientException,
        CosXmlServiceException serviceException) {
        // A new Handler on the main looper is made for each event, so the callback runs on the
        // main thread whatever thread the SDK reports from.
        new  Handler(Looper.getMainLooper()) .post(new CosUploadFailureRunnable(this, serviceException, clientException, request));
    }

    @Override public void onSuccess(CosXmlRequest request, CosXmlResult result) {
        new  Handler(Looper.getMainLooper()) .post(new CosUploadSuccessRunnable(this, result));
    }

}
