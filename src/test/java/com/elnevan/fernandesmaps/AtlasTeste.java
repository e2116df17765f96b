package com.elnevan.fernandesmaps;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Apoio dos testes: lê as telas da MainActivity e entra no app por trás da verificação de versão. */
final class AtlasTeste {

    private AtlasTeste() {
    }

    /** Os TextViews (botões incluídos) sob a view dada, na ordem em que aparecem. */
    static List<TextView> views(View raiz) {
        final List<TextView> encontrados = new ArrayList<>();
        coletar(raiz, encontrados);
        return encontrados;
    }

    static List<String> textos(View raiz) {
        final List<String> textos = new ArrayList<>();
        for (TextView view : views(raiz)) textos.add(view.getText().toString());
        return textos;
    }

    static View tela(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static void coletar(View view, List<TextView> encontrados) {
        if (view instanceof TextView) encontrados.add((TextView) view);
        if (view instanceof ViewGroup) {
            final ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) coletar(grupo.getChildAt(i), encontrados);
        }
    }

    /** Roda a fila principal até a thread de verificação devolver o resultado à tela. */
    static void aguardarVerificacao(MainActivity activity) {
        final long limite = System.currentTimeMillis() + 60_000;
        while ("Verificando versão...".equals(textos(tela(activity)).get(0))) {
            if (System.currentTimeMillis() > limite) throw new AssertionError("A verificação de versão não terminou");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Espera a verificação terminar (ela não autoriza aqui) e chama iniciarAplicativo, como o app
     * faz com um build autorizado. Devolve a WebView criada.
     */
    static WebView iniciarAplicativo(MainActivity activity, Bundle savedInstanceState) throws Exception {
        aguardarVerificacao(activity);
        final Method iniciar = MainActivity.class.getDeclaredMethod("iniciarAplicativo", Bundle.class);
        iniciar.setAccessible(true);
        iniciar.invoke(activity, savedInstanceState);
        final Field webView = MainActivity.class.getDeclaredField("webView");
        webView.setAccessible(true);
        return (WebView) webView.get(activity);
    }

    static String corpo(WebResourceResponse resposta) throws IOException {
        return new String(resposta.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Um pedido como a WebView o entrega ao seu WebViewClient. */
    static WebResourceRequest pedido(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
