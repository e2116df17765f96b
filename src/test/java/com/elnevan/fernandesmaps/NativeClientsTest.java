/*
 * Exercises the /native-api routes answered by the WebViewClient from iniciarAplicativo, with
 * https traffic sent through a local RemoteStandIn proxy that serves files written to a temporary
 * folder. abrirApp starts the proxy and points the https.proxyHost and https.proxyPort system
 * properties at it before the activity exists, and fecharStandIn clears them and closes the proxy
 * after each test. escrever lays out files as host/path[?query], the layout RemoteStandIn reads,
 * and pedir hands a GET for an app.local path straight to shouldInterceptRequest. The tests check
 * statuses, content types, the X-PWA-Cache values rede, cache and fallback, and the files the app
 * keeps under getCacheDir().
 */
package com.elnevan.fernandesmaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.RemoteStandIn;

/**
 * As rotas /native-api/* pelo WebViewClient que iniciarAplicativo instala, com os servidores
 * remotos no stand-in de stubs/ e os dados que cada teste escreve na sua pasta.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeClientsTest {

    /**
     * Host plus base path; RemoteStandIn takes the first segment as the host folder and the rest
     * as the file path.
     */
    private static final String CENSIPAM = "panorama.sipam.gov.br/painel-do-fogo/api/v1";
    private static final String FIRMS = "firms.modaps.eosdis.nasa.gov/data/active_fire";
    private static final String ELEVACAO = "api.open-meteo.com/v1/elevation";
    private static final String CURVAS = "basemaps.arcgis.com/arcgis/rest/services/World_Contours_v2/VectorTileServer/tile";

    @Rule
    public final TemporaryFolder dados = new TemporaryFolder();

    private RemoteStandIn standIn;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void abrirApp() throws Exception {
        // Port 0 lets the system pick a free port, read back through port().
        standIn = new RemoteStandIn(0, dados.getRoot().toPath());
        // Set before the activity is built, so HTTP clients that honour these properties send
        // their https connections through the local proxy as CONNECT requests.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(standIn.port()));
        // Each test starts on an active network with the internet capability.
        definirOnline(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = AtlasTeste.iniciarAplicativo(activity, null);
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void fecharStandIn() throws IOException {
        // Clearing the properties keeps later tests in the same JVM from aiming at a closed port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        standIn.close();
    }

    @Test
    public void censipamPassaAConsultaSemMarcadoresEUsaOCacheQuandoARedeFalha() throws Exception {
        // The query is part of the file name, so the upstream request must carry exactly
        // uf=GO&dias=2, in that order.
        final Path focos = escrever(CENSIPAM + "/focos?uf=GO&dias=2", "{\"focos\":[{\"id\":1}]}");

        // The _pwa and _native markers must be dropped before the upstream call; if they were kept
        // the file name would not match and the answer would be 404.
        WebResourceResponse resposta = pedir("/native-api/censipam/focos?uf=GO&_pwa=7&dias=2&_native=1");
        assertEquals(200, resposta.getStatusCode());
        assertEquals("application/json", resposta.getMimeType());
        assertEquals("rede", resposta.getResponseHeaders().get("X-PWA-Cache"));
        assertEquals("{\"focos\":[{\"id\":1}]}", AtlasTeste.corpo(resposta));

        // With the file gone upstream answers 404, and the earlier copy must come back marked
        // fallback.
        Files.delete(focos);
        resposta = pedir("/native-api/censipam/focos?uf=GO&dias=2");
        assertEquals(200, resposta.getStatusCode());
        assertEquals("fallback", resposta.getResponseHeaders().get("X-PWA-Cache"));
        assertEquals("{\"focos\":[{\"id\":1}]}", AtlasTeste.corpo(resposta));

        // No copy exists for uf=MT, so the upstream 404 surfaces as a 504 whose JSON detail names
        // the status.
        resposta = pedir("/native-api/censipam/focos?uf=MT");
        assertEquals(504, resposta.getStatusCode());
        assertEquals("{\"erro\":\"CENSIPAM indisponível\",\"detalhe\":\"HTTP 404\"}", AtlasTeste.corpo(resposta));

        // A path climbing with .. is refused with 400.
        assertEquals(400, pedir("/native-api/censipam/../admin").getStatusCode());
    }

    @Test
    public void firmsEntregaOCsvDoSensorERecusaRotasForaDoContrato() throws Exception {
        final String csv = "latitude,longitude,bright_ti4,acq_date,acq_time\n-15.79,-47.88,330.5,2026-12-16,1342\n";
        // The short names noaa20 and 24h are expected to map to this sensor folder and file name
        // upstream.
        escrever(FIRMS + "/noaa-20-viirs-c2/csv/J1_VIIRS_C2_South_America_24h.csv", csv);

        final WebResourceResponse resposta = pedir("/native-api/nasa-firms/noaa20/24h");
        assertEquals(200, resposta.getStatusCode());
        assertEquals("text/csv", resposta.getMimeType());
        assertEquals("rede", resposta.getResponseHeaders().get("X-PWA-Cache"));
        assertEquals(csv, AtlasTeste.corpo(resposta));

        // modis is refused, and so is goes even with 7d, a window accepted for snpp.
        assertEquals(400, pedir("/native-api/nasa-firms/modis/24h").getStatusCode());
        assertEquals(400, pedir("/native-api/nasa-firms/goes/7d").getStatusCode());
    }

    @Test
    public void firmsNaoGuardaCorpoQueNaoEhCsvFirms() throws Exception {
        // An HTML page served with status 200 must be rejected as not FIRMS CSV: a 504, and no
        // snpp_7d.csv written to the cache folder.
        escrever(FIRMS + "/suomi-npp-viirs-c2/csv/SUOMI_VIIRS_C2_South_America_7d.csv", "<html>Manutenção</html>");

        final WebResourceResponse resposta = pedir("/native-api/nasa-firms/snpp/7d");
        assertEquals(504, resposta.getStatusCode());
        assertTrue(AtlasTeste.corpo(resposta).contains("não é um CSV FIRMS válido"));
        assertFalse(new File(activity.getCacheDir(), "nasa-firms-nativo/snpp_7d.csv").exists());
    }

    @Test
    public void terrenoBuscaAltitudeEPontosDeCurvasELimitaAsCoordenadas() throws Exception {
        // Coordinates are expected upstream with six decimals; these already have six.
        escrever(ELEVACAO + "?latitude=-15.793889&longitude=-47.882778", "{\"elevation\":[1172.0]}");
        final String ponto = "/native-api/terrain/elevation?latitude=-15.793889&longitude=-47.882778";

        WebResourceResponse resposta = pedir(ponto);
        assertEquals(200, resposta.getStatusCode());
        assertEquals("rede", resposta.getResponseHeaders().get("X-PWA-Cache"));
        assertEquals("{\"elevation\":[1172.0]}", AtlasTeste.corpo(resposta));
        // The second identical request must be answered from the app's cache.
        resposta = pedir(ponto);
        assertEquals("cache", resposta.getResponseHeaders().get("X-PWA-Cache"));
        assertEquals("{\"elevation\":[1172.0]}", AtlasTeste.corpo(resposta));

        // assertArrayEquals checks these bytes pass through unchanged, with no text decoding.
        final byte[] tile = { 0x1a, 0x05, 0x78, 0x02, 0x0a, 0x01, 0x63 };
        escrever(CURVAS + "/12/2200/1400.pbf", tile);
        resposta = pedir("/native-api/terrain/contours/12/2200/1400.pbf");
        assertEquals(200, resposta.getStatusCode());
        assertEquals("application/x-protobuf", resposta.getMimeType());
        assertArrayEquals(tile, resposta.getData().readAllBytes());

        assertEquals(400, pedir("/native-api/terrain/elevation?latitude=91&longitude=-47.88").getStatusCode());
        // Latitude 91 is outside -90 to 90 and gets 400; the zoom 10 tile is refused too, though
        // the test does not say whether for its zoom or its tile numbers.
        assertEquals(400, pedir("/native-api/terrain/contours/10/500/300.pbf").getStatusCode());
    }

    @Test
    public void terrenoSemInternetUsaOPontoSalvoOuResponde503() throws Exception {
        // -10 and -50 must go upstream as -10.000000 and -50.000000, which is why the file name
        // carries six decimals.
        escrever(ELEVACAO + "?latitude=-10.000000&longitude=-50.000000", "{\"elevation\":[240.0]}");
        assertEquals("rede", pedir("/native-api/terrain/elevation?latitude=-10&longitude=-50")
                .getResponseHeaders().get("X-PWA-Cache"));
        // Um ano e um dia depois o ponto salvo já passou da validade e só serve como reserva.
        final long antigo = System.currentTimeMillis() - 366L * 24L * 60L * 60L * 1000L;
        // listFiles gives null if terreno-nativo is missing, so the loop also fails unless the
        // first request was saved there.
        for (File salvo : new File(activity.getCacheDir(), "terreno-nativo").listFiles()) {
            assertTrue(salvo.setLastModified(antigo));
        }

        // Without the internet capability the old point is served as fallback, while a point never
        // saved gets 503.
        definirOnline(false);
        final WebResourceResponse salvo = pedir("/native-api/terrain/elevation?latitude=-10&longitude=-50");
        assertEquals(200, salvo.getStatusCode());
        assertEquals("fallback", salvo.getResponseHeaders().get("X-PWA-Cache"));
        assertEquals("{\"elevation\":[240.0]}", AtlasTeste.corpo(salvo));
        assertEquals(503, pedir("/native-api/terrain/elevation?latitude=-11&longitude=-50").getStatusCode());
    }

    private WebResourceResponse pedir(String caminho) {
        // mainFrame false, as for requests the page makes rather than navigations.
        return client.shouldInterceptRequest(webView, AtlasTeste.pedido("https://app.local" + caminho, "GET", false));
    }

    private Path escrever(String caminho, String conteudo) throws IOException {
        return escrever(caminho, conteudo.getBytes(StandardCharsets.UTF_8));
    }

    private Path escrever(String caminho, byte[] conteudo) throws IOException {
        // Files land at data folder/host/path[?query], the path RemoteStandIn.serveFile resolves.
        final Path arquivo = dados.getRoot().toPath().resolve(caminho);
        Files.createDirectories(arquivo.getParent());
        return Files.write(arquivo, conteudo);
    }

    /**
     * Replaces the capabilities of the active network; online adds NET_CAPABILITY_INTERNET,
     * offline leaves the set empty.
     */
    private void definirOnline(boolean online) {
        final ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities capacidades = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capacidades);
    }
}
