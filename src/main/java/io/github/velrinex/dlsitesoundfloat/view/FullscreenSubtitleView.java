package io.github.velrinex.dlsitesoundfloat.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.velrinex.dlsitesoundfloat.config.FullscreenScalePrefs;
import io.github.velrinex.dlsitesoundfloat.config.RemoteConfig;
import io.github.velrinex.dlsitesoundfloat.config.SubtitleConfig;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleCue;
import io.github.velrinex.dlsitesoundfloat.data.SubtitleRepository;
import io.github.velrinex.dlsitesoundfloat.ui.Strings;
import io.github.velrinex.dlsitesoundfloat.ui.UiLang;
import io.github.velrinex.dlsitesoundfloat.util.CoverAmbientLogic;
import io.github.velrinex.dlsitesoundfloat.util.Utils;
import io.github.velrinex.dlsitesoundfloat.util.XposedCompat;

import java.util.Collections;
import java.util.List;

/**
 * Full-screen karaoke-style subtitles:
 * <p>
 * <ul>
 *   <li>Active line: scaled by {@code activeScale}, active color/typeface.</li>
 *   <li>Inactive lines: scaled by {@code inactiveScalePct/100}, optional blur.</li>
 * </ul>
 * <p>
 * The floating settings panel holds two sliders (“Active scale” / “Inactive scale”) and an align
 * picker. Inactive-line blur is a per-TextView {@code RenderEffect}.
 */
public class FullscreenSubtitleView extends FrameLayout {

  private static final long TRAVEL_ANIM_MS = 380L;
  private static final long FOLLOW_CHIP_ANIM_MS = 220L;
  private static final int BTN_DP = 44;
  private static final int EDGE_DP = 16;
  private static final int GESTURE_EDGE_FALLBACK_DP = 28;
  private static final int BELOW_BACK_GAP_DP = 20;
  private static final int TOP_FADE_EXTRA_DP = 36;
  private static final float SECONDARY_SIZE_FACTOR = 0.82f;
  private static final float SECONDARY_ALPHA_FACTOR = 0.75f;
  private static final int SLIDER_TRACK_H_DP = 16;
  private static final int SLIDER_THUMB_W_DP = 4;
  private static final int SLIDER_THUMB_H_DP = 44;
  private static final int SETTINGS_CORNER_DP = 28;
  private static final int SETTINGS_BLUR_PCT = 30;

  /** Segmented align-picker tuning. */
  private static final int ALIGN_H_DP = 40;
  private static final int ALIGN_GAP_DP = 3;
  private static final int ALIGN_INNER_R_DP = 8;

  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable fadePass = this::applyTopFadeAlphas;
  /** Re-asserts the shell's draw order above sibling views in the same window. */
  private final Runnable keepFrontPass = this::bringShellToFront;

  private final AmbientCoverBackdrop backdrop;
  private final ScrollView scroll;
  private final LinearLayout lines;
  private final View backBtn;
  private final View settingsBtn;
  private final LinearLayout settingsPanel;
  private final TextView activeScaleValue;
  private final TextView inactiveScaleValue;
  private final android.widget.SeekBar activeScaleBar;
  private final android.widget.SeekBar inactiveScaleBar;
  private final TextView followChip;
  private final TextView[] alignSegs;

  /** Fullscreen-only overrides, stored in FullscreenScalePrefs rather than the global config. */
  private float fsActiveScale;
  private int fsInactivePct;
  private String fsTextAlign;

  private final int[] tmpLoc = new int[2];

  private boolean followEnabled = true;
  private int lastCueIndex = -1;
  private String lastWorkKey = "";
  private int[] cueTops = new int[0];
  private int[] cueHeights = new int[0];
  private int lastCueSig = Integer.MIN_VALUE;
  private int lastStyleSig = Integer.MIN_VALUE;

  private boolean followChipVisible = false;
  private boolean settingsOpen = false;
  private ValueAnimator travelAnim;
  private int contentTopPadPx;
  private int gestureEdgePx;
  private float touchDownX = -1f;
  private float touchDownY = -1f;
  private boolean fingerDown = false;

  public FullscreenSubtitleView(Context context) {
    super(context);
    setClickable(false);
    setFocusable(false);
    setWillNotDraw(false);

    if (Build.VERSION.SDK_INT >= 29) {
      setSystemGestureExclusionRects(Collections.<Rect>emptyList());
    }
    gestureEdgePx = Utils.dip2px(context, GESTURE_EDGE_FALLBACK_DP);

    backdrop = new AmbientCoverBackdrop(context);
    backdrop.setClickable(false);
    addView(backdrop, new LayoutParams(-1, -1));

    // ScrollView: a user drag pauses follow-scroll; touches starting in the edge gesture band are
    // not handled, so edge gestures pass through to the views below.
    scroll = new ScrollView(context) {
      @Override
      public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isInGestureEdge(ev.getX())) {
          // Do not grab the edge gesture; pass through immediately.
          return false;
        }
        return super.onInterceptTouchEvent(ev);
      }

      @Override
      public boolean onTouchEvent(MotionEvent ev) {
        final int a = ev.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
          touchDownX = ev.getX();
          touchDownY = ev.getY();
          fingerDown = true;
          if (isInGestureEdge(touchDownX)) {
            fingerDown = false;
            return false;
          }
        } else if (a == MotionEvent.ACTION_MOVE) {
          if (fingerDown && touchDownY >= 0f
              && Math.abs(ev.getY() - touchDownY) > Utils.dip2px(getContext(), 6f)) {
            pauseFollowFromUserScroll();
          }
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
          touchDownX = -1f;
          touchDownY = -1f;
          fingerDown = false;
        }
        return super.onTouchEvent(ev);
      }

      @Override
      protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Pause follow only while the finger is down (a real user drag); programmatic scrolls
        // must never turn off follow.
        if (fingerDown && Math.abs(t - oldt) > 1) {
          pauseFollowFromUserScroll();
        }
        // Alpha is driven from scroll position (single source): recompute on every scroll.
        applyTopFadeAlphas();
      }
    };
    scroll.setFillViewport(true);
    scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
    scroll.setClipToPadding(true);
    scroll.setClipChildren(true);
    scroll.setClickable(true);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.setScrollBarFadeDuration(0);
    if (Build.VERSION.SDK_INT >= 29) {
      scroll.setVerticalScrollbarThumbDrawable(null);
      scroll.setVerticalScrollbarTrackDrawable(null);
    }
    // Initial top pad until the back button is laid out and relayoutContentTop runs.
    contentTopPadPx = Utils.dip2px(context, 96f);
    scroll.setPadding(0, contentTopPadPx, 0, 0);

    lines = new LinearLayout(context);
    lines.setOrientation(LinearLayout.VERTICAL);
    int padH = Utils.dip2px(context, 28);
    lines.setPadding(padH, 0, padH, Utils.dip2px(context, 120));
    scroll.addView(lines, new ViewGroup.LayoutParams(-1, -2));
    addView(scroll, new LayoutParams(-1, -1));
    // Overrides come from FullscreenScalePrefs; slider changes write back there and restyle this view
    // only, never RemoteConfig.
    fsActiveScale = FullscreenScalePrefs.activeScale(context);
    fsInactivePct = FullscreenScalePrefs.inactiveScalePct(context);
    fsTextAlign = FullscreenScalePrefs.textAlign(context);

    // Back button, top-left.
    backBtn = buildFrostCircleButton(context, "\u2190");
    LayoutParams blp = new LayoutParams(Utils.dip2px(context, BTN_DP), Utils.dip2px(context, BTN_DP));
    blp.gravity = Gravity.TOP | Gravity.START;
    blp.leftMargin = Utils.dip2px(context, EDGE_DP);
    // Temporary fallback before insets arrive; real status bar inset is applied later by applyStatusBarToBack.
    blp.topMargin = statusBarTopFallback(context) + Utils.dip2px(context, 8);
    addView(backBtn, blp);
    backBtn.setOnClickListener(v -> SubtitleRepository.getInstance().setFullscreenOpen(false));
    backBtn.setContentDescription("Back");
    // When the back button's bottom changes (layout/rotation/insets), the content pad follows it.
    backBtn.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
      if (b != ob) {
        relayoutContentTop();
      }
    });

    // Settings cog, top-right, mirroring the back button.
    settingsBtn = buildFrostCircleButton(context, "\u2699");
    LayoutParams slp = new LayoutParams(Utils.dip2px(context, BTN_DP), Utils.dip2px(context, BTN_DP));
    slp.gravity = Gravity.TOP | Gravity.END;
    slp.rightMargin = Utils.dip2px(context, EDGE_DP);
    slp.topMargin = blp.topMargin; // Align on the same horizontal line as the back button.
    addView(settingsBtn, slp);
    settingsBtn.setContentDescription("Settings");
    settingsBtn.setOnClickListener(v -> toggleSettingsPanel());

    // Floating settings panel below the top buttons (initially GONE).
    settingsPanel = buildSettingsPanel(context);
    activeScaleValue = settingsPanel.findViewWithTag("fs_active_val");
    inactiveScaleValue = settingsPanel.findViewWithTag("fs_inactive_val");
    activeScaleBar = settingsPanel.findViewWithTag("fs_active_bar");
    inactiveScaleBar = settingsPanel.findViewWithTag("fs_inactive_bar");
    alignSegs = new TextView[]{
        settingsPanel.findViewWithTag("fs_align_0"),
        settingsPanel.findViewWithTag("fs_align_1"),
        settingsPanel.findViewWithTag("fs_align_2")
    };
    LayoutParams plp = new LayoutParams(-1, -2);
    plp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    plp.topMargin = blp.topMargin + Utils.dip2px(context, BTN_DP + 10);
    plp.leftMargin = Utils.dip2px(context, EDGE_DP);
    plp.rightMargin = Utils.dip2px(context, EDGE_DP);
    addView(settingsPanel, plp);
    settingsPanel.setVisibility(GONE);
    wireSettingsBars();
    applyCoverAccentToSliders();

    // “Follow subtitles” pill, bottom-right: shown after a user scroll pauses follow; a tap
    // resumes follow and scrolls back to the current cue.
    followChip = buildFrostPill(context);
    LayoutParams flp = new LayoutParams(
        LayoutParams.WRAP_CONTENT, Utils.dip2px(context, 40));
    flp.gravity = Gravity.BOTTOM | Gravity.END;
    flp.rightMargin = Utils.dip2px(context, EDGE_DP);
    flp.bottomMargin = Utils.dip2px(context, 36);
    addView(followChip, flp);
    followChip.setVisibility(GONE);
    followChip.setAlpha(0f);
    followChip.setTranslationY(Utils.dip2px(context, 14));
    followChip.setOnClickListener(v -> onFollowChipClicked());
    refreshFollowChipLabel();

    // Align the content pad once after the first layout; later back/insets changes update it via callbacks.
    backBtn.post(this::relayoutContentTop);
    setOnApplyWindowInsetsListener((v, insets) -> {
      applyGestureInsets(insets);
      applyStatusBarToBack(insets);
      relayoutContentTop();
      return insets;
    });
    if (Build.VERSION.SDK_INT >= 30) {
      requestApplyInsets();
    }
  }

  /** Status bar height from system resources, falling back to 28dp. */
  private static int statusBarTopFallback(Context ctx) {
    int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resId > 0) {
      try {
        return ctx.getResources().getDimensionPixelSize(resId);
      } catch (Throwable ignored) {
      }
    }
    return Utils.dip2px(ctx, 28);
  }

  /**
   * Places the back button (and the settings cog and panel with it) below the status bar using the
   * real status bar inset, falling back to the status bar dimension.
   */
  private void applyStatusBarToBack(WindowInsets insets) {
    if (backBtn == null || insets == null) {
      return;
    }
    int top = 0;
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        android.graphics.Insets si = insets.getInsets(WindowInsets.Type.statusBars());
        top = si.top;
      } else {
        top = insets.getSystemWindowInsetTop();
      }
    } catch (Throwable ignored) {
    }
    if (top <= 0) {
      top = statusBarTopFallback(getContext());
    }
    int want = Utils.dip2px(getContext(), 8) + top;
    LayoutParams lp = (LayoutParams) backBtn.getLayoutParams();
    if (lp != null && lp.topMargin != want) {
      lp.topMargin = want;
      backBtn.setLayoutParams(lp);
    }
    // The settings cog stays on the same line as the back button.
    if (settingsBtn != null) {
      LayoutParams sp = (LayoutParams) settingsBtn.getLayoutParams();
      if (sp != null && sp.topMargin != want) {
        sp.topMargin = want;
        settingsBtn.setLayoutParams(sp);
      }
    }
    // Settings panel re-anchored at back.top + BTN_DP + 10dp.
    if (settingsPanel != null) {
      LayoutParams pp = (LayoutParams) settingsPanel.getLayoutParams();
      if (pp != null) {
        int panelTop = want + Utils.dip2px(getContext(), BTN_DP + 10);
        if (pp.topMargin != panelTop) {
          pp.topMargin = panelTop;
          settingsPanel.setLayoutParams(pp);
        }
      }
    }
  }

  /** Loads the cover synchronously so it is ready before the view is attached. */
  public void prepareCoverBeforeAttach() {
    backdrop.refreshSync();
  }

  /** Brings this view to the front of its siblings and raises the elevation of its controls. */
  public void bringShellToFront() {
    try {
      bringToFront();
      setElevation(64f);
      if (settingsBtn != null) {
        settingsBtn.setElevation(80f);
      }
      if (backBtn != null) {
        backBtn.setElevation(80f);
      }
      if (settingsPanel != null) {
        settingsPanel.setElevation(96f);
      }
    } catch (Throwable ignored) {
    }
  }

  /** Re-asserts the front position now and a few more times over the next second. */
  public void scheduleKeepFront() {
    main.removeCallbacks(keepFrontPass);
    keepFrontPass.run();
    main.post(keepFrontPass);
    main.postDelayed(keepFrontPass, 160);
    main.postDelayed(keepFrontPass, 480);
    main.postDelayed(keepFrontPass, 900);
  }

  private void applyGestureInsets(WindowInsets insets) {
    if (insets == null) {
      return;
    }
    try {
      if (Build.VERSION.SDK_INT >= 29) {
        android.graphics.Insets gi = insets.getSystemGestureInsets();
        int edge = Math.max(gi.left, gi.right);
        if (edge > 0) {
          gestureEdgePx = edge;
        }
      }
    } catch (Throwable ignored) {
    }
  }

  private boolean isInGestureEdge(float x) {
    int w = getWidth();
    if (w <= 0) {
      w = scroll.getWidth();
    }
    return x <= gestureEdgePx || (w > 0 && x >= w - gestureEdgePx);
  }

  /**
   * Touches in the edge gesture band go to the controls only if they hit one; otherwise they are
   * not dispatched to the scroll or any child view.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (ev != null && isInGestureEdge(ev.getX())) {
      if (isTouchOnChrome(ev)) {
        // A control in the edge band still receives its touch.
        return super.dispatchTouchEvent(ev);
      }
      // Edge non-control touch: not handled (return false), so it is neither click nor scroll here.
      final int a = ev.getActionMasked();
      if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE
          || a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
        return false;
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  /** Whether ev hits one of the visible controls: back, settings, settings panel or pill. */
  private boolean isTouchOnChrome(MotionEvent ev) {
    return hitVisible(backBtn, ev) || hitVisible(settingsBtn, ev)
        || (settingsOpen && hitVisible(settingsPanel, ev))
        || (followChipVisible && hitVisible(followChip, ev));
  }

  private boolean hitVisible(View v, MotionEvent ev) {
    if (v == null || v.getVisibility() != VISIBLE || ev == null) {
      return false;
    }
    v.getLocationOnScreen(tmpLoc);
    float x = ev.getRawX();
    float y = ev.getRawY();
    return x >= tmpLoc[0] && x < tmpLoc[0] + v.getWidth()
        && y >= tmpLoc[1] && y < tmpLoc[1] + v.getHeight();
  }

  // ---- Top soft-exit (scroll-driven) ----
  // Each cue block fades out as it scrolls up past the top padding line (just below the back
  // button): fully visible below the line, fully transparent above it, smoothstep in between.
  // Driven only by scrollY, so scrolling back restores the alpha.
  private int topSoftFadeBandPx() {
    return Utils.dip2px(getContext(), TOP_FADE_EXTRA_DP);
  }

  private void applyTopFadeAlphas() {
    if (scroll == null || lines == null) {
      return;
    }
    int childCount = lines.getChildCount();
    if (childCount == 0) {
      return;
    }
    int pad = scroll.getPaddingTop();
    if (pad <= 0) {
      return;
    }
    float fadeStart = pad; // The fade line is the top edge of the padded viewport.
    int scrollY = scroll.getScrollY();
    for (int i = 0; i < childCount; i++) {
      View block = lines.getChildAt(i);
      float h = Math.max(1, block.getHeight());
      // Block top in ScrollView coordinates.
      float top = block.getTop() - scrollY + pad;
      float bottom = top + h;
      float a;
      if (bottom <= fadeStart) {
        a = 0f;
      } else if (top >= fadeStart) {
        a = 1f;
      } else {
        // Crossing the line: fraction of the block still below it, smoothed.
        float t = (bottom - fadeStart) / h;
        if (t < 0f) {
          t = 0f;
        } else if (t > 1f) {
          t = 1f;
        }
        a = t * t * (3f - 2f * t);
      }
      if (Math.abs(block.getAlpha() - a) > 0.02f) {
        block.setAlpha(a);
      }
    }
  }

  private void scheduleTopFadePass() {
    main.removeCallbacks(fadePass);
    main.post(fadePass);
  }

  private void relayoutContentTop() {
    if (backBtn == null || scroll == null) {
      return;
    }
    int backBottom = backBtn.getBottom();
    if (backBottom <= 0) {
      int topM = statusBarTopFallback(getContext());
      LayoutParams lp = (LayoutParams) backBtn.getLayoutParams();
      if (lp != null) {
        topM = lp.topMargin;
      }
      backBottom = topM + Utils.dip2px(getContext(), BTN_DP);
    }
    // Content starts BELOW_BACK_GAP_DP below the back button.
    int want = backBottom + Utils.dip2px(getContext(), BELOW_BACK_GAP_DP);
    if (want == contentTopPadPx && scroll.getPaddingTop() == want) {
      scheduleTopFadePass();
      return;
    }
    contentTopPadPx = want;
    scroll.setPadding(0, contentTopPadPx, 0, 0);
    // Keep children clipped to the padded area so nothing draws under the buttons.
    scroll.setClipToPadding(true);
    int padH = Utils.dip2px(getContext(), 28);
    lines.setPadding(padH, 0, padH, Utils.dip2px(getContext(), 120));
    XposedCompat.log("[DLsiteSoundFloat:Fullscreen] contentTopPad=" + contentTopPadPx + "px backBottom="
        + backBottom + " softFade=" + topSoftFadeBandPx());
    // Cue positions may have changed with the new pad; refresh them before the next scroll/fade.
    refreshCueTops();
    scheduleTopFadePass();
  }

  // ---- Frost buttons ----

  /** Circular frost chip with a centered white glyph. */
  private View buildFrostCircleButton(Context ctx, String glyph) {
    FrameLayout wrap = new FrameLayout(ctx);
    float dens = ctx.getResources().getDisplayMetrics().density;
    float r = Utils.dip2px(ctx, BTN_DP) / 2f;
    wrap.setBackground(LiquidGlassDrawable.frostChip(r, dens));
    TextView tv = new TextView(ctx);
    tv.setText(glyph);
    tv.setTextColor(Color.WHITE);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    tv.setGravity(Gravity.CENTER);
    wrap.addView(tv, new FrameLayout.LayoutParams(-1, -1));
    wrap.setClickable(true);
    return wrap;
  }

  /** Frost pill used for the “Follow subtitles” chip. */
  private TextView buildFrostPill(Context ctx) {
    TextView tv = new TextView(ctx);
    float dens = ctx.getResources().getDisplayMetrics().density;
    float r = Utils.dip2px(ctx, 20f); // Stadium pill
    tv.setBackground(LiquidGlassDrawable.frostChip(r, dens));
    tv.setTextColor(Color.WHITE);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    tv.setGravity(Gravity.CENTER);
    int ph = Utils.dip2px(ctx, 16);
    tv.setPadding(ph, 0, ph, 0);
    tv.setMinWidth(Utils.dip2px(ctx, 108));
    return tv;
  }

  // ---- Follow mode: pause on user scroll + pill to resume ----

  private void pauseFollowFromUserScroll() {
    if (followEnabled) {
      followEnabled = false;
    }
    showFollowChip();
  }

  private void onFollowChipClicked() {
    followEnabled = true;
    hideFollowChip();
    int idx = SubtitleRepository.getInstance().findCurrentCueIndex();
    if (idx >= 0) {
      scrollToCue(idx, true);
    }
  }

  private void showFollowChip() {
    if (followChip == null) {
      return;
    }
    refreshFollowChipLabel();
    if (followChipVisible && followChip.getVisibility() == VISIBLE) {
      return;
    }
    followChipVisible = true;
    followChip.setVisibility(VISIBLE);
    followChip.animate().cancel();
    followChip.animate()
        .alpha(1f)
        .translationY(0f)
        .setDuration(FOLLOW_CHIP_ANIM_MS)
        .setInterpolator(new DecelerateInterpolator())
        .start();
  }

  private void hideFollowChip() {
    if (followChip == null || !followChipVisible) {
      followChipVisible = false;
      if (followChip != null) {
        followChip.setVisibility(GONE);
        followChip.setAlpha(0f);
      }
      return;
    }
    followChipVisible = false;
    followChip.animate().cancel();
    final float dy = Utils.dip2px(getContext(), 14);
    followChip.animate()
        .alpha(0f)
        .translationY(dy)
        .setDuration(180)
        .setInterpolator(new DecelerateInterpolator())
        .withEndAction(() -> {
          followChip.setVisibility(GONE);
          followChip.setTranslationY(dy);
        })
        .start();
  }

  private void refreshFollowChipLabel() {
    if (followChip == null) {
      return;
    }
    UiLang lang;
    try {
      lang = UiLang.fromConfigValue(RemoteConfig.get().uiLanguage);
    } catch (Throwable ignored) {
      lang = UiLang.ZH_CN;
    }
    followChip.setText(Strings.FOLLOW_SUBTITLES.get(lang));
  }

  // ---- General refresh ----

  public void updateFromRepository() {
    SubtitleRepository repo = SubtitleRepository.getInstance();
    if (repo.shouldShowNoSubtitles()) {
      if (lines.getChildCount() > 0) {
        lines.removeAllViews();
        cueTops = new int[0];
        cueHeights = new int[0];
        lastCueSig = Integer.MIN_VALUE;
        lastCueIndex = -1;
      }
      return;
    }

    String wk = "";
    try {
      wk = repo.getCuesWorkKey() == null ? "" : repo.getCuesWorkKey();
    } catch (Throwable ignored) {
    }
    if (!wk.equals(lastWorkKey)) {
      lastWorkKey = wk;
      backdrop.refreshAsync();
      main.post(this::applyCoverAccentToSliders);
    }

    List<SubtitleCue> cues = repo.getCues();
    int idx = repo.findCurrentCueIndex();

    // Overlay the fullscreen overrides onto a copy of the config — SubtitleStyle is built from it,
    // so the global config is left untouched.
    SubtitleConfig cfg = RemoteConfig.get().copy();
    cfg.textAlign = fsTextAlign != null ? fsTextAlign : "left";
    cfg.activeScale = fsActiveScale;
    cfg.inactiveScaleEnabled = true;
    cfg.inactiveScalePct = fsInactivePct;
    android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
    SubtitleStyle st = SubtitleStyle.of(cfg, dm);
    int styleSig = styleSignature(cfg);
    int sig = cueListSignature(cues);

    boolean rebuild = sig != lastCueSig || lines.getChildCount() == 0;
    boolean cueMoved = idx != lastCueIndex;
    boolean styleChanged = styleSig != lastStyleSig;
    int prevCue = lastCueIndex;

    lastCueSig = sig;
    lastStyleSig = styleSig;
    if (rebuild) {
      rebuildLines(cues, idx, st);
    } else if (cueMoved || styleChanged) {
      if (styleChanged) {
        restyleAll(st, idx);
      } else {
        restyleCueBlock(prevCue, false, st);
        restyleCueBlock(idx, true, st);
      }
      if (followEnabled && idx >= 0 && cueMoved) {
        lines.post(() -> scrollToCue(idx, true));
      }
    }
    lastCueIndex = idx;
  }

  // ---- Internal: lines ----

  private void rebuildLines(List<SubtitleCue> cues, int currentIdx, SubtitleStyle st) {
    cancelTravelAnim();
    lines.removeAllViews();
    if (cues == null || cues.isEmpty()) {
      cueTops = new int[0];
      cueHeights = new int[0];
      return;
    }
    cueTops = new int[cues.size()];
    cueHeights = new int[cues.size()];
    for (int i = 0; i < cues.size(); i++) {
      SubtitleCue cue = cues.get(i);
      boolean active = i == currentIdx;
      LinearLayout block = new LinearLayout(getContext());
      block.setOrientation(LinearLayout.VERTICAL);
      block.setTag(i);
      List<String> subs = cue.subtitles;
      if (subs == null || subs.isEmpty()) {
        continue;
      }
      for (int li = 0; li < subs.size(); li++) {
        String text = subs.get(li);
        if (text == null || text.trim().isEmpty()) {
          continue;
        }
        TextView tv = new TextView(getContext());
        tv.setText(text.trim());
        // Primary line (first row): full size / alpha; secondary (translation), reduced.
        styleLine(tv, st, active, li == 0);
        block.addView(tv, new LinearLayout.LayoutParams(-1, -2));
      }
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
      lp.bottomMargin = Utils.dip2px(getContext(), 18);
      lines.addView(block, lp);
    }
    // After layout, measure the y of each cue and scroll to the active position.
    lines.post(() -> {
      refreshCueTops();
      if (followEnabled && currentIdx >= 0) {
        scrollToCue(currentIdx, false);
      }
      applyTopFadeAlphas();
    });
  }

  private void refreshCueTops() {
    for (int i = 0; i < lines.getChildCount(); i++) {
      View child = lines.getChildAt(i);
      Object tag = child.getTag();
      if (!(tag instanceof Integer)) {
        continue;
      }
      int ci = (Integer) tag;
      if (ci >= 0 && ci < cueTops.length) {
        cueTops[ci] = child.getTop();
        cueHeights[ci] = child.getHeight();
      }
    }
  }

  private void restyleAll(SubtitleStyle st, int currentIdx) {
    for (int i = 0; i < lines.getChildCount(); i++) {
      View child = lines.getChildAt(i);
      if (!(child instanceof LinearLayout)) {
        continue;
      }
      Object tag = child.getTag();
      if (!(tag instanceof Integer)) {
        continue;
      }
      restyleBlock((LinearLayout) child, (Integer) tag == currentIdx, st);
    }
    lines.requestLayout();
    lines.post(() -> {
      refreshCueTops();
      applyTopFadeAlphas();
      if (followEnabled && currentIdx >= 0) {
        scrollToCue(currentIdx, false);
      }
    });
  }

  private void restyleCueBlock(int cueIdx, boolean active, SubtitleStyle st) {
    if (cueIdx < 0) {
      return;
    }
    for (int i = 0; i < lines.getChildCount(); i++) {
      View child = lines.getChildAt(i);
      if (!(child instanceof LinearLayout)) {
        continue;
      }
      Object tag = child.getTag();
      if (!(tag instanceof Integer) || (Integer) tag != cueIdx) {
        continue;
      }
      restyleBlock((LinearLayout) child, active, st);
      return;
    }
  }

  private void restyleBlock(LinearLayout block, boolean active, SubtitleStyle st) {
    for (int j = 0; j < block.getChildCount(); j++) {
      View row = block.getChildAt(j);
      if (row instanceof TextView) {
        styleLine((TextView) row, st, active, j == 0);
      }
    }
  }

  /**
   * Apply style to a single TextView. The first line of a block is primary; further lines
   * ({@code isPrimary=false}, e.g. a translation) get a smaller font and lower alpha.
   */
  private void styleLine(TextView tv, SubtitleStyle st, boolean active, boolean isPrimary) {
    float sizeSp = active ? st.activeSizeSp : st.inactiveSizeSp;
    float alpha = active ? st.activeAlpha : st.inactiveAlpha;
    if (!isPrimary) {
      sizeSp *= SECONDARY_SIZE_FACTOR;
      alpha *= SECONDARY_ALPHA_FACTOR;
    }
    int color = active ? st.activeColor : st.inactiveColor;

    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    tv.setTextColor(color);
    tv.setAlpha(alpha);
    tv.setGravity(st.gravity);
    tv.setPadding(
        Utils.dip2px(getContext(), st.linePadH), Utils.dip2px(getContext(), st.linePadV),
        Utils.dip2px(getContext(), st.linePadH),
        Utils.dip2px(getContext(), Math.max(2, st.linePadV / 2)));
    if (st.fontFollowSystem) {
      SystemFont.clearTypeface(tv.getPaint());
      // In follow-system mode, weight comes from fake-bold on the paint.
      SystemFont.applyBold(tv.getPaint(), active ? st.activeFakeBold : st.inactiveFakeBold);
      tv.setTypeface(Typeface.DEFAULT);
    } else {
      tv.setTypeface(active ? st.activeTypeface : st.inactiveTypeface);
    }
    if (st.shadowRadiusPx > 0f) {
      tv.setShadowLayer(st.shadowRadiusPx, 0f, st.shadowDyPx, st.shadowColor);
    } else {
      tv.setShadowLayer(0f, 0f, 0f, 0);
    }

    // Only inactive lines blur (radius st.blurRadiusPx); RenderEffect needs API 31.
    if (!active && st.inactiveBlurEnabled && Build.VERSION.SDK_INT >= 31) {
      try {
        float r = Math.max(1f, st.blurRadiusPx);
        tv.setRenderEffect(RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP));
      } catch (Throwable ignored) {
      }
    } else if (Build.VERSION.SDK_INT >= 31) {
      try {
        tv.setRenderEffect(null);
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * A hash of the config fields that affect styling, used to detect style changes (a new
   * SubtitleStyle instance cannot serve as the key).
   */
  private static int styleSignature(SubtitleConfig cfg) {
    if (cfg == null) {
      return 0;
    }
    int h = 0;
    h = h * 31 + (cfg.textAlign == null ? 0 : cfg.textAlign.hashCode());
    h = h * 31 + Float.floatToIntBits(cfg.activeScale);
    h = h * 31 + cfg.activeHighlight;
    h = h * 31 + cfg.inactiveHighlight;
    h = h * 31 + cfg.inactiveScalePct;
    h = h * 31 + (cfg.inactiveScaleEnabled ? 1 : 0);
    h = h * 31 + (cfg.inactiveBlurEnabled ? 1 : 0);
    h = h * 31 + cfg.inactiveBlurSteps;
    h = h * 31 + cfg.subtitleColor;
    h = h * 31 + cfg.shadowStrength;
    h = h * 31 + (cfg.subtitleBold ? 1 : 0);
    h = h * 31 + Float.floatToIntBits(cfg.lineSpacingDp);
    return h;
  }

  // ---- Internal: floating settings panel (sliders + align) ----

  private LinearLayout buildSettingsPanel(Context ctx) {
    LinearLayout panel = new LinearLayout(ctx);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setClickable(true);
    // Frosted-glass background with system blur.
    float dens = ctx.getResources().getDisplayMetrics().density;
    float corner = Utils.dip2px(ctx, SETTINGS_CORNER_DP);
    LiquidGlassDrawable frost = LiquidGlassDrawable.frostChip(corner, dens);
    frost.setBlurPct(SETTINGS_BLUR_PCT);
    frost.setSystemBlurActive(true);
    panel.setBackground(frost);
    int padH = Utils.dip2px(ctx, 20);
    int padV = Utils.dip2px(ctx, 18);
    panel.setPadding(padH, padV, padH, padV);

    UiLang lang;
    try { lang = UiLang.fromConfigValue(RemoteConfig.get().uiLanguage); }
    catch (Throwable ignored) { lang = UiLang.ZH_CN; }

    // Heading.
    TextView title = new TextView(ctx);
    title.setText(Strings.FULLSCREEN_SETTINGS_TITLE.get(lang));
    title.setTextColor(Color.WHITE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
    tlp.bottomMargin = Utils.dip2px(ctx, 16);
    panel.addView(title, tlp);

    // Two rows of sliders:
    //   row 0 active-line scale     0.8×  – 1.8× (step 0.1)
    //   row 1 inactive-line scale   0.5×  – 1.8× (step 0.1)
    panel.addView(buildSettingsRow(ctx, Strings.FULLSCREEN_ACTIVE_SCALE.get(lang),
        "fs_active_val", "fs_active_bar",
        activeScaleToProgress(fsActiveScale), activeScaleMaxProgress(),
        formatActiveScale(fsActiveScale)));
    panel.addView(buildSettingsRow(ctx, Strings.FULLSCREEN_INACTIVE_SCALE.get(lang),
        "fs_inactive_val", "fs_inactive_bar",
        inactivePctToProgress(fsInactivePct), inactivePctMaxProgress(),
        formatInactiveScale(fsInactivePct)));

    // Align picker.
    panel.addView(buildAlignRow(ctx, lang));
    return panel;
  }

  /** Three-way segmented align control; the selected segment is filled with the accent color. */
  private LinearLayout buildAlignRow(Context ctx, UiLang lang) {
    LinearLayout col = new LinearLayout(ctx);
    col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
    clp.bottomMargin = Utils.dip2px(ctx, 4);
    col.setLayoutParams(clp);

    TextView label = new TextView(ctx);
    label.setText(Strings.FULLSCREEN_ALIGN.get(lang));
    label.setTextColor(Color.WHITE);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, -2);
    llp.bottomMargin = Utils.dip2px(ctx, 8);
    col.addView(label, llp);

    final int h = Utils.dip2px(ctx, ALIGN_H_DP);
    LinearLayout track = new LinearLayout(ctx);
    track.setOrientation(LinearLayout.HORIZONTAL);
    track.setGravity(Gravity.CENTER_VERTICAL);
    track.setClipToOutline(true);
    GradientDrawable trackClip = new GradientDrawable();
    trackClip.setCornerRadius(h / 2f); // Stadium track clips segments inside the rounded ends.
    trackClip.setColor(0);
    track.setBackground(trackClip);

    String[] labels = {
        Strings.ALIGN_LEFT.get(lang),
        Strings.ALIGN_CENTER.get(lang),
        Strings.ALIGN_RIGHT.get(lang)};
    int selected = alignIndexOf(fsTextAlign);
    final int gap = Utils.dip2px(ctx, ALIGN_GAP_DP);
    for (int i = 0; i < 3; i++) {
      TextView seg = new TextView(ctx);
      seg.setTag("fs_align_" + i);
      seg.setText(labels[i]);
      seg.setGravity(Gravity.CENTER);
      seg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      seg.setIncludeFontPadding(false);
      LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, h, 1f);
      if (i > 0) {
        slp.leftMargin = gap; // Thin gap between segments.
      }
      final int idx = i;
      seg.setOnClickListener(v -> onAlignSelected(idx));
      track.addView(seg, slp);
      paintAlignSeg(seg, idx, 3, i == selected);
    }
    col.addView(track, new LinearLayout.LayoutParams(-1, h));
    return col;
  }

  private void onAlignSelected(int index) {
    fsTextAlign = alignValueOf(index);
    FullscreenScalePrefs.setTextAlign(getContext(), fsTextAlign);
    paintAlignSegs(index);
    restyleFromFsScales();
  }

  private void paintAlignSegs(int selected) {
    if (alignSegs == null) return;
    for (int i = 0; i < alignSegs.length; i++) {
      if (alignSegs[i] == null) continue;
      paintAlignSeg(alignSegs[i], i, alignSegs.length, i == selected);
    }
  }

  /** Selected segment: accent fill + white text; unselected: translucent fill + dimmer text. */
  private void paintAlignSeg(TextView seg, int index, int count, boolean on) {
    int accent = ensureSliderAccent(backdrop != null ? backdrop.getAccentColor() : CoverAmbientLogic.FALLBACK_TOP);
    final float outer = Utils.dip2px(getContext(), ALIGN_H_DP) / 2f;
    final float inner = Utils.dip2px(getContext(), ALIGN_INNER_R_DP);
    float tl = index == 0 ? outer : inner;
    float bl = tl;
    float tr = index == count - 1 ? outer : inner;
    float br = tr;
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.RECTANGLE);
    bg.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
    if (on) {
      bg.setColor(accent);
      seg.setTextColor(Color.WHITE);
    } else {
      bg.setColor(0x55E8DEF8);
      seg.setTextColor(0xE6FFFFFF);
    }
    seg.setBackground(bg);
  }

  private static int alignIndexOf(String align) {
    if ("center".equals(align)) return 1;
    if ("right".equals(align)) return 2;
    return 0;
  }

  private static String alignValueOf(int index) {
    if (index == 1) return "center";
    if (index == 2) return "right";
    return "left";
  }

  private LinearLayout buildSettingsRow(Context ctx, String title, String valTag, String barTag,
      int progress, int max, String valueText) {
    LinearLayout col = new LinearLayout(ctx);
    col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
    clp.bottomMargin = Utils.dip2px(ctx, 14);
    col.setLayoutParams(clp);

    LinearLayout head = new LinearLayout(ctx);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = new TextView(ctx);
    label.setText(title);
    label.setTextColor(Color.WHITE);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
    TextView valueTv = new TextView(ctx);
    valueTv.setTag(valTag);
    valueTv.setText(valueText);
    valueTv.setTextColor(0xCCFFFFFF);
    valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    head.addView(label);
    head.addView(valueTv);
    col.addView(head);

    android.widget.SeekBar bar = new android.widget.SeekBar(ctx);
    bar.setTag(barTag);
    bar.setMax(Math.max(1, max));
    bar.setProgress(Math.max(0, Math.min(max, progress)));
    bar.setSplitTrack(false); // Thumb is a long vertical line, the track is continuous.
    bar.setPadding(
        Utils.dip2px(ctx, 4), Utils.dip2px(ctx, 8),
        Utils.dip2px(ctx, 4), Utils.dip2px(ctx, 8));
    LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
    blp.topMargin = Utils.dip2px(ctx, 2);
    col.addView(bar, blp);
    return col;
  }

  private void wireSettingsBars() {
    if (activeScaleBar != null) {
      activeScaleBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(android.widget.SeekBar sb, int p, boolean fromUser) {
          if (!fromUser) return;
          fsActiveScale = progressToActiveScale(p);
          if (activeScaleValue != null) activeScaleValue.setText(formatActiveScale(fsActiveScale));
          FullscreenScalePrefs.setActiveScale(getContext(), fsActiveScale);
          restyleFromFsScales();
        }
        @Override public void onStartTrackingTouch(android.widget.SeekBar sb) {}
        @Override public void onStopTrackingTouch(android.widget.SeekBar sb) {}
      });
    }
    if (inactiveScaleBar != null) {
      inactiveScaleBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(android.widget.SeekBar sb, int p, boolean fromUser) {
          if (!fromUser) return;
          fsInactivePct = progressToInactivePct(p);
          if (inactiveScaleValue != null) inactiveScaleValue.setText(formatInactiveScale(fsInactivePct));
          FullscreenScalePrefs.setInactiveScalePct(getContext(), fsInactivePct);
          restyleFromFsScales();
        }
        @Override public void onStartTrackingTouch(android.widget.SeekBar sb) {}
        @Override public void onStopTrackingTouch(android.widget.SeekBar sb) {}
      });
    }
  }

  private void applyCoverAccentToSliders() {
    int accent = backdrop != null ? backdrop.getAccentColor() : CoverAmbientLogic.FALLBACK_TOP;
    accent = ensureSliderAccent(accent);
    // Low-alpha white for the unfilled track.
    final int inactive = 0x55FFFFFF;
    styleExpressiveSeekBar(activeScaleBar, accent, inactive);
    styleExpressiveSeekBar(inactiveScaleBar, accent, inactive);
    // Repaint the align segments with the new accent.
    paintAlignSegs(alignIndexOf(fsTextAlign));
  }

  /** Lifts dark colors (luma below 72) so accent fills avoid near-black; returns an opaque color. */
  private static int ensureSliderAccent(int argb) {
    int r = (argb >> 16) & 0xFF;
    int g = (argb >> 8) & 0xFF;
    int b = argb & 0xFF;
    int luma = (r * 77 + g * 150 + b * 29) >> 8;
    if (luma < 72) {
      float lift = 72f / Math.max(1, luma);
      r = Math.min(255, Math.round(r * lift));
      g = Math.min(255, Math.round(g * lift));
      b = Math.min(255, Math.round(b * lift));
      return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    return argb | 0xFF000000;
  }

  /**
   * Thick rounded track + tall thin thumb:
   * <ul>
   * <li>track: {@code SLIDER_TRACK_H_DP} high with fully rounded ends; the progress part is an
   * accent fill clipped by a ClipDrawable.</li>
   * <li>thumb: a vertical rounded rectangle ({@code SLIDER_THUMB_W_DP} x {@code SLIDER_THUMB_H_DP}).</li>
   * </ul>
   */
  private void styleExpressiveSeekBar(android.widget.SeekBar bar, int active, int inactiveTrack) {
    if (bar == null) {
      return;
    }
    try {
      Context ctx = getContext();
      final int trackH = Utils.dip2px(ctx, SLIDER_TRACK_H_DP);
      // Background: unfilled track.
      GradientDrawable bg = new GradientDrawable();
      bg.setShape(GradientDrawable.RECTANGLE);
      bg.setCornerRadius(trackH / 2f); // Rounded track ends.
      bg.setColor(inactiveTrack);
      bg.setSize(-1, trackH);
      // Foreground: accent fill.
      GradientDrawable fg = new GradientDrawable();
      fg.setShape(GradientDrawable.RECTANGLE);
      fg.setCornerRadius(trackH / 2f);
      fg.setColor(active);
      fg.setSize(-1, trackH);
      // ClipDrawable cuts the foreground according to the progress level.
      ClipDrawable clip = new ClipDrawable(fg, Gravity.START, ClipDrawable.HORIZONTAL);
      LayerDrawable progress = new LayerDrawable(new Drawable[]{bg, clip});
      progress.setId(0, android.R.id.background);
      progress.setId(1, android.R.id.progress);
      bar.setProgressDrawable(progress);
      // Thumb: tall, thin rounded rectangle.
      GradientDrawable thumb = new GradientDrawable();
      thumb.setShape(GradientDrawable.RECTANGLE);
      thumb.setColor(active);
      thumb.setCornerRadius(Utils.dip2px(ctx, 2));
      thumb.setSize(Utils.dip2px(ctx, SLIDER_THUMB_W_DP), Utils.dip2px(ctx, SLIDER_THUMB_H_DP));
      bar.setThumb(thumb);
      bar.setThumbOffset(0);
    } catch (Throwable ignored) {
      // Not fatal: the slider still works with its default look.
    }
  }

  // active_scale range 0.8–1.8 step 0.1, mapped onto progress 0..10 (progress starts at 0).
  private static int activeScaleMaxProgress() {
    return Math.round((1.8f - 0.8f) / 0.1f); // Map from 0 -> 0.8 to 10 -> 1.8.
  }
  private static int activeScaleToProgress(float scale) {
    float clamped = SubtitleConfig.clampFloat(scale, 0.8f, 1.8f);
    return Math.round((clamped - 0.8f) / 0.1f);
  }
  private static float progressToActiveScale(int progress) {
    return SubtitleConfig.clampFloat(progress * 0.1f + 0.8f, 0.8f, 1.8f);
  }

  private static int inactivePctMaxProgress() {
    return Math.round((180 - 50) / 10f); // step=10 shift, 50 -> 180.
  }
  private static int inactivePctToProgress(int pct) {
    int clamped = SubtitleConfig.clampInt(pct, 50, 180);
    return Math.round((clamped - 50) / 10f);
  }
  private static int progressToInactivePct(int progress) {
    return SubtitleConfig.clampInt(progress * 10 + 50, 50, 180);
  }

  private void toggleSettingsPanel() {
    settingsOpen = !settingsOpen;
    if (settingsPanel == null) return;
    if (settingsOpen) {
      // Make sure the panel is on top when opened.
      bringShellToFront();
      // Refresh slider/segment colors with the current cover accent.
      applyCoverAccentToSliders();
      settingsPanel.setVisibility(VISIBLE);
    } else {
      settingsPanel.setVisibility(GONE);
    }
  }

  /** Re-applies styling after a fullscreen setting changes. */
  private void restyleFromFsScales() {
    lastStyleSig = Integer.MIN_VALUE; // force restyle by breaking signature caching once
    updateFromRepository();
  }

  private static String formatActiveScale(float scale) {
    return String.format(java.util.Locale.US, "x %.1f", scale);
  }
  private static String formatInactiveScale(int pct) {
    // Shown as a multiplier, like the active scale.
    return String.format(java.util.Locale.US, "x %.1f", pct / 100f);
  }

  // ---- Internal: cue signature + scrolling ----

  private static int cueListSignature(List<SubtitleCue> cues) {
    if (cues == null || cues.isEmpty()) {
      return 0;
    }
    int n = cues.size();
    SubtitleCue a = cues.get(0);
    SubtitleCue b = cues.get(n - 1);
    int h = n * 31;
    if (a != null) {
      h = h * 17 + (int) (a.startTime * 1000.0);
    }
    if (b != null) {
      h = h * 13 + (int) (b.endTime * 1000.0);
    }
    // The texts count too, so new lines with the same count and times are shown.
    for (SubtitleCue c : cues) {
      h = h * 31 + (c == null || c.subtitles == null ? 0 : c.subtitles.hashCode());
    }
    return h;
  }

  /**
   * Scrolls so the cue sits in the upper third of the viewport, optionally animated with a
   * {@code TRAVEL_ANIM_MS} decelerating animation.
   */
  private void scrollToCue(int cueIdx, boolean animate) {
    if (cueIdx < 0 || cueIdx >= cueTops.length) {
      return;
    }
    Runnable go = () -> {
      refreshCueTops();
      if (cueIdx >= cueTops.length) {
        return;
      }
      int vh = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
      if (vh <= 0) {
        return;
      }
      int top = cueTops[cueIdx];
      int h = cueIdx < cueHeights.length ? cueHeights[cueIdx] : 0;
      int maxScroll = Math.max(0, lines.getHeight() - vh);
      int targetY = Math.max(0, Math.min(maxScroll, top - vh / 3 + h / 4));
      int fromY = scroll.getScrollY();
      cancelTravelAnim();
      // Movement is done by scrolling only; keep the lines untranslated.
      lines.setTranslationY(0);
      if (!animate || Math.abs(targetY - fromY) < 2) {
        scroll.scrollTo(0, targetY);
        applyTopFadeAlphas();
        return;
      }
      ValueAnimator anim = ValueAnimator.ofInt(fromY, targetY);
      anim.setDuration(TRAVEL_ANIM_MS);
      anim.setInterpolator(new DecelerateInterpolator(1.6f));
      anim.addUpdateListener(a -> {
        if (scroll != null) {
          scroll.scrollTo(0, (Integer) a.getAnimatedValue());
          applyTopFadeAlphas();
        }
      });
      travelAnim = anim;
      anim.start();
    };

    if (lines.getHeight() <= 0 || (cueTops[cueIdx] == 0 && cueIdx > 0)) {
      lines.post(go);
    } else {
      go.run();
    }
  }

  private void cancelTravelAnim() {
    if (travelAnim != null) {
      travelAnim.cancel();
      travelAnim = null;
    }
    if (lines != null && lines.getTranslationY() != 0f) {
      lines.setTranslationY(0f);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    main.removeCallbacks(fadePass);
    cancelTravelAnim();
    if (followChip != null) {
      followChip.animate().cancel();
    }
  }
}
