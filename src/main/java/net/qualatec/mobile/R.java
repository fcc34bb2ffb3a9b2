package net.qualatec.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;

    public static int colorPrimaryDark = 0x7f060033;

    public static int ic_launcher_background = 0x7f06006c;

    public static int splashscreen_background = 0x7f060258;
  }

  public static final class drawable {
    private drawable() {}

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0800e2;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0800e3;

    public static int rn_edit_text_material = 0x7f0800f2;

    public static int splashscreen = 0x7f0800f3;

    public static int src_assets_iconpin = 0x7f0800f4;

    public static int src_assets_logo = 0x7f0800f5;

    public static int src_assets_logoblack = 0x7f0800f6;

    public static int src_assets_logowhite = 0x7f0800f7;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0035;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int accessibility_service_description = 0x7f10001b;

    public static int app_name = 0x7f10001e;

    public static int expo_splash_screen_resize_mode = 0x7f100082;

    public static int expo_splash_screen_status_bar_translucent = 0x7f100083;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f11000a;

    public static int ResetEditText = 0x7f110159;

    public static int Theme_App_SplashScreen = 0x7f110228;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 0x7f130000;
  }
}
