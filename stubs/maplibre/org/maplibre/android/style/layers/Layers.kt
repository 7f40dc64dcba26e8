// Stand-in for the MapLibre Android SDK (org.maplibre.android), whose native renderer cannot load on a JVM: a plain
// stand-in with only the members this app calls. It draws nothing; it keeps the style (sources, layers and their
// properties), the camera and the listeners, so the app's map code runs and its state stays readable.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    val properties = linkedMapOf<String, Any?>()

    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it.value }
    }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): LineLayer = apply { setProperties(*values) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): CircleLayer = apply { setProperties(*values) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): SymbolLayer = apply { setProperties(*values) }
}

object Property {
    const val LINE_JOIN_ROUND = "round"
    const val LINE_CAP_ROUND = "round"
    const val TEXT_ANCHOR_CENTER = "center"
}

object PropertyFactory {
    /**
     * Unlike the MapLibre SDK, whose colour-int overloads turn the colour into an rgba() string
     * before storing it, this and the stub's other Int colour overloads keep the raw Int. A
     * layer's properties map therefore holds whichever form the caller passed.
     */
    @JvmStatic fun lineColor(value: Int) = PropertyValue("line-color", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleColor(value: Int) = PropertyValue("circle-color", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleOpacity(value: Float) = PropertyValue("circle-opacity", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun circleStrokeColor(value: Int) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun textField(value: String) = PropertyValue("text-field", value)
    @JvmStatic fun textFont(value: Array<String>) = PropertyValue("text-font", value)
    @JvmStatic fun textSize(value: Float) = PropertyValue("text-size", value)
    @JvmStatic fun textColor(value: Int) = PropertyValue("text-color", value)
    @JvmStatic fun textColor(value: String) = PropertyValue("text-color", value)
    @JvmStatic fun textAnchor(value: String) = PropertyValue("text-anchor", value)
    @JvmStatic fun textAllowOverlap(value: Boolean) = PropertyValue("text-allow-overlap", value)
    @JvmStatic fun textIgnorePlacement(value: Boolean) = PropertyValue("text-ignore-placement", value)
}
