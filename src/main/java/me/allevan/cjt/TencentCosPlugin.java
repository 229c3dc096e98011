/*
 * Serves the plugins.allevan.me/tencent_cos channel, mainly to upload a local file to COS. d
 * registers a fresh instance as the handler and stores the binding's context in a static field,
 * which upload needs to build the COS service, so d must run before any upload. f dispatches on
 * the call name. "getPlatformVersion" passes the Android release string to result.a, and "upload"
 * builds a service, a transfer manager and a task for each call. The reply for an upload comes
 * later from CosUploadListener, not from upload itself.
 */
package me.allevan.cjt;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;

import h.f.a.a.a.m_2;

import io.flutter.embedding.engine.i.a;

import j.a.d.a.j_2;
import j.a.d.a.k_2;
import j.a.d.a.p;

import java.io.File;

/**
 * @Description: 腾讯云  cos 插件
 */
public class TencentCosPlugin
    implements a,
        k_2.c,
        io.flutter.embedding.engine.i.c.a,
        p {
  public static String CHANNEL_NAME = "plugins.allevan.me/tencent_cos";
  private Activity activity;
  private static k_2 channel;

  /**
   * Static, so the instance created in d can read the context stored there. It stays null until d
   * has run, and upload passes it straight to CosXmlSimpleService.
   */
  private static Context context;
  public TencentCosPlugin(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void b() {}

  @Override
  public void e() {}

  // 直接返回初始化成功
  private void initCosServer(j_2 call, k_2.d_2 result) {
    result.a(1);
  }

  private void upload(j_2 call, k_2.d_2 result) {
    // Each argument is cast to String, so a non-string value throws ClassCastException here.
    String appId = (String) call.a("appID");
    String bucket = (String) call.a("bucket");
    String region = (String) call.a("region");
    String signUrl = (String) call.a("signUrl");
    String cookie = (String) call.a("cookie");

    CosXmlServiceConfig serviceConfig =
        new CosXmlServiceConfig.Builder()
            .isHttps(true)
            .setRegion(region)
            .setDebuggable(true)
            .builder();

    String secretId = "YOUR_SECRET_ID";
    String secretKey = "YOUR_SECRET_KEY";
    /**
     * 用固定密钥在本地加签的凭证提供者
     */
    m_2 cosXmlCredentialProvider =
        new m_2(secretId, secretKey, 300L);
    CosXmlSimpleService cosXmlSimpleService =
        new CosXmlSimpleService(context, serviceConfig, cosXmlCredentialProvider);

    // With these sizes, a 3 MB file crosses the 2 MB threshold and goes up as three 1 MB parts,
    // while a 1.5 MB file goes up in one request.
    TransferConfig transferConfig =
        new TransferConfig.Builder()
            .setDividsionForCopy(5 * 1024 * 1024) // 分块复制的阈值：5M
            .setSliceSizeForCopy(5 * 1024 * 1024) // 分块复制的分块大小：5M
            .setDivisionForUpload(2 * 1024 * 1024) // 分块上传的阈值：2m, 大于或者等于此值的文件都会走分块上传
            .setSliceSizeForUpload(1024 * 1024) // 分块上传的每块大小：1m
            .build();

    TransferManager transferManager = new TransferManager(cosXmlSimpleService, transferConfig);

    String localPath = (String) call.a("localPath");
    String pathPlusTime =
        ((String) call.a("cosPath")) + (System.currentTimeMillis() / 1000) + new File(localPath).getName();

    localPath = localPath.replace("file://", "");

    String uploadId = null; // 若存在初始化分块上传的 UploadId，则赋值对应的 uploadId 值用于续传，否则，赋值 null

    /**< 上传 */
    COSXMLUploadTask cosxmlUploadTask =
        transferManager.upload(bucket + "-" + appId, pathPlusTime, localPath, uploadId);
    // upload returns without touching result, so the Flutter call waits until the listener's
    // runnable reaches the callback.
    cosxmlUploadTask.setCosXmlResultListener(new CosUploadListener(this, result));
  }

  @Override
  public void f(j_2 call, k_2.d_2 result) {
    if (call.a.equals("getPlatformVersion")) {
      result.a("Android " + Build.VERSION.RELEASE);
    } else if (call.a.equals("initCosServer")) {
      initCosServer(call, result);
    } else if (call.a.equals("upload")) {
      upload(call, result);
    } else {
      // Any other call name goes to result.c.
      result.c();
    }
  }

  @Override
  public void d(a.b flutterPluginBinding) {
    // The registered handler is this new instance, not this one. It holds activity as it is now,
    // and a later a() call updates only the instance it is made on.
    TencentCosPlugin tencentCosPlugin = new TencentCosPlugin(activity);
    channel =
        new k_2(
            flutterPluginBinding.d().h(), CHANNEL_NAME);
    channel.e(tencentCosPlugin);

    context = flutterPluginBinding.a();

  }

  @Override
  public void g(a.b binding) {
    // Only the handler is detached, and the static channel and context keep their values.
    channel.e(null);
  }

  @Override
  public boolean onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    return false;
  }

  @Override
  public void a(io.flutter.embedding.engine.i.c.c activityPluginBinding) {
    activity = activityPluginBinding.d();
  }

  @Override
  public void c(io.flutter.embedding.engine.i.c.c binding) {}
}
