package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 状态栏字幕：广播 action 分类与行载荷解析的纯逻辑。
 */
final class StatusBarIntentRouter {
    private StatusBarIntentRouter() {}

    enum Kind { IGNORE, SCOPE_PING, ENABLED, LINE }

    /** 按 action 分类（不取 extras）；null、空串或未知 action 归 {@link Kind#IGNORE}。 */
    static Kind classify(String action) {
        if (action == null || action.isEmpty()) return Kind.IGNORE;
        // The action strings must match the sender exactly. Calling equals on the constant keeps a
        // null action from throwing.
        if ("example.dev.dlsitesoundfloat.action.STATUSBAR_SCOPE_PING".equals(action)) {
            return Kind.SCOPE_PING;
        }
        if ("example.dev.dlsitesoundfloat.action.STATUSBAR_SUBTITLE_ENABLED".equals(action)) {
            return Kind.ENABLED;
        }
        if ("example.dev.dlsitesoundfloat.action.STATUSBAR_SUBTITLE_LINE".equals(action)) {
            return Kind.LINE;
        }
        return Kind.IGNORE;
    }

    /**
     * 行广播载荷。
     *
     * @param enabledPresent intent 是否携 {@code enabled}（否则沿用 prevEnabled）
     * @param enabledExtra   携则为其值
     * @param prevEnabled    上一态 enabled
     * @param durationMs     行时长
     * @param playing        播放态
     * @param line           字幕文，null 折空串
     */
    static LinePayload parseLine(
            boolean enabledPresent, boolean enabledExtra, boolean prevEnabled,
            long durationMs, boolean playing, String line) {
        // A LINE broadcast without the enabled extra keeps the previous state rather than
        // defaulting to false.
        boolean enabled = enabledPresent ? enabledExtra : prevEnabled;
        return new LinePayload(enabled, durationMs, playing, line);
    }

    static final class LinePayload {
        final boolean enabled;
        final long durationMs;
        final boolean playing;
        final String line;

        LinePayload(boolean enabled, long durationMs, boolean playing, String line) {
            this.enabled = enabled;
            this.durationMs = durationMs;
            this.playing = playing;
            // After construction, line is never null, so readers need no null check.
            this.line = line != null ? line : "";
        }
    }

    /**
     * 收到 {@link Kind#ENABLED} 时是否隐藏：未启用则隐藏。
     */
    static boolean shouldHideOnEnabled(boolean enabled) {
        return !enabled;
    }
}
