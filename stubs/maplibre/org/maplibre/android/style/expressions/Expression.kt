// Stand-in for MapLibre's native renderer (which cannot load on the JVM): data-driven style expressions.
package org.maplibre.android.style.expressions

import org.maplibre.geojson.Feature

/**
 * Only literal, get and concat evaluate; get yields primitives as strings, not the typed values
 * MapLibre gives.
 */
class Expression private constructor(private val operator: String, private vararg val arguments: Any) {
    /** The value for one feature, as the renderer would compute it. */
    internal fun evaluate(feature: Feature): Any? = when (operator) {
        "literal" -> arguments[0]
        "get" -> feature.getProperty(arguments[0] as String)?.takeIf { it.isJsonPrimitive }?.asString
        "concat" -> arguments.joinToString("") { (it as Expression).evaluate(feature)?.toString().orEmpty() }
        else -> null
    }

    override fun toString() = arguments.joinToString(", ", "[\"$operator\", ", "]") { if (it is String) "\"$it\"" else it.toString() }

    companion object {
        @JvmStatic fun literal(value: String) = Expression("literal", value)
        @JvmStatic fun get(key: String) = Expression("get", key)
        @JvmStatic fun concat(vararg input: Expression) = Expression("concat", *input)
    }
}
