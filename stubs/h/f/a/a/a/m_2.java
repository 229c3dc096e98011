package h.f.a.a.a;

/**
 * Stand-in for the Tencent COS SDK's short-time credential provider (shortened name). The local
 * bucket asks for no signature, so the keys are not kept.
 */
public class m_2 {

  public m_2(String secretId, String secretKey, long duration) {}
}
