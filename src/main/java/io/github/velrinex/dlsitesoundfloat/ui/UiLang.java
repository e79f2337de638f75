package io.github.velrinex.dlsitesoundfloat.ui;

import java.util.Locale;

/** Language of the module's texts; the config stores {@link #configValue} or "system". */
public enum UiLang {
    ZH_CN("zh_cn"),
    EN("en");

    public final String configValue;

    UiLang(String configValue) {
        this.configValue = configValue;
    }

    /** "system" and unknown values follow the device locale: Chinese, else English. */
    public static UiLang fromConfigValue(String v) {
        for (UiLang l : values()) {
            if (l.configValue.equals(v)) return l;
        }
        return "zh".equals(Locale.getDefault().getLanguage()) ? ZH_CN : EN;
    }
}
