package com.tencent.cos.xml.exception;

/** Stand-in for the Tencent COS SDK's client-side failure (not served by a registry). */
public class CosXmlClientException extends Exception {

  public CosXmlClientException(String message) {
    super(message);
  }
}
