/*
 * Sorts public places into categories by keyword search over free text, and gives each category a
 * display label and a hex color. A constant matches when the lowercased text contains any of its
 * keyword fragments anywhere. Because of this, the fragments work as word stems, and one text can
 * match several constants. OTHER has no keywords and never matches.
 */
package com.example.tripforfun

import java.util.Locale

enum class PublicPlaceCategory(
    val label: String,
    val colorHex: String,
    private val keywords: List<String>,
) {
    VIEWPOINT(
        label = "Apzvalgos",
        colorHex = "#2F80ED",
        keywords = listOf("apzvalg", "vaizd", "panoram", "bokst", "viewpoint", "vista"),
    ),
    CASTLE(
        label = "Pilys",
        colorHex = "#8E44AD",
        keywords = listOf("pil", "dvar", "castle", "fort", "tvirtov"),
    ),
    BEACH(
        label = "Papludimiai",
        colorHex = "#F2994A",
        keywords = listOf("paplud", "beach", "smel", "kopa", "pajur"),
    ),
    FOREST(
        label = "Miskai",
        colorHex = "#219653",
        keywords = listOf("misk", "forest", "giria", "pazintinis takas"),
    ),
    WATER(
        label = "Vandens telkiniai",
        colorHex = "#00A6A6",
        keywords = listOf("ezer", "upe", "upel", "tvenkin", "vand", "lake", "river"),
    ),
    FAMILY(
        label = "Su vaikais",
        colorHex = "#EB5757",
        keywords = listOf("vaik", "seim", "family", "zaid", "stroller"),
    ),
    OFF_ROAD(
        label = "Off-road",
        colorHex = "#A15C2F",
        keywords = listOf("off-road", "offroad", "bekel", "misko kel", "zvyr"),
    ),
    COFFEE(
        label = "Kavos vietos",
        colorHex = "#6F4E37",
        keywords = listOf("kav", "coffee", "cafe", "kavin"),
    ),
    HISTORY(
        label = "Istorines vietos",
        colorHex = "#596275",
        keywords = listOf("istor", "muziej", "memorial", "piliakal", "heritage"),
    ),
    OTHER(
        label = "Kitos",
        colorHex = "#607D8B",
        keywords = emptyList(),
    ),
    ;

    /**
     * Example: "Senoji PILIS" lowercases to "senoji pilis", which contains "pil", so CASTLE
     * matches. Text holding both "ezer" and "kav" matches WATER and COFFEE.
     */
    fun matches(text: String): Boolean {
        // This explicit early exit gives the same result the empty keyword list would already give
        // through any().
        if (this == OTHER) {
            return false
        }
        // Lowercasing uses the device locale, so locales with special case rules, such as Turkish
        // dotted I, can change which stems match.
        val normalized = text.lowercase(Locale.getDefault())
        return keywords.any { normalized.contains(it) }
    }
}
