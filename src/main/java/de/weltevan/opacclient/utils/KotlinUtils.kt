/*
 * Kotlin shortcuts over org.json and jsoup: typed iteration and mapping over a JSONArray by index,
 * text properties for jsoup nodes, attribute reads by indexing, and parsing a String as HTML or
 * JSON.
 */
package de.weltevan.opacclient.utils

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.jsoup.select.Elements

inline fun <reified T> JSONArray.forEach(function: (T) -> Unit) {
    (0 until length()).forEach {
        // T is reified, so this cast is checked and an element of another type throws
        // ClassCastException.
        function(get(it) as T)
    }
}

inline fun <reified T, R> JSONArray.map(transform: (T) -> R): List<R> {
    return (0 until length()).map {
        transform(get(it) as T)
    }
}

val Element.text: String
    get() = text()

val TextNode.text: String
    get() = text()

val Elements.text: String
    get() = text()

operator fun Element.get(name: String): String {
    return attr(name)
}

val String.html: Document
    get() = Jsoup.parse(this)

val String.jsonObject: JSONObject
    get() = JSONObject(this)
