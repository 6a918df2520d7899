package health.mitra.landmarker;

public final class R {
  private R() {}
}
