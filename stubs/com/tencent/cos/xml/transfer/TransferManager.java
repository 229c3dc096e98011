package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;

/** Stand-in for the Tencent COS SDK's transfer manager (not served by a registry). */
public class TransferManager {
  private final CosXmlSimpleService service;

  public TransferManager(CosXmlSimpleService service, TransferConfig config) {
    this.service = service;
  }

  /** Starts copying the local file to bucket/key on a background thread. */
  public COSXMLUploadTask upload(String bucket, String cosPath, String localPath, String uploadId) {
    COSXMLUploadTask task = new COSXMLUploadTask(service, bucket, cosPath, localPath);
    new Thread(task::run, "cos-upload").start();
    return task;
  }
}
