package com.tencent.cos.xml;

import android.content.Context;

import h.f.a.a.a.m_2;

import java.io.File;

/**
 * Stand-in for the Tencent COS SDK's service (not served by a registry). The buckets are folders
 * under the directory named by the system property {@code cos.bucket.dir} (default: cos-buckets
 * in the temp dir); an object is the file at bucket/key there. The URL of an object is the one
 * the service gives it.
 */
public class CosXmlSimpleService {
  public static final String BUCKET_DIR_PROPERTY = "cos.bucket.dir";

  private final CosXmlServiceConfig config;

  /**
   * The credentials are ignored here; the SDK signs requests with them.
   */
  public CosXmlSimpleService(Context context, CosXmlServiceConfig config, m_2 credentials) {
    this.config = config;
  }

  public File objectFile(String bucket, String key) {
    File root = new File(System.getProperty(BUCKET_DIR_PROPERTY,
        new File(System.getProperty("java.io.tmpdir"), "cos-buckets").getPath()));
    return new File(new File(root, bucket), key);
  }

  public String objectUrl(String bucket, String key) {
    return (config.https ? "https" : "http") + "://" + bucket + ".cos." + config.region
        + ".myqcloud.com/" + key;
  }
}
