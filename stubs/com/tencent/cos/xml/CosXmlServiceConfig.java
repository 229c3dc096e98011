package com.tencent.cos.xml;

/**
 * Stand-in for the Tencent COS SDK (not served by a registry): the service settings the upload
 * needs, the scheme and the region.
 */
public class CosXmlServiceConfig {
  final boolean https;
  final String region;

  private CosXmlServiceConfig(Builder builder) {
    this.https = builder.https;
    this.region = builder.region;
  }

  public static class Builder {
    private boolean https;
    private String region;

    public Builder isHttps(boolean https) {
      this.https = https;
      return this;
    }

    public Builder setRegion(String region) {
      this.region = region;
      return this;
    }

    /**
     * This is ignored; the SDK enables debug logging with it.
     */
    public Builder setDebuggable(boolean debuggable) {
      return this;
    }

    public CosXmlServiceConfig builder() {
      return new CosXmlServiceConfig(this);
    }
  }
}
