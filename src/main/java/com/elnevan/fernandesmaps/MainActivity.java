/*
 * Holds the app behind a remote version check, then hosts its web interface in a WebView. onCreate
 * shows a waiting screen and starts a background thread that fetches a page and collects every
 * number between the version markers. The app is authorized only when 6 is among those numbers;
 * the result returns on the UI thread, which either builds the WebView or shows a retry screen
 * that repeats the whole check. Once running, requests go first to LocalContentClient, main-frame
 * navigation off the app host goes to external apps, JavaScript alerts become a custom dialog, and
 * geolocation prompts wait on the runtime permission flow. webView, pendingGeoCallback and
 * pendingGeoOrigin are the state shared between these callbacks and the lifecycle methods.
 */
package com.elnevan.fernandesmaps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult resolves the pending
     * geolocation callback only when the result carries this code.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 40;
    private static final String VERSION_CONTROL_URL = "https://version-control.example/versao";
    /**
     * Captures the digits between two case-insensitive marker tokens, allowing whitespace around
     * the number; for example "-VERSAO- 6 -versao-" yields group 1 = "6".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("-versao-\\s*(\\d+)\\s*-versao-", Pattern.CASE_INSENSITIVE);

    /**
     * Null until the version check authorizes startup, and null again after onDestroy; every
     * method that uses it checks for null first.
     */
    private WebView webView;
    /**
     * Set only while a permission request started from a geolocation prompt is in flight, and
     * cleared together with the origin once answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both run before any content is set, and the insets listener sits on the content frame
        // that setContentView keeps, so they cover the version screens and the later WebView
        // alike.
        configurarAreaSeguraAndroidModerno();
        ocultarBarraDeNotificacoes();

        // Same dark colour as the control screens and the WebView background, so the navigation
        // bar matches every screen.
        getWindow().setNavigationBarColor(Color.rgb(7, 16, 31));
        // The saved bundle is carried through the check, so a recreated activity can still restore
        // the WebView once authorized.
        verificarVersaoEIniciar(savedInstanceState);
    }


    /**
     * No Android 15+ aplica ao conteúdo os insets da barra de navegação e do
     * recorte de tela, somados ao padding original. Em versões anteriores
     * nada é alterado.
     */
    private void configurarAreaSeguraAndroidModerno() {
        final Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // With decor fitting off, content draws behind the system bars, so the listener below
            // adds that space back as padding.
            window.setDecorFitsSystemWindows(false);

            final View decor = window.getDecorView();
            final View root = decor.findViewById(android.R.id.content);
            if (root == null) return;

            // Padding is read once, before the listener exists; adding insets to these base values
            // rather than to the current padding keeps repeated dispatches from piling up, e.g.
            // base bottom 0 with a 48 px bar gives 48 every pass, not 96 on the second.
            final int left = root.getPaddingLeft();
            final int top = root.getPaddingTop();
            final int right = root.getPaddingRight();
            final int bottom = root.getPaddingBottom();

            root.setOnApplyWindowInsetsListener((view, insets) -> {
                final Insets safe = insets.getInsets(
                    WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout()
                );

                view.setPadding(
                    left + safe.left,
                    top + safe.top,
                    right + safe.right,
                    bottom + safe.bottom
                );
                // The insets are returned unconsumed, so dispatch continues to the child views.
                return insets;
            });
            // Asks for a fresh insets pass after the listener is attached, in case the first
            // dispatch already happened.
            root.post(root::requestApplyInsets);
        }
    }

    /**
     * Also the retry path: each tap on the retry button shows the waiting screen again and starts
     * a new thread with a new request.
     */
    private void verificarVersaoEIniciar(final Bundle savedInstanceState) {
        mostrarTelaVerificandoVersao();

        new Thread(() -> {
            final ResultadoVersao resultado = consultarVersaoRemota();
            // Results are applied on the UI thread because they replace the content view.
            runOnUiThread(() -> {
                // The activity may have closed during the request; no screen is built for a
                // finishing or destroyed activity.
                if (isFinishing() || isDestroyed()) return;

                if (resultado.autorizado) {
                    iniciarAplicativo(savedInstanceState);
                    return;
                }

                // A page that was read but lacked the build leads to the update text; a failed
                // request or bad status leads to the connection text. Both screens offer the same
                // retry.
                if (resultado.verificacaoConcluida) {
                    mostrarTelaControleVersao(
                        "Atualização necessária",
                        "Esta instalação do Atlas Maps precisa ser atualizada para continuar.",
                        savedInstanceState
                    );
                } else {
                    mostrarTelaControleVersao(
                        "Não foi possível verificar a versão",
                        "Confira sua conexão com a internet e toque em Tentar novamente.",
                        savedInstanceState
                    );
                }
            });
        }, "AtlasMaps-VersionCheck").start();
    }

    /**
     * Runs on the background thread. Any exception, such as a timeout or unreachable host, and any
     * non-2xx status map to indisponivel; only a fully read 2xx body produces a completed result.
     */
    private ResultadoVersao consultarVersaoRemota() {
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(VERSION_CONTROL_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // 10 s to connect and 15 s per read, so a stalled server ends on the failure screen
            // instead of leaving the waiting screen up with no limit.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // Caching is disabled on the connection and by request header, so a changed version
            // list is seen on the next check.
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "AtlasMaps/1.2 Android build 6");

            final int status = connection.getResponseCode();
            // Example: a 404 or 500 shows the connection text, not the update text.
            if (status < 200 || status >= 300) {
                Log.w("AtlasVersion", "Falha HTTP ao verificar versão: " + status);
                return ResultadoVersao.indisponivel();
            }

            final StringBuilder html = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line ends, so '\n' is put back; without it digits on
                    // adjacent lines such as "12" and "3" would merge into "123".
                    html.append(line).append('\n');
                }
            }

            // A set, since only membership matters; markers around 5, 6 and 6 give {5, 6}, which
            // authorizes.
            final Set<Integer> versoes = new HashSet<>();
            final Matcher matcher = VERSION_PATTERN.matcher(html.toString());
            while (matcher.find()) {
                try {
                    // A skipped entry does not fail the check; the other numbers in the page still
                    // count.
                    versoes.add(Integer.parseInt(matcher.group(1)));
                } catch (Exception ignored) {
                    // Números que não cabem em int são ignorados.
                }
            }

            // Only the value 6 authorizes; a page with no markers gives an empty set, still a
            // completed check, and so the update text.
            final boolean autorizado = versoes.contains(6);
            Log.i("AtlasVersion", "Build 6" + (autorizado ? " autorizado" : " não autorizado") + ". Lista: " + versoes);
            return new ResultadoVersao(true, autorizado);
        } catch (Exception error) {
            Log.w("AtlasVersion", "Não foi possível consultar a página de versões", error);
            return ResultadoVersao.indisponivel();
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Set synchronously before the thread starts, so it is visible while the request runs; on
     * retry it replaces the error screen.
     */
    private void mostrarTelaVerificandoVersao() {
        final LinearLayout root = criarTelaControleBase();

        final TextView titulo = criarTextoControle("Verificando versão...", 24, true);
        titulo.setGravity(Gravity.CENTER);
        root.addView(titulo);

        final TextView mensagem = criarTextoControle(
            "Aguarde enquanto o Atlas Maps confirma a versão instalada.",
            16,
            false
        );
        mensagem.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(14);
        root.addView(mensagem, params);

        setContentView(root);
    }

    /**
     * The retry button captures the original bundle so a later successful check can still restore
     * WebView state.
     */
    private void mostrarTelaControleVersao(final String titulo, final String texto, final Bundle savedInstanceState) {
        final LinearLayout root = criarTelaControleBase();

        final TextView tituloView = criarTextoControle(titulo, 24, true);
        tituloView.setGravity(Gravity.CENTER);
        root.addView(tituloView);

        final TextView textoView = criarTextoControle(texto, 16, false);
        textoView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textoParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textoParams.topMargin = dp(14);
        root.addView(textoView, textoParams);

        final Button tentarNovamente = new Button(this);
        tentarNovamente.setText("Tentar novamente");
        tentarNovamente.setTextColor(Color.WHITE);
        tentarNovamente.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tentarNovamente.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tentarNovamente.setAllCaps(false);
        // Both minimum-height setters are zeroed so the button's default minimum does not override
        // the fixed 48 dp height from its layout params.
        tentarNovamente.setMinHeight(0);
        tentarNovamente.setMinimumHeight(0);
        tentarNovamente.setBackground(fundoBotaoAlerta());
        tentarNovamente.setOnClickListener(v -> verificarVersaoEIniciar(savedInstanceState));

        final LinearLayout.LayoutParams botaoParams = new LinearLayout.LayoutParams(dp(190), dp(48));
        botaoParams.gravity = Gravity.CENTER_HORIZONTAL;
        botaoParams.topMargin = dp(22);
        root.addView(tentarNovamente, botaoParams);

        setContentView(root);
    }

    /**
     * Common container for the waiting and error screens: vertical, centered, with the WebView's
     * background colour.
     */
    private LinearLayout criarTelaControleBase() {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(32), dp(28), dp(32), dp(28));
        root.setBackgroundColor(Color.rgb(7, 16, 31));
        return root;
    }

    private TextView criarTextoControle(final String texto, final int spTamanho, final boolean negrito) {
        final TextView view = new TextView(this);
        view.setText(texto);
        view.setTextColor(Color.rgb(241, 245, 249));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, spTamanho);
        // Adds 3 dp between lines on top of normal spacing (multiplier 1).
        view.setLineSpacing(dp(3), 1f);
        if (negrito) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Called only after authorization. LocalContentClient is created first because the
     * WebViewClient below captures it to answer requests.
     */
    private void iniciarAplicativo(final Bundle savedInstanceState) {
        final LocalContentClient content = new LocalContentClient(this);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(7, 16, 31));

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Mixed content is never allowed, so an HTTPS page cannot load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.setWebContentsDebuggingEnabled(false);

        // Exposes AndroidBridge to page scripts as the global FogoAndroid; only its
        // @JavascriptInterface methods are callable, and WebView runs them off the UI thread.
        webView.addJavascriptInterface(new AndroidBridge(), "FogoAndroid");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                // A null from the local client hands the request to WebView's normal loading.
                final WebResourceResponse response = content.intercept(request.getUrl(), request.getMethod());
                return response != null ? response : super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                final Uri uri = request.getUrl();
                // Navigation on the app host stays in the WebView. A geo: URI has no host, so
                // equalsIgnoreCase(null) is false and it falls through; off-host main-frame loads
                // are cancelled and sent to openExternal, while subframe loads proceed.
                if (LocalContentClient.APP_HOST.equalsIgnoreCase(uri.getHost())) return false;
                if (request.isForMainFrame()) {
                    openExternal(uri.toString());
                    return true;
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(final ConsoleMessage message) {
                Log.d("FogoWeb", message.message() + " @" + message.lineNumber());
                // Returning true marks the message as handled, so WebView does not log it itself.
                return true;
            }

            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                // Returning true makes WebView wait for the dialog to resolve the JsResult instead
                // of showing its default alert.
                mostrarAlertaNativo(message, result);
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Already granted: answered at once with retain false, so the origin's answer is
                // not kept and the prompt comes back on later requests.
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // One pending callback is kept; a second prompt before the result arrives replaces
                // the first, and only the latest origin is answered.
                pendingGeoOrigin = origin;
                pendingGeoCallback = callback;
                requestPermissions(
                    new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    LOCATION_PERMISSION_REQUEST
                );
            }
        });

        setContentView(webView);
        // After recreation, the state saved in onSaveInstanceState is restored. A fresh start, or a
        // bundle without WebView state (saved on the version screen), loads the entry page.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(LocalContentClient.APP_URL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hiding is repeated here and when focus returns, because the system bars can reappear
        // after a pause or after a dialog took focus.
        ocultarBarraDeNotificacoes();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ocultarBarraDeNotificacoes();
    }

    private void ocultarBarraDeNotificacoes() {
        final Window window = getWindow();
        // Fullscreen window flags, then either the insets controller on API 30+ or the older
        // visibility flags; both let a swipe show the bars briefly before they hide again.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        final View decorView = window.getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // While the version screen is up webView is null and the bundle carries no WebView state,
        // the case the restore check in iniciarAplicativo handles.
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result with no pending callback, e.g. after recreation left the fields null, is
        // ignored.
        if (requestCode == LOCATION_PERMISSION_REQUEST && pendingGeoCallback != null) {
            // Re-checks the permission instead of reading grantResults, so denying fine but
            // allowing coarse still grants geolocation to the page.
            pendingGeoCallback.invoke(pendingGeoOrigin, hasLocationPermission(), false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    /**
     * Either permission is enough; precision is left to whichever the user granted.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void mostrarAlertaNativo(final String mensagem, final JsResult result) {
        // One-element array so both lambdas share a mutable flag; the JsResult is resolved at most
        // once, by whichever of cancel or OK happens first.
        final boolean[] resolved = { false };

        final LinearLayout painel = new LinearLayout(this);
        painel.setOrientation(LinearLayout.VERTICAL);
        painel.setPadding(dp(24), dp(18), dp(24), dp(20));
        painel.setBackground(fundoArredondado(Color.rgb(15, 27, 43), 22));
        painel.setElevation(dp(18));

        // Small orange bar at the top of the panel; a 99 dp radius exceeds its 5 dp height, so the
        // ends are fully rounded.
        final View traco = new View(this);
        LinearLayout.LayoutParams tracoParams = new LinearLayout.LayoutParams(dp(46), dp(5));
        tracoParams.gravity = Gravity.CENTER_HORIZONTAL;
        tracoParams.bottomMargin = dp(18);
        traco.setLayoutParams(tracoParams);
        traco.setBackground(fundoArredondado(Color.rgb(255, 106, 0), 99));
        painel.addView(traco);

        final TextView texto = new TextView(this);
        // A null message shows as empty; surrounding whitespace is trimmed.
        texto.setText(mensagem == null ? "" : mensagem.trim());
        texto.setTextColor(Color.rgb(241, 245, 249));
        texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        texto.setLineSpacing(dp(3), 1f);
        texto.setGravity(Gravity.START);
        texto.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        painel.addView(texto, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        final Button ok = new Button(this);
        ok.setText("OK");
        ok.setTextColor(Color.WHITE);
        ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        ok.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        ok.setAllCaps(false);
        ok.setMinHeight(0);
        ok.setMinimumHeight(0);
        ok.setPadding(dp(26), 0, dp(26), 0);
        ok.setBackground(fundoBotaoAlerta());

        final LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(dp(112), dp(48));
        okParams.gravity = Gravity.END;
        okParams.topMargin = dp(22);
        painel.addView(ok, okParams);

        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(painel)
            .create();

        // Touching outside or pressing back cancels, which maps to result.cancel(); only OK
        // confirms.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(dialogInterface -> {
            if (!resolved[0]) {
                resolved[0] = true;
                result.cancel();
            }
        });

        ok.setOnClickListener(v -> {
            if (!resolved[0]) {
                resolved[0] = true;
                result.confirm();
            }
            // dismiss does not fire the cancel listener, and the flag is already set in any case.
            dialog.dismiss();
        });

        // Runs once the dialog window exists; the transparent window background lets the panel's
        // rounded corners show.
        dialog.setOnShowListener(dialogInterface -> {
            final Window window = dialog.getWindow();
            if (window == null) return;

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            final WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.72f;
            window.setAttributes(params);
            // 430 dp capped to screen width minus 16 dp per side; a 360 dp screen gives 328 dp, a
            // 600 dp screen gives 430 dp.
            final int largura = Math.min(dp(430), getResources().getDisplayMetrics().widthPixels - dp(32));
            window.setLayout(largura, WindowManager.LayoutParams.WRAP_CONTENT);
        });

        dialog.show();
    }

    /**
     * Converts dp to pixels with rounding; 14 dp at density 2.75 is 38.5, rounded to 39 px.
     */
    private int dp(final int valor) {
        return Math.round(valor * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable fundoArredondado(final int cor, final int raioDp) {
        final GradientDrawable fundo = new GradientDrawable();
        fundo.setColor(cor);
        fundo.setCornerRadius(dp(raioDp));
        return fundo;
    }

    private StateListDrawable fundoBotaoAlerta() {
        final StateListDrawable fundo = new StateListDrawable();
        // Pressed is listed first because a StateListDrawable uses the first matching entry, and
        // the empty set matches every state.
        fundo.addState(new int[] { android.R.attr.state_pressed }, fundoArredondado(Color.rgb(218, 78, 0), 14));
        fundo.addState(new int[] {}, fundoArredondado(Color.rgb(255, 106, 0), 14));
        return fundo;
    }

    /**
     * Also reached from the bridge thread, hence the post to the UI thread. Only https and geo
     * open; http or a URL with no scheme shows the blocked toast, and a failure to start, such as
     * no app for the URI, shows the second toast.
     */
    private void openExternal(final String url) {
        runOnUiThread(() -> {
            try {
                final Uri uri = Uri.parse(url);
                final String scheme = uri.getScheme();
                if (!"https".equalsIgnoreCase(scheme) && !"geo".equalsIgnoreCase(scheme)) {
                    Toast.makeText(this, "Endereço externo bloqueado", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception error) {
                Toast.makeText(this, "Não foi possível abrir o aplicativo de mapas", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks WebView history first; with no history, or before the WebView exists, the
        // default back action runs.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The bridge is removed and loading stopped before destroy; the null field then makes the
        // other null checks see no WebView.
        if (webView != null) {
            webView.removeJavascriptInterface("FogoAndroid");
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * verificacaoConcluida is true when a 2xx page was fully read, autorizado only when it also
     * listed 6; indisponivel is the (false, false) result used for every failure.
     */
    private static final class ResultadoVersao {
        final boolean verificacaoConcluida;
        final boolean autorizado;

        ResultadoVersao(final boolean verificacaoConcluida, final boolean autorizado) {
            this.verificacaoConcluida = verificacaoConcluida;
            this.autorizado = autorizado;
        }

        static ResultadoVersao indisponivel() {
            return new ResultadoVersao(false, false);
        }
    }

    /**
     * plataforma returns a fixed marker the page can read; abrirUrl goes through the same scheme
     * filter as link navigation.
     */
    private final class AndroidBridge {
        @JavascriptInterface
        public String plataforma() {
            return "android-nativo";
        }

        @JavascriptInterface
        public void abrirUrl(final String url) {
            openExternal(url);
        }

        @JavascriptInterface
        public void copiarTexto(final String text) {
            // Clipboard and toast work is posted to the UI thread because bridge calls arrive on
            // another thread.
            runOnUiThread(() -> {
                final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // A null from the page copies an empty string.
                clipboard.setPrimaryClip(ClipData.newPlainText("Atlas Maps", text == null ? "" : text));
                Toast.makeText(MainActivity.this, "Copiado", Toast.LENGTH_SHORT).show();
            });
        }
    }
}
