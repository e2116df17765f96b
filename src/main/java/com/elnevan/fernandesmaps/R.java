package com.elnevan.fernandesmaps;

public final class R {
    private R() {
        // Classe apenas para referência aos ids gerados automaticamente.
    }

    public static final class drawable {
        public static int ic_launcher = 2130771968;

        private drawable() {
            // Ids de drawable.
        }
    }

    public static final class style {
        public static int AppTheme = 2130837504;

        private style() {
            // Ids de estilo.
        }
    }
}
