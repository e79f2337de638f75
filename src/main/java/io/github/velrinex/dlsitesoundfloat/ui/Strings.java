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
    FULLSCREEN_BUTTON("全屏", "Fullscreen");

    private final String zh;
    private final String en;

    Strings(String zh, String en) {
        this.zh = zh;
        this.en = en;
    }

    public String get(UiLang lang) {
        return lang == UiLang.EN ? en : zh;
    }
}
