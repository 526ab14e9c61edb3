// Stand-in for MapLibre's native renderer (which cannot load on the JVM): style layers and their properties.
package org.maplibre.android.style.layers

import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.geojson.Feature

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T) {
    override fun toString() = "$name: $value"
}

/** Keeps the properties set on it, by style-spec name. */
abstract class Layer internal constructor(val id: String, val sourceId: String) {
    private val values = LinkedHashMap<String, PropertyValue<*>>()
    val properties: Map<String, PropertyValue<*>> get() = values
    internal val isVisible get() = values["visibility"]?.value != "none"

    fun setProperties(vararg properties: PropertyValue<*>) { properties.forEach { values[it.name] = it } }

    /**
     * Every layer type counts a point as drawn; MapLibre's line and fill layers draw no points, so
     * a query never returns them.
     */
    internal open fun draws(feature: Feature, style: Style) = true
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }

    /** A feature whose icon names an image the style lacks draws nothing. */
    override fun draws(feature: Feature, style: Style): Boolean {
        // With no icon-image the feature counts as drawn, though MapLibre draws nothing for a
        // symbol with neither icon nor text.
        val image = properties["icon-image"]?.value ?: return true
        return style.getImage((if (image is Expression) image.evaluate(feature) else image).toString()) != null
    }
}

object PropertyFactory {
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleOpacity(value: Float) = PropertyValue("circle-opacity", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOutlineColor(value: String) = PropertyValue("fill-outline-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun iconImage(value: Expression) = PropertyValue("icon-image", value)
    @JvmStatic fun iconSize(value: Float) = PropertyValue("icon-size", value)
    @JvmStatic fun iconRotate(value: Float) = PropertyValue("icon-rotate", value)
    @JvmStatic fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)
    @JvmStatic fun iconKeepUpright(value: Boolean) = PropertyValue("icon-keep-upright", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    @JvmStatic fun iconRotationAlignment(value: String) = PropertyValue("icon-rotation-alignment", value)
    @JvmStatic fun iconPitchAlignment(value: String) = PropertyValue("icon-pitch-alignment", value)
}
