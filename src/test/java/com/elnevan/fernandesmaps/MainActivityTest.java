/*
 * Checks the version screen MainActivity shows while no version server answers: the checking text
 * first, then a failure text with the retry button last, and a retry that shows the checking text
 * again and fails the same way.
 */
package com.elnevan.fernandesmaps;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A abertura do app: a verificação de versão, com o servidor de versões fora de alcance. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void semServidorDeVersaoMostraFalhaETentarNovamenteRefazAVerificacao() {
        // create() alone already shows the checking text; start, resume and visible come after
        // that first check.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        final MainActivity activity = controller.get();
        final View tela = AtlasTeste.tela(activity);
        assertEquals("Verificando versão...", AtlasTeste.textos(tela).get(0));
        controller.start().resume().visible();

        AtlasTeste.aguardarVerificacao(activity);
        final List<String> falha = AtlasTeste.textos(tela);
        assertEquals("Não foi possível verificar a versão", falha.get(0));
        assertEquals("Tentar novamente", falha.get(falha.size() - 1));

        // The button is picked by index, since views and textos list the same TextViews in the
        // same order.
        final Button tentarNovamente = (Button) AtlasTeste.views(tela).get(falha.size() - 1);
        tentarNovamente.performClick();
        assertEquals("Verificando versão...", AtlasTeste.textos(tela).get(0));
        AtlasTeste.aguardarVerificacao(activity);
        assertEquals("Não foi possível verificar a versão", AtlasTeste.textos(tela).get(0));
    }
}
