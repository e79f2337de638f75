/*
 * Every text the module shows, kept as enum constants that each hold a Chinese and an English
 * version. A caller picks a constant and asks it for the text in a UiLang. Each version is stored
 * once per constant and never changes. Some entries share the same wording, such as
 * FULLSCREEN_ACTIVE_SCALE and ACTIVE_SCALE, but they stay separate constants so that each can be
 * worded on its own.
 */
package io.github.velrinex.dlsitesoundfloat.ui;

/** Every text the module shows, in each {@link UiLang}. */
public enum Strings {
    FOLLOW_SUBTITLES("跟随字幕", "Follow subtitles"),
    FULLSCREEN_SETTINGS_TITLE("全屏字幕设置", "Fullscreen subtitles"),
    FULLSCREEN_ACTIVE_SCALE("当前行缩放", "Active line scale"),
    FULLSCREEN_INACTIVE_SCALE("其他行缩放", "Other lines scale"),
    FULLSCREEN_ALIGN("对齐", "Alignment"),
    ALIGN_LEFT("左", "Left"),
    ALIGN_CENTER("中", "Center"),
    ALIGN_RIGHT("右", "Right"),
    NO_SUBTITLES("无字幕", "No subtitles"),
    FULLSCREEN_BUTTON("全屏", "Fullscreen"),
    LANG_SYSTEM("跟随系统", "System"),
    /**
     * The two language names read the same in both columns, so each language is offered under its
     * own name whatever language the page is shown in.
     */
    LANG_ZH_CN("简体中文", "简体中文"),
    LANG_EN("English", "English"),
    STATUS_INSTALLED("宿主已安装", "Host app installed"),
    STATUS_NOT_INSTALLED("未检测到宿主", "Host app not installed"),
    /**
     * The %s placeholders here and in the next entry, like %d in UNSAVED, are still in the text
     * that get returns; filling them is left to whoever formats that text.
     */
    STATUS_VERIFIED("版本 %s，已验证", "Version %s, verified"),
    STATUS_UNVERIFIED("版本 %s，未验证（已验证 %s）", "Version %s, not verified (verified: %s)"),
    STATUS_GUIDE("在 Xposed 管理器中为宿主启用本模块", "Enable this module for the host app in your Xposed manager"),
    EXPERIMENTAL_UNLOCKED("实验功能已解锁", "Experimental features unlocked"),
    PREVIEW("预览", "Preview"),
    CARD_APPEARANCE("字幕外观", "Subtitle look"),
    TAB_MAIN("当前行", "Active line"),
    TAB_INACTIVE("其他行", "Other lines"),
    TAB_TYPO("排版", "Typography"),
    SUBTITLE_COLOR("字幕颜色", "Subtitle colour"),
    SHADOW_COLOR("阴影颜色", "Shadow colour"),
    SHADOW_STRENGTH("阴影强度", "Shadow strength"),
    SHADOW_RADIUS("阴影半径", "Shadow radius"),
    ACTIVE_HIGHLIGHT("当前行亮度", "Active line brightness"),
    ACTIVE_SCALE("当前行缩放", "Active line scale"),
    INACTIVE_BLUR("其他行模糊", "Blur other lines"),
    INACTIVE_BLUR_STEPS("模糊程度", "Blur amount"),
    INACTIVE_HIGHLIGHT("其他行亮度", "Other lines brightness"),
    INACTIVE_SCALE("其他行缩小", "Shrink other lines"),
    INACTIVE_SCALE_PCT("其他行大小", "Other lines size"),
    FONT("字体", "Font"),
    FONT_DEFAULT("默认", "Default"),
    FONT_SANS("无衬线", "Sans"),
    FONT_SERIF("衬线", "Serif"),
    FONT_MONO("等宽", "Mono"),
    TEXT_ALIGN("对齐", "Alignment"),
    LINE_SPACING("行距", "Line spacing"),
    WRAP_SPACING("换行间距", "Wrapped line spacing"),
    PANEL_COLOR("面板颜色", "Panel colour"),
    FOLLOW_SYSTEM_FONT("跟随系统字体", "Use the system font"),
    BOLD("加粗", "Bold"),
    CARD_LIQUID_GLASS("液态玻璃", "Liquid glass"),
    LIQUID_GLASS_ON("液态玻璃面板", "Liquid glass panel"),
    LIQUID_GLASS_BACKDROP_LUM("背景亮度", "Backdrop brightness"),
    LIQUID_GLASS_TRANSPARENCY("透明度", "Transparency"),
    LIQUID_GLASS_PANEL_LUM("面板亮度", "Panel brightness"),
    LIQUID_GLASS_BLUR("模糊", "Blur"),
    CARD_MISC("其他", "Other"),
    STATUSBAR_SUBTITLES("状态栏字幕", "Subtitles in the status bar"),
    KEEP_SCREEN_ON("保持亮屏", "Keep the screen on"),
    HOT_RELOAD("设置即时生效", "Apply settings live"),
    DEBUG_LOG("调试日志", "Debug log"),
    CARD_EXPERIMENTAL("实验功能", "Experimental"),
    EXPERIMENTAL_ON("启用实验功能", "Enable experimental features"),
    SUBTITLE_CACHE("字幕缓存", "Subtitle cache"),
    FULLSCREEN_SUBTITLES("全屏字幕", "Fullscreen subtitles"),
    RESET("恢复默认", "Restore defaults"),
    UNSAVED("%d 处未保存", "%d sections unsaved"),
    SAVE("保存", "Save"),
    CONFIRM_TITLE("放弃未保存的更改？", "Discard unsaved changes?"),
    DISCARD("放弃", "Discard"),
    KEEP_EDITING("继续编辑", "Keep editing"),
    MORE("更多", "More"),
    EXPORT("导出设置", "Export settings"),
    IMPORT("导入设置", "Import settings"),
    EXPORT_DONE("已导出", "Exported"),
    EXPORT_FAILED("导出失败", "Export failed"),
    IMPORT_DONE("已导入，保存后生效", "Imported; save to apply"),
    IMPORT_TOO_NEW("该文件来自更新的版本，无法导入", "The file is from a newer version and can't be imported"),
    IMPORT_BROKEN("该文件不是字幕设置", "The file holds no subtitle settings"),
    HINT("保存后，宿主在下次刷新时采用新设置", "After saving, the host takes the new settings on its next refresh");

    /**
     * The Chinese text is returned for every language except EN, and the English text only for EN.
     */
    private final String zh;
    private final String en;

    /**
     * The arguments go Chinese first, then English, in the same order as every constant above
     * lists them.
     */
    Strings(String zh, String en) {
        this.zh = zh;
        this.en = en;
    }

    /**
     * Only an exact match with EN selects English, so a null lang gets the Chinese text, and so
     * would any further UiLang constant.
     */
    public String get(UiLang lang) {
        return lang == UiLang.EN ? en : zh;
    }
}
