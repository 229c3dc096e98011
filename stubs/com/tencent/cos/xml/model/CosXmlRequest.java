package com.tencent.cos.xml.model;

/** Stand-in for the Tencent COS SDK's request (not served by a registry): the object's URL. */
public class CosXmlRequest {
  private final String url;

  public CosXmlRequest(String url) {
    this.url = url;
  }

  public String getRequestURL() {
    return url;
  }
}
