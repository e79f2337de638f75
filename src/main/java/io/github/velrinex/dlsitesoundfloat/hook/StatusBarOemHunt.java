/*
 * Holds ordered lists of candidate resource ID names and class-name hints for status-bar views,
 * with pure helpers that work on them through caller-supplied lookups. firstHitAnchorName picks a
 * name from a list, and decideAnchor turns that name, or a clock description, into an
 * AnchorDecision. The decision's hitLabel is then read by missingCompatCsv, which matches on its
 * "MISSING" and "fallback" text. describeLabel maps a numeric view id back to a candidate name, or
 * to a class-and-hex label, for logging.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * 状态栏 OEM 视图查找：anchor、时钟、通知区、seeding 等候选资源 ID 名，及相关纯计算。
 */
final class StatusBarOemHunt {

    /** anchor 候选 ID 名，按序取首个命中。 */
    static final String[] ANCHOR_IDS = {
            "status_bar_start_side_content_for_fake",
            "status_bar_start_side_container",
            "status_bar_start_side_content"
    };

    /** 时钟候选 ID 名。 */
    static final String[] CLOCK_IDS = {
            "clock",
            "status_bar_clock",
            "oplus_clock",
            "status_bar_clock_view"
    };

    /** 通知图标区候选 ID 名。 */
    static final String[] NOTIF_AREA_IDS = {
            "notification_icon_area",
            "notification_icons",
            "status_bar_notification_icons",
            "status_bar_notification_icon_area",
            "notification_icon_area_inner"
    };

    /** seeding card / ongoing activity chip 候选 ID 名。 */
    static final String[] SEEDING_IDS = {
            "seeding_card_container",
            "ongoing_activity_chip_primary",
            "ongoing_activity_chip_secondary"
    };

    /** start 侧容器候选 ID 名。 */
    static final String[] SIDE_CONTAINER_IDS = {
            "status_bar_start_side_container"
    };

    /**
     * The only candidate name for the cutout space view, kept in the same array form that the
     * lookup helpers take.
     */
    static final String[] CUTOUT_IDS = { "cutout_space_view" };

    /** 流体云 / 胶囊等中部区域候选 ID 名。 */
    static final String[] FLUID_IDS = {
            "status_bar_fluid_cloud",
            "fluid_cloud",
            "fluid_cloud_view",
            "oplus_fluid_cloud",
            "status_bar_center_side_content",
            "status_bar_center_side_content_for_fake",
            "status_bar_center_side",
            "status_bar_center_content",
            "status_bar_middle_content",
            "status_bar_middle_content_for_fake",
            "status_bar_live_notification",
            "live_notification_view",
            "status_bar_capsule",
            "capsule_view",
            "status_bar_ongoing_activity"
    };

    /** 流体云 / 胶囊类视图的类名关键词。 */
    static final String[] FLUID_HINTS = {
            "CapsulePluginContainer",
            "FluidCloud",
            "Capsule",
            "OngoingActivity",
            "LiveNotification",
            "LiveText",
            "PromptContainer",
            "CenterSide",
            "Fluid"
    };

    /**
     * Records which branch of decideAnchor produced the result: an ID name hit, the clock's
     * parent, or neither.
     */
    enum AnchorKind { ID, FALLBACK_CLOCK_PARENT, MISSING }

    /**
     * hitLabel is one of "id:<name>", "fallback:parentOf(<clock>)" or the literal "MISSING";
     * missingCompatCsv depends on these exact forms.
     */
    static final class AnchorDecision {
        final AnchorKind kind;
        final String hitLabel;
        /** 命中的 ID 名；fallback / MISSING 时 null。 */
        final String matchedName;

        AnchorDecision(AnchorKind kind, String hitLabel, String matchedName) {
            this.kind = kind;
            this.hitLabel = hitLabel;
            this.matchedName = matchedName;
        }
    }

    private StatusBarOemHunt() {}

    /**
     * ID 命中标签（{@code id:<name>}）。
     */
    static String formatIdHit(String name) {
        // For example, formatIdHit("clock") gives "id:clock".
        return "id:" + name;
    }

    /**
     * 时钟父视图 fallback 标签。
     */
    static String formatClockParentFallback(String clockDescribe) {
        // missingCompatCsv checks for the "fallback" prefix with startsWith, so renaming it
        // changes what the CSV reports.
        return "fallback:parentOf(" + clockDescribe + ")";
    }

    /**
     * 取首个存在的 anchor 名；参数为 null 或无命中时返 null。
     */
    static String firstHitAnchorName(String[] names, Predicate<String> present) {
        // A null list or predicate returns null instead of throwing, and decideAnchor treats that
        // null as no hit.
        if (names == null || present == null) return null;
        for (String n : names) {
            // Array order is the priority order, and the first name the predicate accepts wins;
            // null entries are never passed to the predicate.
            if (n != null && present.test(n)) return n;
        }
        return null;
    }

    /**
     * anchor 判定：优先 ID 命中，其次时钟父视图，否则 MISSING。
     */
    static AnchorDecision decideAnchor(String firstHitAnchorName, String clockDescribeOrNull) {
        // An empty name counts as no hit and falls through to the clock fallback.
        if (firstHitAnchorName != null && !firstHitAnchorName.isEmpty()) {
            return new AnchorDecision(AnchorKind.ID, formatIdHit(firstHitAnchorName), firstHitAnchorName);
        }
        // The clock description only builds the label; matchedName stays null because no anchor ID
        // matched.
        if (clockDescribeOrNull != null && !clockDescribeOrNull.isEmpty()) {
            return new AnchorDecision(
                    AnchorKind.FALLBACK_CLOCK_PARENT,
                    formatClockParentFallback(clockDescribeOrNull),
                    null);
        }
        // This literal must match the "MISSING" check in missingCompatCsv.
        return new AnchorDecision(AnchorKind.MISSING, "MISSING", null);
    }

    /**
     * 视图描述：优先用与 viewId 匹配的候选 ID 名，否则为 {@code 类名#0x十六进制 id}。
     *
     * @param viewId          视图 id
     * @param candidateNames  候选 ID 名
     * @param nameToResId     name → resourceId
     * @param classSimpleName 视图类的 simple name，null 则 ?
     */
    static String describeLabel(
            int viewId,
            String[] candidateNames,
            ToIntFunction<String> nameToResId,
            String classSimpleName) {
        // An id of 0 skips name matching, so a lookup that returns 0 for an unknown name can never
        // match it.
        if (candidateNames != null && nameToResId != null && viewId != 0) {
            for (String n : candidateNames) {
                if (n == null) continue;
                int rid = nameToResId.applyAsInt(n);
                // A candidate is taken only when its resolved id equals the view's id, and a name
                // that resolves to 0 is never taken.
                if (rid != 0 && rid == viewId) return n;
            }
        }
        String cls = classSimpleName == null ? "?" : classSimpleName;
        // For example, class TextView with id 255 gives "TextView#0xff"; a null class name gives
        // "?#0xff".
        return cls + "#0x" + Integer.toHexString(viewId);
    }

    /**
     * 缺失项列表（逗号结尾）。
     * <p>anchor 缺失记 {@code anchor}，走 fallback 记 {@code anchor(兜底)}。
     */
    static String missingCompatCsv(String anchorHit, boolean clockFound, boolean notifFound, boolean seedingFound) {
        StringBuilder miss = new StringBuilder();
        // A null label counts as missing, the same as "MISSING".
        if (anchorHit == null || "MISSING".equals(anchorHit)) {
            miss.append("anchor,");
        } else if (anchorHit.startsWith("fallback")) {
            miss.append("anchor(兜底),");
        }
        if (!clockFound) miss.append("clock,");
        if (!notifFound) miss.append("notif,");
        if (!seedingFound) miss.append("seeding,");
        // Each item ends with a comma, so a fallback anchor with no seeding view gives
        // "anchor(兜底),seeding,", and a result where everything is found gives an empty string.
        return miss.toString();
    }

}
