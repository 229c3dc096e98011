/*
 * run() copies localPath to the key's file in the bucket folder. It then reports the object URL,
 * or a client exception, to the listener, whether that listener is set before or after the copy
 * ends.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the Tencent COS SDK's upload task (not served by a registry): copies the file into
 * the local bucket and reports the outcome to the listener, also to one set after it ended.
 */
public class COSXMLUploadTask {
  private final CosXmlSimpleService service;
  private final String bucket;
  private final String key;
  private final String localPath;
  private final CosXmlRequest request;
  private CosXmlResultListener listener;
  private CosXmlResult result;
  private CosXmlClientException failure;

  COSXMLUploadTask(CosXmlSimpleService service, String bucket, String key, String localPath) {
    this.service = service;
    this.bucket = bucket;
    this.key = key;
    this.localPath = localPath;
    this.request = new CosXmlRequest(service.objectUrl(bucket, key));
  }

  void run() {
    try {
      File target = service.objectFile(bucket, key);
      target.getParentFile().mkdirs();
      Files.copy(new File(localPath).toPath(), target.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      finish(new CosXmlResult(request.getRequestURL()), null);
    } catch (IOException | RuntimeException e) {
      finish(null, new CosXmlClientException("upload of " + localPath + " failed: " + e));
    }
  }

  public synchronized void setCosXmlResultListener(CosXmlResultListener listener) {
    this.listener = listener;
    report();
  }

  private synchronized void finish(CosXmlResult result, CosXmlClientException failure) {
    this.result = result;
    this.failure = failure;
    report();
  }

  private void report() {
    if (listener == null) {
      return;
    }
    if (result != null) {
      listener.onSuccess(request, result);
    } else if (failure != null) {
      listener.onFail(request, failure, null);
    }
  }
}
