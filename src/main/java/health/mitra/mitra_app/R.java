package health.mitra.mitra_app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int launch_background = 2131230843;
    public static int launch_mark = 2131230844;
    public static int splash_icon = 2131230858;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_monochrome = 2131558402;

    private mipmap() {}
  }

  public static final class color {
    public static int brand_icon_background = 2131099683;
    public static int brand_launch = 2131099684;

    private color() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131755170;
    public static int NormalTheme = 2131755171;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131886080;
    public static int data_extraction_rules = 2131886082;

    private xml() {}
  }
}
