package com.elnevan.fernandesmaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Não é teste: abre o app no seu host, o Robolectric, como o Android abre a atividade de entrada,
 * e mostra a tela que resulta da verificação de versão. Roda com o comando de início do README.
 */
@RunWith(RobolectricTestRunner.class)
public class AbrirAplicativo {

    @Test
    public void abrir() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtlasTeste.aguardarVerificacao(activity);
        System.out.println("Atlas Maps na tela: " + AtlasTeste.textos(AtlasTeste.tela(activity)));
    }
}
