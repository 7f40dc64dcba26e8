package com.example.tripforfun

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Raster tiles for the car map from [AndroidAutoRasterTileSource]. getTile answers from memory at once and
 * otherwise loads the tile in the background (disk cache under the source's namespace, then the network) and
 * calls onTileLoaded, so the renderer draws again.
 */
internal class AndroidAutoRasterTileProvider(
    context: Context,
    private val onTileLoaded: () -> Unit,
    private val onFailure: (Throwable) -> Unit,
) {
    private val source = AndroidAutoRasterTileSource.fromBuildConfig()
    private val diskCacheDir = File(context.cacheDir, "android_auto_tiles/${source.cacheNamespace}")
    private val memoryCache = LruCache<String, Bitmap>(MEMORY_CACHE_TILES)
    private val pendingKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val executor: ExecutorService = Executors.newFixedThreadPool(LOADER_THREADS) { task ->
        Thread(task, "android-auto-tiles").apply { isDaemon = true }
    }

    fun attribution(): String = source.attribution

    /**
     * The tile if it is in memory, else null while it loads. Tiles outside the world at this zoom have none.
     */
    fun getTile(zoom: Int, x: Int, y: Int): Bitmap? {
        val tilesPerSide = 1 shl zoom
        if (x !in 0 until tilesPerSide || y !in 0 until tilesPerSide) return null
        val key = "$zoom/$x/$y"
        memoryCache.get(key)?.let { return it }
        // One load per tile at a time; a failed load may be tried again on a later frame.
        if (pendingKeys.add(key) && !executor.isShutdown) {
            executor.execute { load(key, zoom, x, y) }
        }
        return null
    }

    fun shutdown() {
        executor.shutdownNow()
    }

    private fun load(key: String, zoom: Int, x: Int, y: Int) {
        try {
            val cached = File(diskCacheDir, "$key.png")
            val fromDisk = cached.takeIf { it.isFile }?.readBytes()
            val bytes = fromDisk ?: download(source.tileUrl(zoom, x, y))
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: run {
                    if (fromDisk != null) cached.delete()
                    throw IOException("Tile $key is not an image.")
                }
            if (fromDisk == null) {
                cached.parentFile?.mkdirs()
                val partial = File(cached.parentFile, "${cached.name}.part")
                partial.writeBytes(bytes)
                if (!partial.renameTo(cached)) partial.delete()
            }
            memoryCache.put(key, bitmap)
            onTileLoaded()
        } catch (throwable: Exception) {
            onFailure(throwable)
        } finally {
            pendingKeys.remove(key)
        }
    }

    private fun download(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("User-Agent", source.userAgent)
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) throw IOException("Tile request $url answered HTTP $status.")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val MEMORY_CACHE_TILES = 96
        const val LOADER_THREADS = 2
        const val TIMEOUT_MS = 10_000
    }
}
