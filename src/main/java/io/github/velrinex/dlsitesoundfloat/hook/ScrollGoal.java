/*
 * Computes how far a single long line of text must scroll horizontally so that its tail becomes
 * visible. measure reads the advance, ink bounds and per-char boundaries from a Paint and decides
 * whether to trust a layout width. plan turns those Metrics into a raw target using arithmetic
 * alone, then snap aligns the target to a character boundary and may nudge it forward. compute
 * chains measure and plan, and the resulting Goal carries the stop point along with log strings.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 长单行滚动目标计算。
 *
 * 文本宽度取 advance（measureText）、ink 右缘、布局宽三者的最大值，
 * 其中 ink 与布局宽只在不超过 advance+容差时采用，结果再钳到 advance+容差。
 * 宽度不超过视图宽时不滚；否则目标 = 宽度 + tailMargin - viewW（不超过 advance），
 * 再吸附到最近的字边界，必要时小幅推进以保证尾部完整可见。
 */
final class ScrollGoal {
    private ScrollGoal() {
    }

    /**
     * 单次测量结果。
     */
    static final class Metrics {
        final int adv;         // measureText(text) 向上取整
        final int ink;         // getTextBounds 的 ink 右缘（不超过 adv+容差才采用）
        final int layout;      // 采用的布局宽（未提供或被拒时为 adv）
        final boolean layoutRejected; // 布局宽超过 adv+容差而被拒
        final int rawLayoutW;  // 传入的原始布局宽
        final int[] bounds;    // 逐字边界 offset[0..n]，无法取得时为 null
        Metrics(int adv, int ink, int layout, boolean layoutRejected, int rawLayoutW, int[] bounds) {
            this.adv = adv;
            this.ink = ink;
            this.layout = layout;
            this.layoutRejected = layoutRejected;
            this.rawLayoutW = rawLayoutW;
            this.bounds = bounds;
        }
    }

    /** 滚动目标。 */
    static final class Goal {
        final int target;      // 停点；0=不需滚
        final String measure;  // 测量摘要日志
        final boolean layoutRejected;
        final int rejectedLayoutW;
        final int rejectedAdv;
        final String snapLog;  // 字边界吸附日志
        final String nudgeLog; // 尾部推进日志
        Goal(int target, String measure, boolean layoutRejected, int rejectedLayoutW, int rejectedAdv,
             String snapLog, String nudgeLog) {
            this.target = target;
            this.measure = measure;
            this.layoutRejected = layoutRejected;
            this.rejectedLayoutW = rejectedLayoutW;
            this.rejectedAdv = rejectedAdv;
            this.snapLog = snapLog;
            this.nudgeLog = nudgeLog;
        }
    }

    /**
     * 测量 advance、ink 与布局宽。
     */
    static Metrics measure(Paint paint, CharSequence text, int layoutW,
                           int layoutTrustTol) {
        String s = text == null ? "" : text.toString();
        // Rounding the advance up keeps a fractional width from understating the text.
        int adv = (int) Math.ceil(paint.measureText(s));
        int ink = adv;
        try {
            // If getTextBounds throws, ink stays equal to adv.
            Rect cjkInkBounds = new Rect();
            paint.getTextBounds(s, 0, s.length(), cjkInkBounds);
            // ink 右缘只在 (0, adv+容差] 内采用
            int ir = cjkInkBounds.right;
            // With adv=100 and tol=6, ir=104 gives ink=104, while ir=110 is ignored.
            if (ir > 0 && ir <= adv + layoutTrustTol) ink = Math.max(ink, ir);
        } catch (Throwable ignored) {
        }
        // 布局宽：超过 adv+容差则拒绝，否则与 adv 取大
        boolean layoutRejected = false;
        int layout = adv;
        if (layoutW > 0) {
            // With adv=100 and tol=6, layoutW=103 gives layout=103, while 120 is rejected and
            // layout stays 100.
            if (layoutW <= adv + layoutTrustTol) layout = Math.max(layout, layoutW);
            else layoutRejected = true;
        }
        // rawLayoutW keeps the value that was passed in even when it was rejected, so the Goal can
        // report it.
        return new Metrics(adv, ink, layout, layoutRejected, layoutW, charBoundaries(paint, s));
    }

    /**
     * 规划（纯算术，可 JVM 测）：base = max(adv, ink, layout)，钳到 adv+容差；base<=viewW 时目标为 0。
     */
    static Goal plan(Metrics m, int viewW, int tailMargin, int coverMargin,
                     int layoutTrustTol, int clipTolPx, int nudgeMaxPx) {
        String measure = "adv=" + m.adv + " ink=" + m.ink
                + " layout=" + m.layout + (m.layoutRejected ? "[rejected]" : "")
                + " calcW=" + viewW;
        int base = Math.max(Math.max(m.adv, m.ink), m.layout);
        // The clamp applies no matter how the Metrics were built, so base never exceeds adv+tol.
        if (base > m.adv + layoutTrustTol) base = m.adv + layoutTrustTol;
        if (base <= viewW) {
            return new Goal(0, measure, m.layoutRejected, m.rawLayoutW, m.adv, null, null);
        }
        int needTail = base + tailMargin;
        // With base=500, tailMargin=8 and viewW=300, the target is 208, then capped at adv.
        int target = needTail - viewW;
        if (target > m.adv) target = m.adv; // 目标不超过 advance
        // rightNeed is base+coverMargin, the right edge the view should reach.
        Snap snap = snap(target, m.bounds, viewW, base + coverMargin, coverMargin, clipTolPx, nudgeMaxPx);
        return new Goal(snap.value, measure, m.layoutRejected, m.rawLayoutW, m.adv, snap.sideLog, snap.nudgeLog);
    }

    /** measure + plan。 */
    static Goal compute(Paint paint, CharSequence text, int viewW, int layoutW, int tailMargin,
                        int coverMargin, int layoutTrustTol, int clipTolPx, int nudgeMaxPx) {
        return plan(measure(paint, text, layoutW, layoutTrustTol), viewW, tailMargin, coverMargin,
                layoutTrustTol, clipTolPx, nudgeMaxPx);
    }

    /** 逐字边界 offset[0..n]。取不到或有非正宽度的字时返回 null。 */
    static int[] charBoundaries(Paint paint, String s) {
        if (paint == null || s == null || s.isEmpty()) return null;
        final int n = s.length();
        float[] w = new float[n];
        int got;
        try {
            got = paint.getTextWidths(s, w);
        } catch (Throwable t) {
            return null;
        }
        // If getTextWidths reports fewer widths than there are chars, the boundaries cannot be
        // trusted.
        if (got < n) return null;
        int[] bounds = new int[n + 1];
        float acc = 0f;
        for (int i = 0; i < n; i++) {
            if (w[i] <= 0f) return null;        // 非正宽度：边界不可信
            // Inner boundaries round the running sum and the last one takes its ceiling, so widths
            // 10.4 and 10.4 give [0, 10, 21].
            bounds[i] = Math.round(acc);
            acc += w[i];
        }
        bounds[n] = (int) Math.ceil(acc);       // 末边界 = 累积宽度向上取整
        return bounds;
    }

    /** 吸附结果。 */
    private static final class Snap {
        final int value;
        final String sideLog;
        final String nudgeLog;
        Snap(int value, String sideLog, String nudgeLog) {
            this.value = value;
            this.sideLog = sideLog;
            this.nudgeLog = nudgeLog;
        }
    }

    private static Snap snap(int target, int[] bounds, int viewW, int rightNeed, int coverMargin,
                             int clipTolPx, int nudgeMaxPx) {
        if (target <= 0) return new Snap(0, null, null);
        if (bounds == null || bounds.length < 2) return new Snap(target, null, null);
        // The left edge of the last char is the farthest stop allowed.
        int cap = bounds[bounds.length - 2];   // 末字左缘 = 最外停点
        int lower = -1;
        int upper = -1;
        // The bounds ascend because every width is positive, so lower ends as the largest boundary
        // <= target and upper as the first >= target, capped; bounds [0,10,21,32] with target 15
        // give lower 10 and upper 21.
        for (int b : bounds) {
            if (b <= target) lower = b;
            if (upper < 0 && b >= target) upper = Math.min(b, cap);
        }
        // A target beyond every boundary falls back to min(target, cap).
        if (upper < 0) return new Snap(Math.min(target, cap), null, null);
        int value = upper;
        String sideLog = null;
        if (lower >= 0) {
            // 取 lower 时尾部被裁掉的像素
            int clip = rightNeed - coverMargin - (lower + viewW);
            boolean lowerSafe = viewW <= 0 || clip <= clipTolPx;
            // Ties go to upper, and lower is used only when its clip is within clipTolPx.
            if (lowerSafe && (target - lower) < (upper - target)) value = lower;
            sideLog = " snap: target=" + target + " lower=" + lower + " upper=" + upper
                    + " -> " + value + (value == lower ? " [nearer-lower]" : " [upper]")
                    + (lowerSafe ? "" : " (lower clips tail " + clip + "px)");
        }
        // 尾部推进：停点加视图宽仍不足 rightNeed 时，在 nudgeMaxPx 与 cap 范围内推进
        String nudgeLog = null;
        if (viewW > 0) {
            // With value 200, viewW 300 and rightNeed 510, the needed target is 210 and the nudge
            // is +10, applied only if it is <= nudgeMaxPx and 210 <= cap.
            if (value + viewW < rightNeed) {
                int neededTarget = rightNeed - viewW;
                int nudge = neededTarget - value;
                if (nudge > 0 && nudge <= nudgeMaxPx && neededTarget <= cap) {
                    nudgeLog = " tail nudge: " + value + " -> " + neededTarget + "px (+" + nudge + "px"
                            + ", coverNeed=" + rightNeed + ", viewW=" + viewW
                            + ") [keeps tail fully visible]";
                    value = neededTarget;
                }
            }
        }
        return new Snap(value, sideLog, nudgeLog);
    }
}
