package com.tencent.cos.xml.transfer;

/**
 * Stand-in for the Tencent COS SDK's transfer settings (not served by a registry). The local
 * bucket copies every file whole, so the sizes are taken and not used.
 */
public class TransferConfig {

  public static class Builder {

    public Builder setDividsionForCopy(long size) {
      return this;
    }

    public Builder setSliceSizeForCopy(long size) {
      return this;
    }

    public Builder setDivisionForUpload(long size) {
      return this;
    }

    public Builder setSliceSizeForUpload(long size) {
      return this;
    }

    public TransferConfig build() {
      return new TransferConfig();
    }
  }
}
