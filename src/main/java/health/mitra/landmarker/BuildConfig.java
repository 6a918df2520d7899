package health.mitra.landmarker;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "health.mitra.landmarker";

  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String FACE_MODEL_SHA256 = "64184e229b263107bc2b804c6625db1341ff2bb731874b0bcc2fe6544e0bc9ff";

  public static final String POSE_MODEL_SHA256 = "59929e1d1ee95287735ddd833b19cf4ac46d29bc7afddbbf6753c459690d574a";

  public static final String HAND_MODEL_SHA256 = "fbc2a30080c3c557093b5ddfc334698132eb341044ccee322ccf8bcf3607cde1";

  public static final String EMBED_MODEL_SHA256 = "2b0e941e6f16cc048c20aee0c8e31f569118f65d702914540f7bfdc14048d78a";
}
