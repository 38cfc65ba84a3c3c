package de.weltevan.opacclient.utils

import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

// Plain-function forms of the extensions in KotlinUtils.kt. They live in their own file because
// on the JVM they would clash with those extensions' accessors.

fun getHtml(html: String): Document = html.html

fun getText(e: Element): String = e.text

fun getText(e: Elements): String = e.text

/**
 * A plain function taking the element as its first argument, callable where the extension syntax
 * is not available.
 */
fun get(element: Element, name: String): String = element[name]
