package ru.mellabex.zcontrol;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int bundled_libs = 0x7f010000;

    public static int load_local_libs = 0x7f010001;

    public static int qt_libs = 0x7f010002;
  }

  public static final class drawable {
    private drawable() {}

    public static int icon = 0x7f05001b;

    public static int icon_notify = 0x7f05001c;

    public static int logo = 0x7f05001d;

    public static int splashscreen = 0x7f05002b;
  }

  public static final class string {
    private string() {}

    public static int bundle_local_qt_libs = 0x7f0a0001;

    public static int control_btn = 0x7f0a001b;

    public static int default_web_client_id = 0x7f0a001c;

    public static int fatal_error_msg = 0x7f0a001d;

    public static int gcm_defaultSenderId = 0x7f0a001f;

    public static int google_api_key = 0x7f0a0020;

    public static int google_app_id = 0x7f0a0021;

    public static int google_crash_reporting_api_key = 0x7f0a0022;

    public static int google_storage_bucket = 0x7f0a0023;

    public static int journal_btn = 0x7f0a0024;

    public static int project_id = 0x7f0a0025;

    public static int system_libs_prefix = 0x7f0a0027;

    public static int use_local_qt_libs = 0x7f0a0028;
  }

  public static final class style {
    private style() {}

    public static int splashScreenTheme = 0x7f0b0007;
  }

  public static final class xml {
    private xml() {}

    public static int qtprovider_paths = 0x7f0d0000;
  }
}
