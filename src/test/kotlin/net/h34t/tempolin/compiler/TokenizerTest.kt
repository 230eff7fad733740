/*
 * Checks the Tokenizer and TokenOptimizer against expected tokens, mostly by comparing their raw
 * text, line and position. Tokens come from a string or from a file, and the two inputs must give
 * equal lists. Tests that reach close through use expect a block still open at the end to throw.
 */
package net.h34t.tempolin.compiler

import kotlin.io.path.createTempFile
import kotlin.io.path.deleteExisting
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TokenizerTest {

    @Test
    fun tokenizesTemplateText() {
        val tokens = Tokenizer().tokenize("Hi {+\$userName|upper|trim}\n{%format:d.m.Y|escape}{if \$shown}{else}{/if}\n{for \$items}{template \$row}{/for}")
        assertEquals(listOf("Hi ", "\n", "\n"), tokens.filterIsInstance<Token.Literal>().map { it.value })
        assertEquals(
            listOf(
                "(#0, 3..25) VALUE (userName) \"upper\", \"trim\", \"+\"",
                "(#1, 0..21) FUNCTION (format(\"d.m.Y\")) \"escape\"",
                "(#1, 22..32) IF (shown) ",
                "(#1, 33..38) ELSE",
                "(#1, 39..43) ENDIF",
                "(#2, 0..11) FOR (items)",
                "(#2, 12..26) TEMPLATE (row)",
                "(#2, 27..32) ENDFOR",
            ),
            tokens.filterNot { it is Token.Literal }.map { it.toString() },
        )
        assertEquals("\"{else}\" (line 1, pos 33-38)", tokens.first { it is Token.Else }.errorDescription())
    }

    @Test
    fun tokenizesTemplateFile() {
        val content = "Hi {\$userName}\r\n  {if \$shown}\n"
        val file = createTempFile(suffix = ".tpl")
        try {
            file.writeText(content)
            val tokens = Tokenizer().tokenize(file)
            // The "\r\n" stays a separate literal, while the indentation and line end around "{if
            // $shown}", which is alone on its line, give no token.
            assertEquals(listOf("Hi ", "{\$userName}", "\r\n", "{if \$shown}"), tokens.map { it.raw })
            assertEquals(Tokenizer().tokenize(content), tokens)
        } finally {
            file.deleteExisting()
        }
    }

    @Test
    fun blocksSpanLines() {
        val tokens = Tokenizer().tokenize("{literal}{\$ab}\n  {if}{/literal}x\n{comment}{\$bc}\n gone{/comment}{ y\n  {if \$ab}  \n")
        assertEquals(listOf("{\$ab}\n", "  {if}", "x\n", "{", " y\n", "{if \$ab}"), tokens.map { it.raw })
        assertEquals(listOf(0, 1, 1, 3, 3, 4), tokens.map { it.line })
    }

    @Test
    fun literalRangesBesideABrace() {
        // Next to a brace each character becomes its own one-position literal until the optimizer
        // joins them, as "ab{" becomes 0..2.
        assertEquals(listOf(0..0, 1..1, 2..2), Tokenizer().tokenize("a{b", 0).map { it.pos })
        assertEquals(listOf(0..2), TokenOptimizer().optimize(Tokenizer().tokenize("ab{", 0)).map { it.pos })
    }

    @Test
    fun closeReportsUnclosedBlock() {
        assertFailsWith<Tokenizer.MismatchedTokenException> { Tokenizer().use { it.tokenize("{comment} open\n") } }
        assertFailsWith<Tokenizer.MismatchedTokenException> { Tokenizer().use { it.tokenize("{literal} open") } }
        Tokenizer().use { it.tokenize("{literal}a{/literal}\n{comment}\nb{/comment}") }
    }

    @Test
    fun optimizerMergesAdjacentLiterals() {
        val tokens = TokenOptimizer().optimize(Tokenizer().tokenize("a{b{\$xy}c\nd"))
        assertEquals(listOf("a{b", "{\$xy}", "c\nd"), tokens.map { it.raw })
        assertEquals(listOf(true, false, true), tokens.map { it is Token.Literal })
    }
}
