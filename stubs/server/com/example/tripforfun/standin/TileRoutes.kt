// Stand-in for a raster map tile server (the Android Auto map's tile template points here in runs on this
// machine): GET /tiles/{z}/{x}/{y}.png draws a plain 256x256 PNG per tile, a land colour computed from z/x/y with
// a grid line along its top and left edges. Nothing is fetched.
package com.example.tripforfun.standin

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The tiles clients asked for ("z/x/y"), in order. */
class StandInTiles {
    private val requested = mutableListOf<String>()

    fun record(tile: String) = synchronized(requested) { requested += tile }

    fun requested(): List<String> = synchronized(requested) { requested.toList() }
}

private const val TILE_SIZE = 256

/** The tile's land colour (RGB): a light green whose shade follows z, x and y, so neighbouring tiles differ. */
fun standInTileColor(z: Int, x: Int, y: Int): Int {
    val red = 200 + (x * 7 + z) % 32
    val green = 224 + (y * 5 + z) % 24
    val blue = 176 + (x + y) % 32
    return (red shl 16) or (green shl 8) or blue
}

internal fun StandInRoutes.tileRoutes() {
    route("GET", "/tiles/{z}/{x}/{y}") { call ->
        val z = call.pathParams["z"]?.toIntOrNull()
        val x = call.pathParams["x"]?.toIntOrNull()
        val y = call.pathParams["y"]?.removeSuffix(".png")?.toIntOrNull()
        if (z == null || x == null || y == null || z !in 0..22) {
            throw StandInFailure(400, "VALIDATION_ERROR", "A tile is /tiles/{z}/{x}/{y}.png with zoom 0..22.")
        }
        if (x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) {
            throw StandInFailure(404, "TILE_NOT_FOUND", "No tile $z/$x/$y.")
        }
        call.state.tiles.record("$z/$x/$y")
        val image = BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB)
        val land = standInTileColor(z, x, y)
        val grid = 0x9EAF9E
        for (py in 0 until TILE_SIZE) {
            for (px in 0 until TILE_SIZE) {
                image.setRGB(px, py, if (px == 0 || py == 0) grid else land)
            }
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        call.respond(200, "image/png", png)
    }
}
