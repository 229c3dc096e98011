package com.tencent.cos.xml.exception;

/** Stand-in for the Tencent COS SDK's server-side failure (not served by a registry). */
public class CosXmlServiceException extends Exception {

  public CosXmlServiceException(String message) {
    super(message);
  }
}
