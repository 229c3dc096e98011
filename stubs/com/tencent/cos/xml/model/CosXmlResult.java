package com.tencent.cos.xml.model;

/** Stand-in for the Tencent COS SDK's result (not served by a registry): the stored object's URL. */
public class CosXmlResult {
  public String accessUrl;

  public CosXmlResult(String accessUrl) {
    this.accessUrl = accessUrl;
  }
}
