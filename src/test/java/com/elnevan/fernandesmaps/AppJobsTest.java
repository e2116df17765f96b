package com.elnevan.fernandesmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** As tarefas que a WebView conduz dentro do app, a partir de iniciarAplicativo. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Kept so the recreation test can save this activity's instance state into a Bundle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The WebView that iniciarAplicativo stored in MainActivity's private webView field.
     */
    private WebView webView;
    /**
     * Read from the shadow after iniciarAplicativo, so it is the client that call installed; tests
     * call its methods directly instead of going through a page load.
     */
    private WebViewClient client;

    /**
     * setup() drives create, start and resume, and iniciarAplicativo first blocks until the
     * version check has left its waiting text, up to AtlasTeste's 60 second limit.
     */
    @Before
    public void abrirApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = AtlasTeste.iniciarAplicativo(activity, null);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void iniciaNaPaginaLocalComAInterfaceERestauraOEstadoAoRecriar() throws Exception {
        // With a null saved state the local index page is expected, and the bridge must be
        // registered under the name FogoAndroid.
        assertEquals("https://app.local/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("FogoAndroid"));

        // A WebView real guarda no histórico a página visitada; a sombra não o faz sozinha.
        shadowOf(webView).pushEntryToHistory("https://app.local/index.html#mapa");
        // saveInstanceState copies the activity state into estado, and the new activity is built
        // from it, as on recreation; iniciarAplicativo gets the same bundle, so the pushed #mapa
        // entry is reloaded instead of the index.
        final Bundle estado = new Bundle();
        controller.saveInstanceState(estado);
        final MainActivity recriada = Robolectric.buildActivity(MainActivity.class).setup(estado).get();
        final WebView restaurada = AtlasTeste.iniciarAplicativo(recriada, estado);
        assertEquals("https://app.local/index.html#mapa", shadowOf(restaurada).getLastLoadedUrl());
        // The restored WebView is a new object, so the bridge has to be added to it again.
        assertNotNull(shadowOf(restaurada).getJavascriptInterface("FogoAndroid"));

        // Recriada ainda na tela de versão: o bundle não traz estado da WebView e a entrada abre.
        final Bundle semWebView = new Bundle();
        // This activity never reaches iniciarAplicativo, so its saved bundle holds no WebView
        // state, and the new activity must still open the plain index URL.
        final ActivityController<MainActivity> naVerificacao = Robolectric.buildActivity(MainActivity.class).setup();
        naVerificacao.saveInstanceState(semWebView);
        final MainActivity depois = Robolectric.buildActivity(MainActivity.class).setup(semWebView).get();
        assertEquals("https://app.local/index.html",
            shadowOf(AtlasTeste.iniciarAplicativo(depois, semWebView)).getLastLoadedUrl());
    }

    @Test
    public void paginasLocaisVemDosAssets() throws Exception {
        // The root path is expected to give index.html as UTF-8 HTML with Cache-Control no-cache,
        // so the page is never kept stale.
        final WebResourceResponse indice = pedir("https://app.local/", "GET");
        assertEquals(200, indice.getStatusCode());
        assertEquals("text/html", indice.getMimeType());
        assertEquals("UTF-8", indice.getEncoding());
        assertEquals("no-cache", indice.getResponseHeaders().get("Cache-Control"));
        assertTrue(AtlasTeste.corpo(indice).contains("<title>Atlas Maps</title>"));

        // A missing asset and a path climbing out with ../ must both get a 404 response, not null,
        // which would let the WebView load the URL itself.
        assertEquals(404, pedir("https://app.local/js/inexistente.js", "GET").getStatusCode());
        assertEquals(404, pedir("https://app.local/../AndroidManifest.xml", "GET").getStatusCode());

        // Local pages accept only GET in these checks; POST gets a 405 with a small JSON error
        // body.
        final WebResourceResponse post = pedir("https://app.local/index.html", "POST");
        assertEquals(405, post.getStatusCode());
        assertEquals("{\"erro\":\"Método não permitido\"}", AtlasTeste.corpo(post));

        // For any other host the client returns null, leaving the load to the WebView.
        assertNull(pedir("https://example.org/index.html", "GET"));
    }

    @Test
    public void interfaceJavascriptAbreSoHttpsEGeoECopiaTexto() throws Exception {
        // chamar finds the method by name among the bridge's declared methods, so the arguments
        // must fit the types the bridge declares.
        assertEquals("android-nativo", chamar("plataforma"));

        // An https URL must start an ACTION_VIEW activity with that exact Uri;
        // getNextStartedActivity takes it off the shadow's queue, so each check sees only the
        // latest start.
        chamar("abrirUrl", "https://www.gov.br/inpe");
        Intent aberta = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aberta.getAction());
        assertEquals(Uri.parse("https://www.gov.br/inpe"), aberta.getData());
        chamar("abrirUrl", "geo:-15.79,-47.88");
        assertEquals(Uri.parse("geo:-15.79,-47.88"), shadowOf(activity).getNextStartedActivity().getData());

        // An intent: URI must be refused with a toast and no started activity.
        chamar("abrirUrl", "intent://mapa#Intent;end");
        assertEquals("Endereço externo bloqueado", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        chamar("copiarTexto", "-15.79, -47.88");
        assertEquals("-15.79, -47.88", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copiado", ShadowToast.getTextOfLatestToast());
        // The (Object) cast passes null as one argument instead of a null varargs array; a null
        // text is expected to be copied as an empty string.
        chamar("copiarTexto", (Object) null);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void linksDeOutrosHostsSaemDoAppSoNoQuadroPrincipal() {
        // A main-frame link to another host must return true, taking the load away from the
        // WebView and opening it with an outside activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, AtlasTeste.pedido("https://www.gov.br/inpe", "GET", true)));
        assertEquals(Uri.parse("https://www.gov.br/inpe"), shadowOf(activity).getNextStartedActivity().getData());

        // false leaves the load to the WebView: app.local pages stay inside, and another host in a
        // subframe (mainFrame false) is not sent out, so no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, AtlasTeste.pedido("https://app.local/sobre.html", "GET", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, AtlasTeste.pedido("https://www.gov.br/embed", "GET", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alertaNativoConfirmaOuCancelaUmaVezSo() {
        // Every JsResult reports through this receiver, so respostas shows how many times a result
        // reached it.
        final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        final List<Boolean> respostas = new ArrayList<>();
        final JsResult.ResultReceiver receptor = resultado -> respostas.add(resultado.getResult());

        // Returning true means the app shows the alert and settles the JsResult itself; the
        // message arrives with spaces and a newline, and the dialog must show the trimmed text.
        assertTrue(chrome.onJsAlert(webView, "https://app.local/", "  Focos atualizados\n", new JsResult(receptor)));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        final View painel = dialogo.getWindow().getDecorView();
        assertTrue(AtlasTeste.textos(painel).contains("Focos atualizados"));
        // The OK button is picked by the position of its label, relying on views and textos
        // listing the same TextViews in the same order.
        final TextView ok = AtlasTeste.views(painel).get(AtlasTeste.textos(painel).indexOf("OK"));
        // Two clicks must confirm only once: respostas ends as a single true.
        ok.performClick();
        ok.performClick();
        assertFalse(dialogo.isShowing());
        assertEquals(List.of(true), respostas);

        respostas.clear();
        final JsResult cancelado = new JsResult(receptor);
        chrome.onJsAlert(webView, "https://app.local/", "Sem conexão", cancelado);
        dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the dialog must cancel the JsResult and never confirm it; idle() runs the
        // main looper so anything cancel() posted has run before the checks.
        dialogo.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(cancelado).wasCancelled());
        assertTrue(respostas.isEmpty());
    }

    @Test
    public void geolocalizacaoSegueAPermissaoDoUsuarioUmaVez() {
        final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        final List<String> respostas = new ArrayList<>();
        final GeolocationPermissions.Callback callback =
                (origem, permitido, guardar) -> respostas.add(origem + " " + permitido + " " + guardar);

        // With coarse location already granted the callback must answer at once, allowing the
        // origin without retaining the choice, and no permission request goes out.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://app.local/", callback);
        assertEquals(List.of("https://app.local/ true false"), respostas);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        respostas.clear();
        // Once denied, the prompt must wait: nothing reaches the callback, and a runtime
        // permission request goes out with request code 40.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://app.local/", callback);
        assertTrue(respostas.isEmpty());
        assertEquals(40, shadowOf(activity).getLastRequestedPermission().requestCode);

        final String[] pedidas = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        final int[] negadas = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };
        // The result is delivered twice with every permission denied; only one answer may reach
        // the callback, a denial for the origin.
        activity.onRequestPermissionsResult(40, pedidas, negadas);
        activity.onRequestPermissionsResult(40, pedidas, negadas);
        assertEquals(List.of("https://app.local/ false false"), respostas);
    }

    @Test
    public void voltarPercorreOHistoricoAntesDeSair() {
        // canGoBack is set on the shadow by hand; with history, back must call goBack once and
        // keep the activity open.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Without history the goBack count stays at 1 and back finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private WebResourceResponse pedir(String url, String metodo) {
        // Every request is marked main frame; the method is the caller's, and a null result means
        // the WebView handles the URL itself.
        return client.shouldInterceptRequest(webView, AtlasTeste.pedido(url, metodo, true));
    }

    /** Chama um método da interface "FogoAndroid" como o JavaScript da página o chama. */
    private Object chamar(String nome, Object... argumentos) throws Exception {
        final Object ponte = shadowOf(webView).getJavascriptInterface("FogoAndroid");
        // getDeclaredMethods has no fixed order, so if the bridge had two methods of this name
        // either could be invoked.
        for (Method metodo : ponte.getClass().getDeclaredMethods()) {
            if (metodo.getName().equals(nome)) {
                metodo.setAccessible(true);
                return metodo.invoke(ponte, argumentos);
            }
        }
        // A missing method fails the test with its name instead of a reflection error.
        throw new AssertionError("FogoAndroid não tem " + nome);
    }
}
