package io.github.velrinex.dlsitesoundfloat;

/**
 * Automatic resource constants
 */
public final class R {
  private R() { }

  public static final class color {
    private color() { }

    public static int float_bg = 2131034203;

    public static int float_current = 2131034204;

    public static int float_text = 2131034205;

    public static int float_text_dim = 2131034206;

    public static int settings_error_container = 2131035067;

    public static int settings_on_error_container = 2131035068;

    public static int settings_on_primary = 2131035069;

    public static int settings_on_primary_container = 2131035070;

    public static int settings_on_surface = 2131035071;

    public static int settings_on_surface_dark = 2131035072;

    public static int settings_on_surface_variant = 2131035073;

    public static int settings_on_surface_variant_dark = 2131035074;

    public static int settings_outline_variant = 2131035075;

    public static int settings_outline_variant_dark = 2131035076;

    public static int settings_primary = 2131035077;

    public static int settings_primary_container = 2131035078;

    public static int settings_surface = 2131035079;

    public static int settings_surface_container = 2131035080;

    public static int settings_surface_container_dark = 2131035081;

    public static int settings_surface_container_high = 2131035082;

    public static int settings_surface_container_high_dark = 2131035083;

    public static int settings_surface_container_low = 2131035084;

    public static int settings_surface_container_low_dark = 2131035085;

    public static int settings_surface_dark = 2131035086;

    public static int settings_surface_variant = 2131035087;

    public static int settings_surface_variant_dark = 2131035088;

    public static int swatch_black = 2131035089;

    public static int swatch_blue = 2131035090;

    public static int swatch_brown = 2131035091;

    public static int swatch_cyan = 2131035092;

    public static int swatch_deep_blue_black = 2131035093;

    public static int swatch_gray = 2131035094;

    public static int swatch_green = 2131035095;

    public static int swatch_orange = 2131035096;

    public static int swatch_purple = 2131035097;

    public static int swatch_red = 2131035098;

    public static int swatch_white = 2131035099;
  }

  public static final class drawable {
    private drawable() { }

    public static int bg_dirty_dot = 2131165305;

    public static int bg_floating_panel = 2131165306;

    public static int bg_language_capsule = 2131165307;

    public static int bg_toolbar_icon = 2131165308;

    public static int ic_chevron_down = 2131165329;

    public static int ic_export = 2131165334;

    public static int ic_import = 2131165335;

    public static int ic_language = 2131165337;

    public static int ic_more_horiz = 2131165341;

    public static int ic_restore_default = 2131165347;

    public static int ic_settings_status_off = 2131165349;

    public static int ic_settings_status_on = 2131165350;

    public static int ic_settings_status_unknown = 2131165351;

    public static int ic_ui_align = 2131165352;

    public static int ic_ui_blur = 2131165353;

    public static int ic_ui_cache = 2131165354;

    public static int ic_ui_flask = 2131165355;

    public static int ic_ui_font = 2131165356;

    public static int ic_ui_fullscreen = 2131165357;

    public static int ic_ui_fullscreen_align = 2131165358;

    public static int ic_ui_highlight = 2131165359;

    public static int ic_ui_launcher = 2131165360;

    public static int ic_ui_line_spacing = 2131165361;

    public static int ic_ui_log = 2131165362;

    public static int ic_ui_opacity = 2131165363;

    public static int ic_ui_palette = 2131165364;

    public static int ic_ui_panel = 2131165365;

    public static int ic_ui_radius = 2131165366;

    public static int ic_ui_scale = 2131165367;

    public static int ic_ui_statusbar = 2131165368;

    public static int ic_ui_wrap = 2131165369;
  }

  public static final class id {
    private id() { }

    public static int appearance_tabs = 2131230802;

    public static int bottom_bar = 2131230822;

    public static int card_experimental = 2131230831;

    public static int card_liquidglass = 2131230832;

    public static int card_main = 2131230833;

    public static int card_misc = 2131230834;

    /**
     * 未保存提示的圆点
     */
    public static int dirty_dot = 2131230885;

    public static int dirty_label = 2131230886;

    public static int egg_smile = 2131230909;

    public static int float_root = 2131230933;

    public static int group_experimental = 2131230945;

    public static int group_inactive = 2131230946;

    public static int group_liquidglass = 2131230947;

    public static int group_main = 2131230948;

    public static int group_misc = 2131230949;

    public static int group_typo = 2131230950;

    public static int header_subtitle = 2131230954;

    public static int header_title = 2131230955;

    public static int language_button = 2131230982;

    public static int language_icon = 2131230983;

    public static int language_text = 2131230984;

    public static int overflow_button = 2131231102;

    public static int preview_backdrop = 2131231119;

    public static int preview_bar = 2131231120;

    public static int preview_card = 2131231121;

    public static int preview_chevron = 2131231122;

    public static int preview_lines = 2131231123;

    public static int preview_panel = 2131231124;

    /**
     * 保存按鈕
     */
    public static int save_button = 2131231140;

    public static int settings_appbar = 2131231164;

    public static int settings_content = 2131231165;

    public static int settings_coord = 2131231166;

    public static int settings_root = 2131231167;

    public static int settings_scroll = 2131231168;

    public static int status_card = 2131231203;

    public static int status_guide = 2131231204;

    public static int status_icon = 2131231205;

    public static int status_subtitle = 2131231206;

    public static int status_title = 2131231207;

    public static int subtitle_container = 2131231212;

    public static int subtitle_scroll = 2131231213;

    public static int title_experimental = 2131231250;

    public static int title_hint = 2131231251;

    public static int title_liquidglass = 2131231252;

    public static int title_main = 2131231253;

    public static int title_misc = 2131231254;

    public static int title_preview = 2131231255;
  }

  public static final class layout {
    private layout() { }

    public static int activity_settings = 2131427356;

    /**
     * 悬浮字幕布局文件
     */
    public static int floating_subtitle_view = 2131427373;
  }

  public static final class mipmap {
    private mipmap() { }

    public static int ic_launcher = 2131558400;
  }

  public static final class string {
    private string() { }

    public static int app_description = 2131689500;

    public static int app_name = 2131689501;

    public static int channel_desc = 2131689521;

    public static int channel_name = 2131689522;

    public static int service_notification_text = 2131689664;

    public static int service_notification_title = 2131689665;

    public static int settings_label = 2131689666;
  }

  public static final class style {
    private style() { }

    public static int TextAppearance_DLsiteFloat_Hint = 2131755568;

    public static int TextAppearance_DLsiteFloat_RowLabel = 2131755569;

    public static int TextAppearance_DLsiteFloat_SectionTitle = 2131755570;

    public static int Theme_DLsiteFloat = 2131755690;

    public static int Widget_DLsiteFloat_SettingsCard = 2131756096;
  }
}
