/*
 * Holds per-field acceptance tests for a geometry snapshot that reject zero or negative readings,
 * plus two change checks. windowMoved compares window top and screen size exactly. geoUnchanged
 * lets each of the four fields drift by up to deadzonePx. The time-label test takes the
 * slider-center result as input, so that must be decided first.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 几何快照逐字段接纳的纯判据（零 Android API）；被拒收的字段由调用方保留上次的值。
 */
final class GeomSnapshotPolicy {

    private GeomSnapshotPolicy() {
    }

    /** 主滑条 y 仅在有主滑条、y>0 且已稳定时接纳。 */
    static boolean acceptSliderCenter(boolean hasMainSlider, int mainSliderY, boolean mainSliderStable) {
        return hasMainSlider && mainSliderY > 0 && mainSliderStable;
    }

    /**
     * 时间标签底边仅在主滑条 y 已接纳且标签底 >0 时接纳。
     */
    static boolean acceptTimeLabelBottom(boolean sliderCenterAccepted, int timeLabelBottom) {
        return sliderCenterAccepted && timeLabelBottom > 0;
    }

    /** 滑条右沿仅在有主滑条、宽 >0、x ≥0 时接纳。 */
    static boolean acceptSliderRight(boolean hasMainSlider, int mainSliderX, int mainSliderW) {
        // Unlike the other fields, x may be 0, which is a slider starting at the left edge.
        return hasMainSlider && mainSliderW > 0 && mainSliderX >= 0;
    }

    /** 描述行底边仅 >0 时接纳。 */
    static boolean acceptDescBottom(int descLineBottom) {
        return descLineBottom > 0;
    }

    /**
     * 窗口顶或屏幕尺寸与上次不同即视为窗口已移动。
     */
    static boolean windowMoved(int decorTop, int screenW, int screenH,
                               int placedDecorTop, int lastScreenW, int lastScreenH) {
        return decorTop != placedDecorTop || screenW != lastScreenW || screenH != lastScreenH;
    }

    /**
     * 各字段与上次摆放时的差都在死区内即视为几何未变。
     */
    static boolean geoUnchanged(int sliderCy, int descBottom, int sliderRight, int timeLabelBottom,
                                int placedSliderCy, int placedDescBottom,
                                int placedSliderRight, int placedTimeLabelBottom, int deadzonePx) {
        // Example: deadzone 4 with placed center 500 counts 504 as unchanged and 505 as changed,
        // and one field outside the deadzone is enough.
        return Math.abs(sliderCy - placedSliderCy) <= deadzonePx
                && Math.abs(descBottom - placedDescBottom) <= deadzonePx
                && Math.abs(sliderRight - placedSliderRight) <= deadzonePx
                && Math.abs(timeLabelBottom - placedTimeLabelBottom) <= deadzonePx;
    }
}
