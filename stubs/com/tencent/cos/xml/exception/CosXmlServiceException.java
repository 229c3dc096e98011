package com.tencent.cos.xml.exception;

/**
 * Stand-in for the Tencent COS SDK's server-side failure (not served by a registry). The local
 * bucket has no server, so nothing raises it.
 */
public class CosXmlServiceException extends Exception {}
