package com.elromex.machtlove.call

/**
 * Paleta de estilos de imagem: saturação, contraste, exposição, temperatura
 * e, opcionalmente, o nome de um filtro de efeito.
 */
enum class LiveStyle(
    val label: String,
    val saturation: Float,
    val contrast: Float,
    val exposure: Float,
    val temperature: Float,
    val effect: String? = null,
) {
    NATURAL("Natural", 1.0f, 1.0f, 0.0f, 5000f),
    VIVO("Vivo", 1.35f, 1.12f, 0.0f, 5000f),
    QUENTE("Quente", 1.10f, 1.02f, 0.05f, 6300f),
    FRIO("Frio", 1.00f, 1.02f, 0.0f, 4100f),
    SUAVE("Suave", 0.90f, 0.88f, 0.16f, 5200f),
    /**
     * Saturation 0.0 removes all colour, giving black and white. Only the last two entries set an
     * effect name; the others leave it null.
     */
    PB("P&B", 0.0f, 1.12f, 0.0f, 5000f),
    DESENHO("Desenho", 1.10f, 1.0f, 0.0f, 5000f, "SmoothToonFilter"),
    ESBOCO("Esboço", 1.0f, 1.0f, 0.0f, 5000f, "SketchFilter"),
}
