package com.dratavan.app;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131492865;
    public static int channel_general = 2131492873;
    public static int channel_mantras = 2131492874;
    public static int channel_meditations = 2131492875;
    public static int loading_title = 2131492926;
    public static int mic_permission = 2131492933;
    public static int offline_body = 2131492934;
    public static int offline_empty = 2131492935;
    public static int offline_library = 2131492936;
    public static int offline_retry = 2131492937;
    public static int offline_title = 2131492938;
    public static int pause = 2131492939;
    public static int push_permission = 2131492940;
    public static int update_body = 2131492942;
    public static int update_later = 2131492943;
    public static int update_now = 2131492944;
    public static int update_title = 2131492945;

    private string() {}
  }

  public static final class style {
    public static int Theme_DrataVan = 2131558417;
    public static int Theme_DrataVan_Starting = 2131558418;

    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;
    public static int ic_launcher_orb = 2131361793;
    public static int ic_launcher_round = 2131361794;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131099677;
    public static int ic_notification_orb = 2131099678;
    public static int ic_orb_monochrome = 2131099679;

    private drawable() {}
  }

  public static final class color {
    public static int canvas = 2130968584;
    public static int ic_launcher_background = 2130968596;

    private color() {}
  }
}
