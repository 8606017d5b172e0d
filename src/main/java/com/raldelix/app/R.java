package com.raldelix.app;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f03000c;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_cinema = 0x7f050001;

    public static int ic_fb_stream_icon = 0x7f050057;

    public static int ic_launcher_foreground = 0x7f050058;

    public static int tv_banner = 0x7f050066;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
  }
}
