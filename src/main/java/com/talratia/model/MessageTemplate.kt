/*
 * Parses a template string once into an ordered list of parts, then renders those parts against an
 * optional Store into an HTML string that toSpanned turns into a Spanned. The parser scans for
 * '<'. Text between tags becomes a text part with newlines turned into breaks. A "<!" opener goes
 * to the link parser when links are allowed. Any other tag becomes a field part that either passes
 * a known HTML tag through or looks up a store value. Link parts hold two nested templates parsed
 * with links disabled, so link tags cannot nest.
 */
package com.talratia.model

import android.text.Html
import android.text.Spanned

class MessageTemplate private constructor(text: String, allowLinks: Boolean) {
  /**
   * Built once in init and never changed; its order is the source order, and rendering
   * concatenates the parts in that order.
   */
  private val parts: List<Part>

  init {
    parts = Parser.parse(text, allowLinks)
  }

  private interface Part {
    fun render(store: Store?): String?
  }

  private class TextPart(text: String) : Part {
    private val html: String

    init {
      html = text.replace("\n", "<br>")
    }

    override fun render(store: Store?): String {
      return html
    }
  }

  private class FieldPart(private val key: String, private val format: String?) : Part {
    private fun closingTag(tag: String): String {
      return "/$tag"
    }

    override fun render(store: Store?): String {
      val htmlTags = ArrayList(listOf("b", "i", "u", "p", "a", "br", "ul", "ol", "li", "span"))
      val closingTags = htmlTags.map { this.closingTag(it) }
      // Only the first space-separated word is checked, so "<a href=\"x\">" has tag "a" and is
      // emitted unchanged as "<a href=\"x\">".
      val tag = key.split(" ").toTypedArray()[0]
      // Known HTML tags are passed through; anything else is a store field
      if (!(htmlTags.contains(tag) || closingTags.contains(tag))) {
        // Without a store, every field renders as an empty string.
        if (store == null) return ""
        // The address key skips the field lookup and ignores any format.
        if (key == "address")
          return store.getAddress(false).replace("\n", "<br>")
        val fieldValue = store.getFieldByKey(key) ?: return ""
        var basicValue = fieldValue.toString()
        // An empty value is left empty, so formats such as labels never appear around missing
        // data. For example, format "%s%% off" with value "20" splits into ["%s", " off"] and
        // gives "20% off".
        if (format != null && basicValue.isNotEmpty()) {
          // "%s" is replaced by the value, "%%" stands for a literal '%'
          val formatTokens = format.split("%%".toRegex()).toTypedArray()
          val sb = StringBuilder(formatTokens[0].replace("%s", basicValue))
          for (i in 1 until formatTokens.size) {
            sb.append('%').append(formatTokens[i].replace("%s", basicValue))
          }
          basicValue = sb.toString()
        }
        return basicValue.replace("\n", "<br>")
      } else {
        return "<$key>"
      }
    }
  }

  private class LinkPart(private val hrefTemplate: MessageTemplate, private val textTemplate: MessageTemplate) : Part {
    override fun render(store: Store?): String {
      // The href goes through Html.fromHtml and back to a string, so markup is stripped and
      // entities are decoded. The link text keeps its raw HTML.
      val href = hrefTemplate.toSpanned(store).toString()
      val text = textTemplate.formatRaw(store)
      // The prefix check is case-sensitive, and any other scheme drops the anchor and shows only
      // the text.
      return if (!(href.startsWith("http:") || href.startsWith("https:") || href.startsWith("mailto:")))
        text
      else
        "<a href=\"" + href + "\" >" + text + "</a>"
    }
  }

  private object Parser {
    fun parse(text: String, allowLinks: Boolean): List<Part> {
      return splitParts(text, allowLinks)
    }

    // Parses a link tag of the form <!a!href!text!>
    private fun parseLinkTag(text: String, index: Int, parts: MutableList<Part>): Int {
      // Skips the "<!" that splitParts matched.
      val fieldStart = index + 2
      val fieldEnd = text.indexOf("!>", fieldStart)
      if (fieldEnd == -1) {
        // An unterminated link tag swallows the rest of the template and adds no part.
        return text.length
      }
      val tag = text.substring(fieldStart, fieldEnd)
      val fields = tag.split("!").toTypedArray()
      if (fields.size == 0) {
        return fieldEnd + 2
      }
      // Any tag name other than "a", or an "a" without an href, is dropped silently.
      if (fields[0] == "a" && fields.size > 1) {
        val hrefTemplate = MessageTemplate(fields[1], false)
        // A missing or empty text field reuses the href template, so the link shows its URL.
        val textTemplate = if (fields.size > 2 && !fields[2].isEmpty()) MessageTemplate(fields[2], false) else hrefTemplate
        parts.add(LinkPart(hrefTemplate, textTemplate))
      }
      return fieldEnd + 2
    }

    // Parses a field tag of the form <key> or <key,format>
    private fun parseTag(text: String, index: Int, parts: MutableList<Part>): Int {
      val fieldStart = index + 1
      val fieldEnd = text.indexOf('>', fieldStart)
      if (fieldEnd == -1) {
        // An unclosed '<' consumes the remaining text without producing a part.
        return text.length
      }
      val tag = text.substring(fieldStart, fieldEnd)
      // "<>" produces nothing.
      if (!tag.isEmpty()) {
        parts.add(createFieldPart(tag))
      }
      return fieldEnd + 1
    }

    private fun splitParts(text: String, allowLinks: Boolean): List<Part> {
      val parts = ArrayList<Part>()
      var index = 0
      val length = text.length
      while (index < length) {
  
        val matchIndex = text.indexOf('<', index)
  
        if (matchIndex == -1) {
          parts.add(TextPart(text.substring(index)))
          index = length
          continue
        }
  
        if (matchIndex - index > 0) {
          parts.add(TextPart(text.substring(index, matchIndex)))
        }
        // The bounds check keeps a trailing '<' from indexing past the end.
        if (allowLinks && matchIndex + 1 < length && text[matchIndex + 1] == '!') {
          index = parseLinkTag(text, matchIndex, parts)
        } else {
          index = parseTag(text, matchIndex, parts)
        }
      }
      return parts
    }
  
    private fun createFieldPart(tag: String): Part {
      // Only the first comma separates the key from the format, so the format itself may contain
      // commas.
      val formatOffset = tag.indexOf(',', 0)
      val hasFormat = formatOffset != -1
      val key: String
      val format: String?
      if (hasFormat) {
        format = tag.substring(formatOffset + 1)
        key = tag.substring(0, formatOffset)
      } else {
        format = null
        key = tag
      }
      return FieldPart(key, format)
    }
  }

  private fun formatRaw(store: Store?): String {
    val raw = StringBuilder()
    for (part in parts) {
      raw.append(part.render(store))
    }
    return raw.toString()
  }

  fun toSpanned(store: Store?): Spanned {
    return Html.fromHtml(formatRaw(store))
  }

  companion object {

    /**
     * A null source yields a null template rather than an empty one, and top-level templates
     * always allow link tags.
     */
    fun parse(text: String?): MessageTemplate? {
      return text?.let { MessageTemplate(it, true) }
    }
  }
}
