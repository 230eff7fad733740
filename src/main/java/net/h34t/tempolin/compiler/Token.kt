/*
 * Defines the token kinds a template is split into, each holding its source text, the line it was
 * found on and its character range. Equality and hashing look only at raw text, line and range, so
 * tokens of different subclasses with the same raw text and position compare equal. Each subclass
 * overrides toString to print the location and its kind-specific fields for debug output.
 */
package net.h34t.tempolin.compiler

import kotlin.ranges.IntRange

sealed class Token(val raw: String, val line: Int, val pos: IntRange) {
    val location: String
        get() = "(#$line, $pos)"

    /**
     * Prints the range bounds with a dash, so pos 5..9 becomes "pos 5-9"; the raw text is quoted.
     */
    fun errorDescription(): String = "\"$raw\" (line $line, pos ${pos.first}-${pos.last})"

    /**
     * Subclass fields such as name, condition or modifiers are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Token) return false
        if (raw != other.raw) return false
        if (line != other.line) return false
        if (pos != other.pos) return false
        return true
    }

    /**
     * Mixes the same three fields that equals compares, so tokens that are equal get equal hashes.
     */
    override fun hashCode(): Int {
        var result = raw.hashCode()
        result = 31 * result + line.hashCode()
        result = 31 * result + pos.hashCode()
        return result
    }

    /**
     * The value is passed as raw as well, so both always hold the same text.
     */
    class Literal(val value: String, line: Int, pos: IntRange): Token(value, line, pos) {
        override fun toString(): String {
            return "$location LITERAL \"$value\""
        }
    }

    class Value(val name: String, val modifiers: List<String>, raw: String, line: Int, pos: IntRange): Token(raw, line, pos) {
        override fun toString(): String {
            return "$location VALUE ($name) ${modifiers.joinToString(", ") { "\"$it\"" }}"
        }
    }

    class Conditional(val condition: String, raw: String, line: Int, pos: IntRange): Token(raw, line, pos) {
        override fun toString(): String {
            return "$location IF ($condition) "
        }
    }

    class For(val name: String, raw: String, line: Int, pos: IntRange): Token(raw, line, pos) {
        override fun toString(): String {
            return "$location FOR ($name)"
        }
    }

    class Else(raw: String, line: Int, pos: IntRange): Token(raw, line, pos) {
        override fun toString(): String {
            return "$location ELSE"
        }
    }

    class SubTemplate(val name: String, raw: String, line: Int, pos: IntRange): Token(raw, line, pos) {
        override fun toString(): String {
            return "$location TEMPLATE ($name)"
        }
    }

    class EndIf(raw: String, line: Int, pos: IntRange): Token(raw, line, pos) {
        override fun toString(): String {
            return "$location ENDIF"
        }
    }

    class EndFor(raw: String, line: Int, pos: IntRange): Token(raw, line, pos) {
        override fun toString(): String {
            return "$location ENDFOR"
        }
    }

    class Function(val name: String, val argument: String, val modifiers: List<String>, raw: String, line: Int, pos: IntRange): Token(raw, line, pos) {
        override fun toString(): String {
            return "$location FUNCTION ($name(\"$argument\")) " + modifiers.joinToString(", ") { "\"$it\"" }
        }
    }


}
