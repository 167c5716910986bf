/*
 * Runs a tabbed web browser in a single activity, with a proxy process that it starts and stops
 * itself and a direct mode that clears WebView's proxy override. onCreate builds the whole view
 * tree in code, opens the first tab and only then calls applyProxy. Each tab is a WebView kept in
 * tabs and stacked in tabContainer, and only currentTab is visible and resumed. URLs requested
 * before the proxy is ready and connected wait in pendingLoads until setConnectionStatus reports
 * reachability. applyProxy restarts the proxy under the service lock whenever the mode or the
 * lines change. onDestroy stops the proxy and, when the activity is finishing, wipes cookies,
 * storage and caches.
 */
package net.pritelix.ulb;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;

import unnamed.ActionClickListener;
import unnamed.ActivityAction;
import unnamed.BackCompat;
import unnamed.Line;
import unnamed.DialogClickListener;
import unnamed.PayloadDialogListener;
import unnamed.DialogShowListener;
import unnamed.DirectExecutor;
import unnamed.DownloadClipboardListener;
import unnamed.FeatureFlags;
import unnamed.ImportScriptListener;
import unnamed.LineSelectorUi;
import unnamed.LineStore;
import unnamed.MainBackCallback;
import unnamed.MenuClickListener;
import unnamed.ToolbarClickListener;
import unnamed.ScriptLongClickListener;
import unnamed.SearchSubmitListener;
import unnamed.Tab;
import unnamed.TabChromeClient;
import unnamed.TabWebViewClient;
import unnamed.TaskRunnable;
import unnamed.UserScript;
import unnamed.UserScriptManager;
import unnamed.WarpProcessManager;
import unnamed.WebViewFactoryHolder;
import unnamed.WebViewProviderAdapter;
import unnamed.WebViewProviderLoader;
import unnamed.WebViewScriptSupport;
import unnamed.WindowInsetsHelper;
import unnamed.WindowInsetsListener;

public class MainActivity extends Activity {

    public SharedPreferences prefs;
    /**
     * Read once in onCreate from the night-mode bits of the configuration, and used for every
     * color chosen when a view is built.
     */
    public boolean darkMode;

    public FrameLayout rootLayout;
    public FrameLayout tabContainer;
    public LinearLayout bottomBar;

    public TextView securityIcon;
    public TextView urlText;
    public TextView tabCountText;
    public EditText urlEditor;
    public ProgressBar progressBar;

    public ImageButton backButton;
    public ImageButton forwardButton;
    public ImageButton reloadButton;

    /**
     * Full-screen layer added to rootLayout after windowLayout, so when visible it covers the tabs
     * and the bottom bar. Its children are rebuilt on every showTabOverview.
     */
    public FrameLayout tabOverview;

    /**
     * Kept in display order, and closeTab uses a tab's index here to pick which tab to show next.
     * Each tab's WebView is also a child of tabContainer.
     */
    public final ArrayList<Tab> tabs = new ArrayList<>();

    /**
     * Only null between closeTab clearing it and the next switchTab or newTab. updateToolbar
     * returns early while it is null.
     */
    public Tab currentTab;

    public WarpProcessManager proxyService;
    public String proxyMode;
    public LineStore proxyConfig;
    /**
     * Reset to false by every applyProxy, and flushPendingLoads does nothing while it is false.
     * Along with connected, it chooses the shield color.
     */
    public boolean proxyReady;
    public int proxyPort;
    public boolean connected;
    /**
     * Text of the current connection state. setConnectionStatus replaces it, and applyProxy resets
     * it to the connecting text.
     */
    public String statusText = "正在连接…";

    /**
     * Each entry is a two-element array: the Tab, then the URL String that flushPendingLoads casts
     * them back to.
     */
    public final ArrayList<Object[]> pendingLoads = new ArrayList<>();

    /**
     * Set by showProxyManager and consumed by the request-code-9 branch of onActivityResult, which
     * clears it.
     */
    public LineSelectorUi lineManager;
    public UserScriptManager scriptManager;

    /**
     * Pending file-chooser callback, answered once by the request-code-7 branch of
     * onActivityResult and then set to null.
     */
    public ValueCallback<Uri[]> fileCallback;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        // The "net" key holds the last mode saved by setProxyMode, and "warp" is used when nothing
        // has been saved.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        scriptManager = new UserScriptManager(this);
        proxyMode = prefs.getString("net", "warp");
        proxyConfig = new LineStore(this);
        proxyService = new WarpProcessManager(this);

        int uiMode = getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        darkMode = uiMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(darkMode ? 0xFF1C1C1E : 0xFFF2F2F7);

        // Vertical column of the page area and the bottom bar. The insets listener receives it,
        // and tabOverview sits on top of it in rootLayout.
        LinearLayout windowLayout = new LinearLayout(this);
        windowLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(windowLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        tabContainer = new FrameLayout(this);
        tabContainer.setBackgroundColor(darkMode ? 0xFF000000 : 0xFFFFFFFF);
        // A height of 0 with weight 1 lets the tab area take whatever height the bottom bar
        // leaves.
        windowLayout.addView(tabContainer,
                new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setBackgroundColor(darkMode ? 0xFF1C1C1E : 0xFFF2F2F7);
        windowLayout.addView(bottomBar,
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // INVISIBLE rather than GONE keeps its 3dp of height, so the address row does not shift
        // while pages load.
        progressBar.setVisibility(View.INVISIBLE);
        bottomBar.addView(progressBar,
                new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(3)));

        // Rounded address pill. Its children are layered in a FrameLayout: the security dot at the
        // start, the host label or the editor in the middle, and reload at the end.
        FrameLayout address = new FrameLayout(this);
        GradientDrawable addrBg = new GradientDrawable();
        addrBg.setColor(darkMode ? 0xFF3A3A3C : 0xFFE3E3E8);
        addrBg.setCornerRadius(dpToPx(12));
        address.setBackground(addrBg);
        LinearLayout.LayoutParams addrLp = new LinearLayout.LayoutParams(
                MATCH_PARENT, dpToPx(44));
        addrLp.setMargins(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(2));
        bottomBar.addView(address, addrLp);

        securityIcon = new TextView(this);
        securityIcon.setText("●");
        securityIcon.setTextSize(14);
        securityIcon.setGravity(Gravity.CENTER);
        securityIcon.setOnClickListener(new ToolbarClickListener(this, (byte) 0));
        address.addView(securityIcon, new FrameLayout.LayoutParams(
                dpToPx(40), MATCH_PARENT, Gravity.START));

        urlText = new TextView(this);
        urlText.setTextColor(darkMode ? 0xFFFFFFFF : 0xFF000000);
        urlText.setTextSize(16);
        urlText.setGravity(Gravity.CENTER);
        urlText.setSingleLine(true);
        urlText.setEllipsize(TextUtils.TruncateAt.END);
        urlText.setOnClickListener(new ToolbarClickListener(this, (byte) 1));
        FrameLayout.LayoutParams urlLp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // The 40dp side margins match the widths of the security dot and the reload button, so the
        // centered host text never runs under them.
        urlLp.setMargins(dpToPx(40), 0, dpToPx(40), 0);
        address.addView(urlText, urlLp);

        urlEditor = new EditText(this);
        urlEditor.setSingleLine(true);
        urlEditor.setTextSize(16);
        urlEditor.setTextColor(darkMode ? 0xFFFFFFFF : 0xFF000000);
        urlEditor.setHint("搜索或输入网址");
        urlEditor.setBackground(null);
        urlEditor.setImeOptions(EditorInfo.IME_ACTION_GO
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        urlEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlEditor.setSelectAllOnFocus(true);
        // Hidden until something shows it. hideUrlEditor later swaps it back for urlText and the
        // reload button.
        urlEditor.setVisibility(View.GONE);
        urlEditor.setOnEditorActionListener(new SearchSubmitListener(this));
        FrameLayout.LayoutParams editorLp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        editorLp.setMargins(dpToPx(40), 0, dpToPx(12), 0);
        address.addView(urlEditor, editorLp);

        reloadButton = createToolbarButton(R.drawable.ic_reload,
                new ToolbarClickListener(this, (byte) 2));
        address.addView(reloadButton, new FrameLayout.LayoutParams(
                dpToPx(40), MATCH_PARENT, Gravity.END));

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.addView(toolbar, new LinearLayout.LayoutParams(
                MATCH_PARENT, dpToPx(48)));

        backButton = createToolbarButton(R.drawable.ic_back,
                new ToolbarClickListener(this, (byte) 3));
        forwardButton = createToolbarButton(R.drawable.ic_forward,
                new ToolbarClickListener(this, (byte) 4));
        ImageButton shareButton = createToolbarButton(R.drawable.ic_share,
                new ToolbarClickListener(this, (byte) 5));
        ImageButton menuButton = createToolbarButton(R.drawable.ic_menu,
                new ToolbarClickListener(this, (byte) 6));

        tabCountText = new TextView(this);
        tabCountText.setGravity(Gravity.CENTER);
        tabCountText.setTextColor(0xFF0A84FF);
        tabCountText.setTextSize(13);
        tabCountText.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable tabBadgeBg = new GradientDrawable();
        tabBadgeBg.setStroke(dpToPx(2), 0xFF0A84FF);
        tabBadgeBg.setCornerRadius(dpToPx(5));
        tabCountText.setBackground(tabBadgeBg);
        tabCountText.setOnClickListener(new ToolbarClickListener(this, (byte) 7));
        // The 24dp badge and the frame around it have separate listeners with different codes, so
        // a tap on the badge and a tap on the frame around it are told apart.
        FrameLayout tabButton = new FrameLayout(this);
        tabButton.addView(tabCountText, new FrameLayout.LayoutParams(
                dpToPx(24), dpToPx(24), Gravity.CENTER));
        tabButton.setOnClickListener(new ToolbarClickListener(this, (byte) 8));

        View[] buttons = {
                backButton, forwardButton, shareButton,
                menuButton, tabButton
        };
        // Width 0 with weight 1 gives each of the five controls an equal share of the toolbar
        // width.
        for (View btn : buttons) {
            toolbar.addView(btn, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        }

        tabOverview = new FrameLayout(this);
        tabOverview.setBackgroundColor(darkMode ? 0xFF000000 : 0xFFE5E5EA);
        tabOverview.setVisibility(View.GONE);
        rootLayout.addView(tabOverview,
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        rootLayout.setOnApplyWindowInsetsListener(
                new WindowInsetsListener(this, windowLayout));

        setContentView(rootLayout);

        // Bars are made transparent and the window no longer fits system windows, so
        // WindowInsetsListener must pad windowLayout itself. On R and later, the light-bar flags
        // are set only in light mode so the bar icons stay readable.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.setBarAppearance(getWindow().getInsetsController(),
                    darkMode ? 0 : (
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS));
            WindowInsetsHelper.disableFitsSystemWindows(getWindow());
        }

        // Allows remote DevTools inspection of page content only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        Intent intent = getIntent();
        String url = urlFromIntent(intent);

        // newTab runs before applyProxy, and proxyReady is still false at that point, so this
        // first URL always goes to pendingLoads instead of loading directly.
        newTab(url != null ? url : "https://search.brave.com/");
        applyProxy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Tiramisu and later, back gestures go through the registered callback. Older
            // versions reach handleBack through onBackPressed.
            BackCompat.registerBackCallback(
                    getOnBackInvokedDispatcher(), new MainBackCallback(this));
        }
    }

    /**
     * Builds a blue-tinted icon button whose background is the theme's borderless ripple, resolved
     * through selectableItemBackgroundBorderless. The close buttons in the tab overview reuse it
     * and then change the tint.
     */
    public final ImageButton createToolbarButton(int icon, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setColorFilter(0xFF0A84FF);
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, value, true);
        button.setBackgroundResource(value.resourceId);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Creates a WebView with locked-down settings, attaches clients and scripts, adds it to tabs
     * and tabContainer, and makes it current. The URL is loaded at once only when the proxy is
     * both ready and connected. Otherwise it is queued in pendingLoads, and a null URL loads
     * nothing.
     */
    public final Tab newTab(String url) {
        Tab tab = new Tab();
        tab.title = "";

        WebView view = new WebView(this);
        tab.webView = view;
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Multiple-window support is on, but scripts cannot open windows on their own. New windows
        // are left to TabChromeClient to handle.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(false);

        // Removes the WebView markers from the default agent. For example, "(Linux; Android 14;
        // Pixel; wv) ... Version/4.0 Chrome/..." loses "; wv" and " Version/4.0", which leaves an
        // ordinary Chrome agent string.
        String userAgent = settings.getUserAgentString();
        settings.setUserAgentString(
                userAgent.replace("; wv", "")
                        .replaceAll(" Version/\\d+\\.\\d+", ""));

        // Third-party cookies are a per-WebView setting, so this runs for every new tab.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);

        if (FeatureFlags.isSupported("DOCUMENT_START_SCRIPT")) {
            // Hide the WebRTC APIs so pages cannot leak the real IP around the proxy.
            WebViewScriptSupport.addDocumentStartScript(view,
                    "(function(){try{['RTCPeerConnection',"
                            + "'webkitRTCPeerConnection','RTCDataChannel',"
                            + "'RTCIceCandidate','RTCSessionDescription']"
                            + ".forEach(function(k){try{"
                            + "Object.defineProperty(window,k,"
                            + "{value:undefined,writable:false,"
                            + "configurable:false});"
                            + "}catch(e){}});}catch(e){}})();",
                    Collections.singleton("*"));
            // User scripts are injected only when document-start scripts are supported, in the
            // same branch as the WebRTC blocker.
            scriptManager.inject(view);
        }

        view.setWebViewClient(new TabWebViewClient(this, tab));
        view.setWebChromeClient(new TabChromeClient(this, tab));

        view.setDownloadListener(new DownloadClipboardListener(this));

        // The tab must be in tabs and in the container before switchTab shows and resumes it.
        tabs.add(tab);
        tabContainer.addView(
                tab.webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        switchTab(tab);

        if (url != null) {
            if (proxyReady && connected) {
                tab.webView.loadUrl(url);
            } else {
                pendingLoads.add(new Object[]{tab, url});
            }
        }

        // The badge shows the count after the new tab is added.
        tabCountText.setText(String.valueOf(tabs.size()));
        return tab;
    }

    /**
     * Loads each queued URL into its tab, skipping any tab closed since it was queued, and then
     * empties the queue. While proxyReady is false it returns at once and leaves the entries for a
     * later call.
     */
    public final void flushPendingLoads() {
        if (!proxyReady) {
            return;
        }
        for (Object[] pending : pendingLoads) {
            Tab tab = (Tab) pending[0];
            String url = (String) pending[1];
            if (tabs.contains(tab)) {
                tab.webView.loadUrl(url);
            }
        }
        pendingLoads.clear();
    }

    /**
     * Tabs whose main-frame load failed reload only on the change from disconnected
     * to connected. The flag is cleared first, so repeated reachable reports do not reload them
     * again.
     */
    public final void setConnectionStatus(boolean reachable, String status) {
        boolean wasConnected = connected;
        connected = reachable;
        statusText = status;
        // The shield is recolored before anything loads, so it already shows the new state.
        updateShieldColor();

        if (reachable) {
            flushPendingLoads();
            if (!wasConnected) {
                for (Tab tab : tabs) {
                    if (tab.loadFailed) {
                        tab.loadFailed = false;
                        tab.webView.reload();
                    }
                }
            }
        }
    }

    /**
     * Picks the security dot color in this order: direct mode first, whatever the connection
     * state, then connected, then a distinct color when the proxy is ready but unreachable, and a
     * neutral color while it is not ready yet.
     */
    public final void updateShieldColor() {
        int color;
        if (proxyMode.equals("direct")) {
            color = 0xFFFF9F0A;
        } else if (connected) {
            color = 0xFF34C759;
        } else {
            color = proxyReady ? 0xFFFF453A : 0xFF8E8E93;
        }
        securityIcon.setTextColor(color);
    }

    /**
     * Hides and pauses the outgoing tab and shows and resumes the target, then refreshes the
     * toolbar. When the target is already current, only the resume and toolbar refresh happen.
     */
    public final void switchTab(Tab target) {
        if (currentTab != null && currentTab != target) {
            // The snapshot is taken while the view is still visible and laid out, so the overview
            // card shows its last page.
            currentTab.thumbnail = captureThumbnail(currentTab.webView);
            currentTab.webView.setVisibility(View.GONE);
            currentTab.webView.onPause();
        }
        currentTab = target;
        target.webView.setVisibility(View.VISIBLE);
        target.webView.onResume();
        updateToolbar();
    }

    /**
     * Does nothing for a tab that is not in tabs. The scripts are detached before destroy(),
     * because the WebView cannot be used after destroy().
     */
    public final void closeTab(Tab tab) {
        int index = tabs.indexOf(tab);
        if (index < 0) {
            return;
        }
        // The index is saved before removal so a neighbor can be chosen. With [A, B, C], closing C
        // (index 2) leaves size 2, so min(2, 1) selects B, and closing A selects B, which moved
        // into slot 0.
        tabs.remove(index);
        tabContainer.removeView(tab.webView);
        scriptManager.detach(tab.webView);
        tab.webView.destroy();

        if (tabs.isEmpty()) {
            // currentTab is cleared first so that switchTab or newTab does not snapshot and pause
            // the WebView that was just destroyed.
            currentTab = null;
            newTab("https://search.brave.com/");
        } else if (tab == currentTab) {
            currentTab = null;
            switchTab(tabs.get(Math.min(index, tabs.size() - 1)));
        }
        tabCountText.setText(String.valueOf(tabs.size()));
    }

    /**
     * Draws the visible part of the page into a bitmap at 35% scale in RGB_565, which uses 2 bytes
     * per pixel. A 1080x2000 view gives a 378x700 bitmap. Returns null for a view with zero size,
     * which createBitmap would reject, and for any error while drawing.
     */
    public static Bitmap captureThumbnail(WebView view) {
        try {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(
                    (int) (view.getWidth() * 0.35f),
                    (int) (view.getHeight() * 0.35f),
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // The scale is applied before the translate, so the scroll offset is given in unscaled
            // page pixels and the visible window lands at the bitmap origin.
            canvas.scale(0.35f, 0.35f);
            canvas.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(canvas);
            return bitmap;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Rebuilds the whole overview on each call: a two-column grid of cards, one per tab in tabs
     * order, plus a footer with new-tab, count and done controls.
     */
    public final void showTabOverview() {
        if (currentTab != null) {
            // Refreshes the current tab's snapshot, since switchTab only captures the tab being
            // left.
            currentTab.thumbnail = captureThumbnail(currentTab.webView);
        }

        tabOverview.removeAllViews();

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        tabOverview.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        ScrollView scroll = new ScrollView(this);
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(2);
        grid.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        scroll.addView(grid);

        int width = getResources().getDisplayMetrics().widthPixels;
        // Takes away the grid's 8dp padding on both sides, halves the rest for two columns, then
        // takes away each card's 8dp left and right margins. At 1080px wide and density 3, (1080 -
        // 48) / 2 - 48 = 468px.
        int cardWidth = (width - dpToPx(16)) / 2 - dpToPx(16);

        for (Tab tab : tabs) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);

            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(darkMode ? 0xFF2C2C2E : 0xFFFFFFFF);
            cardBg.setCornerRadius(dpToPx(14));
            // Only the current tab's card gets the blue outline.
            if (tab == currentTab) {
                cardBg.setStroke(dpToPx(3), 0xFF0A84FF);
            }
            card.setBackground(cardBg);
            // Clips the thumbnail to the rounded card shape.
            card.setClipToOutline(true);
            card.setPadding(dpToPx(6), dpToPx(4), dpToPx(6), dpToPx(6));

            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);

            TextView title = new TextView(this);
            title.setText(TextUtils.isEmpty(tab.title) ? "新标签页" : tab.title);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextColor(darkMode ? 0xFFFFFFFF : 0xFF000000);
            title.setTextSize(13);
            header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

            ImageView closeButton = createToolbarButton(R.drawable.ic_close,
                    new ActionClickListener(this, tab, (byte) 0));
            closeButton.setColorFilter(darkMode ? 0xFFAAAAAA : 0xFF666666);
            header.addView(closeButton,
                    new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)));
            card.addView(header);

            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (tab.thumbnail != null) {
                preview.setImageBitmap(tab.thumbnail);
            } else {
                preview.setBackgroundColor(
                        darkMode ? 0xFF3A3A3C : 0xFFF2F2F7);
            }
            card.addView(preview, new LinearLayout.LayoutParams(
                    MATCH_PARENT, (int) (cardWidth * 1.3f)));

            // A tap on the card and a tap on its close button both carry the same tab, with
            // different action codes.
            card.setOnClickListener(new ActionClickListener(this, tab, (byte) 1));

            GridLayout.LayoutParams gridLp = new GridLayout.LayoutParams();
            gridLp.width = cardWidth;
            gridLp.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
            grid.addView(card, gridLp);
        }

        LinearLayout footer = new LinearLayout(this);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setBackgroundColor(darkMode ? 0xFF1C1C1E : 0xFFF2F2F7);

        TextView tabCount = new TextView(this);
        tabCount.setText(tabs.size() + " 个标签页");
        tabCount.setTextColor(darkMode ? 0xFFFFFFFF : 0xFF000000);
        tabCount.setGravity(Gravity.CENTER);

        ImageButton addButton = createToolbarButton(R.drawable.ic_plus,
                new ToolbarClickListener(this, (byte) 10));

        TextView doneButton = new TextView(this);
        doneButton.setText("完成");
        doneButton.setTextColor(0xFF0A84FF);
        doneButton.setTextSize(17);
        doneButton.setGravity(Gravity.CENTER);
        doneButton.setOnClickListener(new ToolbarClickListener(this, (byte) 11));

        footer.addView(addButton,
                new LinearLayout.LayoutParams(0, dpToPx(52), 1f));
        footer.addView(tabCount,
                new LinearLayout.LayoutParams(0, dpToPx(52), 1f));
        footer.addView(doneButton,
                new LinearLayout.LayoutParams(0, dpToPx(52), 1f));
        page.addView(footer,
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        tabOverview.setVisibility(View.VISIBLE);
    }

    /**
     * Removing the views as well as hiding them drops the cards and their thumbnail references
     * until the next showTabOverview.
     */
    public final void hideOverview() {
        tabOverview.setVisibility(View.GONE);
        tabOverview.removeAllViews();
    }

    public final void updateToolbar() {
        if (currentTab == null) {
            return;
        }

        String host;
        String url = currentTab.webView.getUrl();
        if (url == null) {
            host = "";
        } else {
            host = Uri.parse(url).getHost();
        }
        urlText.setText(host == null || host.isEmpty()
                ? "搜索或输入网址"
                : host.replaceFirst("^www\\.", ""));
        // Back and forward stay clickable but are dimmed to 35% when the history cannot move that
        // way.
        backButton.setAlpha(currentTab.webView.canGoBack() ? 1f : 0.35f);
        forwardButton.setAlpha(currentTab.webView.canGoForward() ? 1f : 0.35f);

        int progress = currentTab.webView.getProgress();
        progressBar.setProgress(progress);
        // Progress is shown only while it is below 100.
        progressBar.setVisibility(progress >= 100
                ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The keyboard is dismissed with the editor's window token before the editor is hidden, and
     * then the host label and reload button come back.
     */
    public final void hideUrlEditor() {
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        imm.hideSoftInputFromWindow(urlEditor.getWindowToken(), 0);
        urlEditor.setVisibility(View.GONE);
        urlText.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Back steps are tried in this order: close the overview, close the URL editor, go back in
     * page history, close the current tab if other tabs remain, and finally finish the activity.
     */
    public final void handleBack() {
        if (tabOverview.getVisibility() == View.VISIBLE) {
            hideOverview();
        } else if (urlEditor.getVisibility() == View.VISIBLE) {
            hideUrlEditor();
        } else if (currentTab != null && currentTab.webView.canGoBack()) {
            currentTab.webView.goBack();
        } else if (tabs.size() > 1) {
            closeTab(currentTab);
        } else {
            finish();
        }
    }

    /**
     * Lists each script with a checked or open mark before its name. The dialog works on a copy of
     * the manager's list, so the item and long-click positions stay matched to these labels even
     * if the manager's list changes while the dialog is open.
     */
    public final void showUserScripts() {
        ArrayList<UserScript> scripts = new ArrayList<>(scriptManager.scripts);
        ArrayList<String> labels = new ArrayList<>();
        for (UserScript script : scripts) {
            labels.add((script.enabled ? "✓  " : "○  ") + script.name);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("用户脚本（" + scripts.size() + "）")
                .setItems(labels.toArray(new String[0]),
                        new PayloadDialogListener(this, scripts, (byte) 2))
                .setPositiveButton("导入 JS 脚本…",
                        new DialogClickListener(this, (byte) 0))
                .setNeutralButton("管理说明", null)
                .setNegativeButton("关闭", null)
                .create();

        dialog.setOnShowListener(new DialogShowListener(this, dialog));
        dialog.show();

        // The long-click listener receives the same copied list as the tap listener, so a position
        // means the same script for both.
        dialog.getListView().setOnItemLongClickListener(
                new ScriptLongClickListener(this, scripts));
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any mode other than "warp" or "line" gets the direct-connection label. The "line" label also
     * names the selected line.
     */
    public final String proxyLabel() {
        if (proxyMode.equals("warp")) {
            return "Cloudflare WARP";
        }
        if (proxyMode.equals("line")) {
            return "我的线路 · " + proxyConfig.selectedName();
        }
        return "直接连接";
    }

    /**
     * Persists the mode under the same "net" key that onCreate reads, so the choice survives
     * restarts. It then rebuilds the proxy for that mode.
     */
    public final void setProxyMode(String mode) {
        proxyMode = mode;
        prefs.edit().putString("net", mode).apply();
        applyProxy();
        showToast("已切换到 " + proxyLabel());
    }

    public final void showNetworkChoice() {
        String[] labels = {
                "Cloudflare WARP",
                "我的线路（" + proxyConfig.selectedName() + "）",
                "直接连接（不翻墙）"
        };
        // The index order must match labels, because the payload listener receives modes and the
        // checked index maps the current mode back onto it. An unknown mode shows the first entry
        // as checked.
        String[] modes = {"warp", "line", "direct"};
        int checked = proxyMode.equals("line") ? 1
                : proxyMode.equals("direct") ? 2 : 0;

        new AlertDialog.Builder(this)
                .setTitle("网络线路")
                .setSingleChoiceItems(labels, checked,
                        new PayloadDialogListener(this, modes, (byte) 4))
                .setNeutralButton("管理我的线路…",
                        new DialogClickListener(this, (byte) 2))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds the line-manager dialog: four action buttons, a scrolling list fixed at 380dp, and a
     * help note. The manager is stored in lineManager so that a file picked through request code 9
     * can be handed back to it.
     */
    public final void showProxyManager() {
        LineSelectorUi manager = new LineSelectorUi(this, proxyConfig);
        lineManager = manager;

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(manager.dpToPx(12), manager.dpToPx(4),
                manager.dpToPx(12), manager.dpToPx(4));
        actions.addView(manager.createTextButton("导入链接",
                        new MenuClickListener(manager, (byte) 0)),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        actions.addView(manager.createTextButton("导入 WireGuard",
                        new MenuClickListener(manager, (byte) 1)),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        actions.addView(manager.createTextButton("添加订阅",
                        new MenuClickListener(manager, (byte) 2)),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        actions.addView(manager.createTextButton("全部测速",
                        new MenuClickListener(manager, (byte) 3)),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        content.addView(actions);

        ScrollView scroll = new ScrollView(this);
        manager.lineList = new LinearLayout(this);
        manager.lineList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(manager.lineList);
        content.addView(scroll,
                new LinearLayout.LayoutParams(MATCH_PARENT, manager.dpToPx(380)));

        TextView note = new TextView(this);
        note.setText("支持 VLESS、Trojan、VMess、Shadowsocks、Hysteria2（hysteria2:// / hy2://）；不支持 TUIC。"
                + "传输支持 TCP / WebSocket / HTTPUpgrade / XHTTP / gRPC，安全 TLS / REALITY；证书校验始终开启。"
                + "WireGuard 仅导入单 Peer wg-quick .conf，必须填写 DNS 且 DNS 地址需在 AllowedIPs 内；网页 DNS 经隧道。"
                + "Hysteria2 / WireGuard 的服务器域名由设备 DNS 解析。"
                + "订阅支持通用分享链接，不支持 WireGuard 文件或 Clash YAML。"
                + "线路保存在本应用私有存储中。");
        note.setTextSize(12);
        note.setAlpha(0.7f);
        note.setPadding(manager.dpToPx(20), manager.dpToPx(6),
                manager.dpToPx(20), manager.dpToPx(4));
        content.addView(note);

        manager.dialog = new AlertDialog.Builder(this)
                .setTitle("我的线路")
                .setView(content)
                .setPositiveButton("完成", null)
                .create();
        manager.dialog.show();
        // Fills lineList, which exists only after the view tree above has been built.
        manager.refreshList();
    }

    /**
     * Re-reads the stored lines, marks the connection as not ready, and then takes one of three
     * paths. Direct mode stops the proxy and clears the WebView proxy override. Proxy modes
     * without override support refuse to load pages. Otherwise the proxy process is restarted for
     * the chosen mode and lines.
     */
    public final void applyProxy() {
        // A fresh LineStore picks up edits made in the line manager since the last load.
        proxyConfig = new LineStore(this);
        proxyReady = false;
        connected = false;
        statusText = "正在连接…";
        updateShieldColor();

        if (proxyMode.equals("direct")) {
            WarpProcessManager service = proxyService;
            // Stop the running proxy process and invalidate any start still in flight.
            synchronized (service) {
                service.stopped = true;
                service.generation++;
                Process process = service.process;
                if (process != null) {
                    process.destroy();
                    service.process = null;
                }
                // Port 0 records that no proxy is listening. Both the service field and proxyPort
                // are reset.
                service.port = 0;
            }
            proxyPort = 0;

            if (FeatureFlags.isSupported("PROXY_OVERRIDE")) {
                WebViewProviderAdapter controller = WebViewProviderLoader.proxyController;
                DirectExecutor executor = new DirectExecutor();
                ActivityAction listener = new ActivityAction(this, (byte) 0);
                if (!FeatureFlags.PROXY_OVERRIDE.isSupportedByWebView()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                ProxyControllerBoundaryInterface boundary =
                        (ProxyControllerBoundaryInterface) controller.boundary;
                if (boundary == null) {
                    boundary = WebViewFactoryHolder.factory.getProxyController();
                    controller.boundary = boundary;
                }
                // ActivityAction code 0 is the callback once the override is cleared.
                // DirectExecutor decides which thread runs it.
                boundary.clearProxyOverride(listener, executor);
            } else {
                runOnUiThread(new ActivityAction(this, (byte) 1));
            }

            // Also loads what waits in pendingLoads, now that the override is cleared.
            setConnectionStatus(true, "直接连接（网站能看到你的真实 IP）");
            return;
        }

        // Without proxy-override support there is no way to point WebView at the local proxy, so
        // the page is replaced with a notice and nothing is loaded. The status is HTML-escaped
        // before it is placed in the page.
        if (!FeatureFlags.isSupported("PROXY_OVERRIDE")) {
            statusText =
                    "手机的 Android System WebView 版本太旧，"
                    + "无法安全翻墙。请在应用商店更新 “Android System WebView” 或 Chrome。";
            updateShieldColor();

            String html =
                    "<meta name=viewport content='width=device-width'>"
                            + "<body style='font:16px sans-serif;padding:24px;line-height:1.6'>"
                            + "<h3>为保护你的真实 IP，已停止联网</h3><p>"
                            + TextUtils.htmlEncode(statusText) + "</p></body>";
            if (currentTab != null) {
                currentTab.webView.loadDataWithBaseURL(
                        null, html, "text/html", "utf-8", null);
            }
            return;
        }

        // An empty chain is left as-is for every mode except "line".
        List<String> chain = Collections.emptyList();
        String extra = null;

        if (proxyMode.equals("line")) {
            LineStore config = proxyConfig;
            List<String> lines = new ArrayList<>();
            // In "auto" mode, up to the first 20 stored lines are passed in stored order.
            // Otherwise only the selected line is passed, if findLine finds it.
            if ("auto".equals(config.selected)) {
                for (Line line : config.lines) {
                    if (lines.size() >= 20) {
                        break;
                    }
                    lines.add(line.link);
                }
            } else {
                Line selected = config.findLine(config.selected);
                if (selected != null) {
                    lines.add(selected.link);
                }
            }

            // The fallback line also sets the extra value passed to the service as lineRotate. The
            // other paths leave it null.
            if (lines.isEmpty()) {
                // Built-in fallback line when none is configured.
                lines = Collections.singletonList(
                        "vless://YOUR_UUID"
                                + "@203.0.113.10:443"
                                + "?encryption=none&flow=xtls-rprx-vision"
                                + "&security=reality&sni=www.nvidia.com"
                                + "&fp=chrome"
                                + "&pbk=YOUR_REALITY_PUBLIC_KEY"
                                + "&sid=YOUR_SHORT_ID&type=tcp");
                extra = "203.0.113.0/24";
            }
            chain = lines;
        }

        WarpProcessManager service = proxyService;
        // Every field is written while stopped is true and under the service lock. startProcess
        // receives a generation two above the value before the call (4 becomes 5 on stop, then
        // startProcess(6)), so its token differs from every earlier one.
        synchronized (service) {
            service.stopped = true;
            service.generation++;
            Process process = service.process;
            if (process != null) {
                process.destroy();
                service.process = null;
            }
            service.mode = proxyMode;
            service.lines = chain;
            service.lineRotate = extra;
            service.activity = this;
            service.stopped = false;
            service.startProcess(++service.generation);
        }
    }

    /**
     * All WebViews and the proxy process are torn down on every destroy. Browsing data is wiped
     * only when isFinishing() is true, so a configuration-change restart keeps cookies and
     * storage.
     */
    @Override
    public final void onDestroy() {
        if (isFinishing()) {
            // No callback is given for the cookie removal. flush() then writes the cookie store to
            // disk.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            WebStorage.getInstance().deleteAllData();
            for (Tab tab : tabs) {
                tab.webView.clearCache(true);
                tab.webView.clearHistory();
                tab.webView.clearFormData();
            }
        }
        WarpProcessManager service = proxyService;
        synchronized (service) {
            service.stopped = true;
            service.generation++;
            Process process = service.process;
            if (process != null) {
                process.destroy();
                service.process = null;
            }
            service.port = 0;
        }

        // Scripts are detached before destroy(), as in closeTab.
        for (Tab tab : tabs) {
            scriptManager.detach(tab.webView);
            tab.webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Each new viewable intent opens a new tab. Intents that carry no usable URL are ignored.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = urlFromIntent(intent);
        if (url != null) {
            newTab(url);
        }
    }

    /**
     * Returns the data URL of a VIEW intent only for http and https schemes. For a web-search
     * intent it returns the query after normalizeUrl. Any other intent, including null, gives
     * null.
     */
    public static String urlFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            String scheme = intent.getData().getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                return intent.getDataString();
            }
        }

        if (Intent.ACTION_WEB_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(
                    android.app.SearchManager.QUERY);
            if (query != null) {
                return normalizeUrl(query);
            }
        }
        return null;
    }

    /**
     * Only the visible tab is resumed. Background tabs stay paused from switchTab.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (currentTab != null) {
            currentTab.webView.onResume();
        }
    }

    /**
     * Every tab is paused, not just the current one, so no tab keeps running while the activity is
     * in the background.
     */
    @Override
    public final void onPause() {
        super.onPause();
        for (Tab tab : tabs) {
            tab.webView.onPause();
        }
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    /**
     * Routes results by request code: 9 is a file for the line manager, 8 is a script file to
     * import, and 7 answers the page's file chooser. Other codes, and code 7 with no pending
     * callback, go to the superclass.
     */
    @Override
    public final void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        if (requestCode == 9) {
            LineSelectorUi manager = lineManager;
            // lineManager is cleared before the checks, so a cancelled or failed pick cannot leave
            // a stale manager for a later result.
            lineManager = null;
            if (resultCode != RESULT_OK || data == null
                    || data.getData() == null || manager == null) {
                return;
            }
            Uri uri = data.getData();
            if (uri != null) {
                new Thread(
                        new TaskRunnable(manager, uri, (byte) 2)).start();
            }

        } else if (requestCode == 8) {
            if (resultCode != RESULT_OK || data == null
                    || data.getData() == null) {
                return;
            }

            Uri uri = data.getData();
            try {
                // Used when the provider reports no display name. The cursor is closed in finally,
                // even if reading fails.
                String name = "用户脚本";
                Cursor cursor = getContentResolver().query(
                        uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        int nameIndex = cursor.getColumnIndex(
                                OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0 && cursor.moveToFirst()) {
                            name = cursor.getString(nameIndex);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                String text = UserScriptManager.readScriptFile(this, uri);

                // Text with the userscript header is added directly. Plain JavaScript first needs
                // a URL pattern, which ImportScriptListener reads from the dialog's field.
                if (text.contains("==UserScript==")) {
                    scriptManager.addScript(text, name, "");
                    showToast("脚本已导入：" + name);
                    showUserScripts();
                } else {
                    EditText pattern = new EditText(this);
                    pattern.setSingleLine(true);
                    pattern.setHint("例如 https://example.com/*");
                    new AlertDialog.Builder(this)
                            .setTitle("指定脚本运行网址")
                            .setMessage("普通 JS 没有油猴匹配规则，请限定它运行的页面。")
                            .setView(pattern)
                            .setPositiveButton("导入",
                                    new ImportScriptListener(
                                            this, text, name, pattern))
                            .setNegativeButton("取消", null)
                            .show();
                }
            } catch (Exception error) {
                // Any failure while querying, reading or adding ends here as a toast with the
                // exception message.
                showToast("导入失败：" + error.getMessage());
            }

        } else if (requestCode == 7 && fileCallback != null) {
            // parseResult turns the result into URIs, giving null on cancel. The callback is
            // cleared afterwards so it is answered only once.
            fileCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                            resultCode, data));
            fileCallback = null;

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 3dp is 8.25 and becomes 8px.
     */
    public final int dpToPx(float dp) {
        float value = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
        return Math.round(value);
    }

    /**
     * Turns typed input into a URL, or into a search URL when it does not look like an address.
     * Blank input gives null. Input that already starts with http, https, about or data, in any
     * case, is returned unchanged, even if it contains spaces.
     */
    public static String normalizeUrl(String input) {
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        if (trimmed.matches("(?i)^(https?|about|data):.*")) {
            return trimmed;
        }

        // Any other input with a space is treated as a search phrase, so "open source" becomes a
        // search for "open+source". The catch covers the checked exception that the charset-name
        // overload of encode declares.
        if (trimmed.contains(" ")) {
            try {
                return "https://www.google.com/search?q="
                        + URLEncoder.encode(
                        trimmed, StandardCharsets.UTF_8.name());
            } catch (Exception ignored) {
                return null;
            }
        }

        if (trimmed.matches("^[^/]+\\.[a-zA-Z]{2,}(/.*)?$")
                || trimmed.matches(
                "^(\\d{1,3}(\\.\\d{1,3}){3}|\\[?[0-9a-fA-F.]*:[0-9a-fA-F:.]*\\]?)(:\\d+)?(/.*)?$")
                || trimmed.startsWith("localhost")) {
            return "https://" + trimmed;
        }

        // Remaining single words, such as "weather", become a search query.
        try {
            return "https://www.google.com/search?q="
                    + URLEncoder.encode(
                    trimmed, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return null;
        }
    }
}
