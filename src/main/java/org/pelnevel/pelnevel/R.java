package org.pelnevel.pelnevel;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f05006b;

    private color() {}
  }

  public static final class drawable {
    public static int assets_icons_antenna = 0x7f070057;

    public static int assets_icons_marker = 0x7f070058;

    public static int assets_logo_logo = 0x7f070059;

    public static int launch_screen = 0x7f07008a;

    public static int logo = 0x7f07008b;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0700a9;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0700aa;

    public static int notification_icon = 0x7f0700b2;

    public static int rn_edit_text_material = 0x7f0700c0;

    public static int ui_components_intro_assets_app1 = 0x7f0700c5;

    public static int ui_components_intro_assets_app2 = 0x7f0700c6;

    public static int ui_components_intro_assets_app3 = 0x7f0700c7;

    public static int ui_components_intro_assets_intro2 = 0x7f0700c8;

    public static int ui_components_intro_assets_intro3 = 0x7f0700c9;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f090034;

    public static int react_native_inspector_proxy_port = 0x7f090035;

    private integer() {}
  }

  public static final class layout {
    public static int launch_screen = 0x7f0b0034;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001d;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0041;

    public static int default_web_client_id = 0x7f0f0055;

    public static int firebase_database_url = 0x7f0f005a;

    public static int gcm_defaultSenderId = 0x7f0f005b;

    public static int google_api_key = 0x7f0f005c;

    public static int google_app_id = 0x7f0f005d;

    public static int google_crash_reporting_api_key = 0x7f0f005e;

    public static int google_storage_bucket = 0x7f0f005f;

    public static int project_id = 0x7f0f00b9;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f10000a;

    private style() {}
  }
}
