/*
 * Splits template text into a flat list of Token objects, line by line. It recognises brace tags
 * for values, functions, if/else, for loops and sub-templates, and passes everything else through
 * as literal text. Each line is scanned left to right: outside blocks, the next brace is tried
 * against each tag pattern in turn, and a brace that fits none is emitted as a one-character
 * literal. The mode field is shared between calls, so a {literal} or {comment} opened on one line
 * keeps absorbing later lines until its closing tag. close() must be called at the end to report a
 * block left open.
 */
package net.h34t.tempolin.compiler

import net.h34t.tempolin.compiler.Tokenizer.Mode.*
import java.io.Closeable
import java.nio.file.Path

class Tokenizer : Closeable {
    /**
     * Normal scans for tags, Literal passes text through verbatim until {/literal}, and Comment
     * discards text until {/comment}.
     */
    enum class Mode {
        Normal,
        Literal,
        Comment
    }

    class MismatchedTokenException(msg: String): Exception(msg)
    /**
     * Only used to locate the next brace at or after pos; the tag patterns are then anchored at
     * that brace's start with matchAt.
     */
    private val opener = Regex("(?!\\\\(\\\\\\\\)*)\\{")

    /**
     * Carried from one line to the next and never reset by the tokenize overloads, so one instance
     * used on two sources carries an open block from the first into the second.
     */
    private var mode = Mode.Normal
    /**
     * Group 1 is an optional one-character prefix, group 2 the name and group 3 the whole run of
     * |modifier suffixes. Names need at least two characters, so {$x} matches nothing here and
     * falls through to the unmatched-brace case.
     */
    private val value = Regex("\\{([*#+~])?\\$([a-z][a-zA-Z\\d]+)((\\|[a-z][a-zA-Z\\d]*)*)}")
    /**
     * Groups are 1 prefix, 2 function name, 3 the argument after the colon, and 4 the |modifier
     * run.
     */
    private val function = Regex("\\{([*#+~])?%([a-z][a-zA-Z\\d]+):([a-z][a-zA-Z\\d-_. ]+)((\\|[a-z][a-zA-Z\\d]*)*)}")
    /**
     * The if, for and template tags each take a single $variable of two or more characters, and at
     * least one whitespace character is required between keyword and $.
     */
    private val conditional = Regex("\\{if\\s+\\$([a-z][a-zA-Z\\d]+)}")
    private val conditionalElse = Regex("\\{else}")
    private val conditionalEnd = Regex("\\{/if}")
    private val forBlock = Regex("\\{for\\s+\\$([a-z][a-zA-Z\\d]+)}")
    private val endFor = Regex("\\{/for}")
    private val subTemplate= Regex("\\{template\\s+\\$([a-z][a-zA-Z\\d]+)}")
    private val literal= Regex("\\{literal}")
    private val literalEnd= Regex("\\{/literal}")
    private val comment = Regex("\\{comment}")
    private val commentEnd = Regex("\\{/comment}")

    /**
     * The line index from flatMapIndexed becomes each token's lineNum, counting from zero.
     */
    fun tokenize(file: Path): List<Token> =
        LineSplitter().split(file).flatMapIndexed{lineNum, line -> tokenize(line, lineNum)}

    fun tokenize(source: String): List<Token> =
        LineSplitter.linesnl(source).flatMapIndexed{lineNum, line -> tokenize(line, lineNum)}

    /**
     * Only a tag's own characters are consumed, so text around a tag becomes separate Literal
     * tokens. An empty line produces no tokens because the loop body never runs.
     */
    fun tokenize(line: String, lineNum: Int = 0): List<Token> {
        val tokens = ArrayList<Token>()
        var pos = 0
        while (pos < line.length) {
            when (mode) {
                Normal -> {
                    val nextOpenBrace = opener.find(line, pos )
                    when (nextOpenBrace) {
                        null -> {
                            tokens.add(Token.Literal(line.substring(pos), lineNum, pos until line.length))
                            pos = line.length
                        }
                        else -> {
                            // Text between pos and the brace is flushed as a literal first, so pos
                            // equals start for every check below.
                            val start = nextOpenBrace.range.first
                            if (pos < start) {
                                tokens.add(Token.Literal(line.substring(pos, start), lineNum, pos until start))
                                pos = start
                            }
                            var found = false
                            value.matchAt(line, start)?.let { match ->
                                val prefix = match.groupValues[1]
                                // For {*$name|upper|trim}, group 3 is "|upper|trim", whose split
                                // yields a leading empty string. That and an empty prefix are
                                // filtered out, leaving modifiers [upper, trim, *] with the prefix
                                // placed last.
                                val modifiers = (match.groupValues[3].split("|") + prefix).filter { it.isNotBlank() }
                                tokens.add(
                                    Token.Value(
                                        match.groupValues[2],
                                        modifiers,
                                        match.groupValues[0],
                                        lineNum,
                                        match.range,
                                    )
                                )
                                // match.range is inclusive, so last + 1 is the first character
                                // after the closing brace.
                                pos = match.range.last + 1
                                found = true
                            }
                            // Runs without the found guard: a value tag has $ after the brace and
                            // a function tag has %, so at most one of the two can match at start.
                            function.matchAt(line, start)?.let { match ->
                                val prefix = match.groupValues[1]
                                val modifiers = (match.groupValues[4].split("|") + prefix).filter { it.isNotBlank() }
                                tokens.add(
                                    Token.Function(
                                        match.groupValues[2],
                                        match.groupValues[3],
                                        modifiers,
                                        match.groupValues[0],
                                        lineNum,
                                        match.range,
                                    )
                                )
                                pos = match.range.last + 1
                                found = true
                            }
                            // The remaining patterns are tried in order only until one fits; each
                            // records the matched text and its range and moves pos past the tag.
                            if (!found) {
                                conditional.matchAt(line, start)?.let { match ->
                                    tokens.add(
                                        Token.Conditional(
                                            match.groupValues[1],
                                            match.groupValues[0],
                                            lineNum,
                                            match.range
                                        )
                                    )
                                    pos = match.range.last + 1
                                    found = true
                                }
                            }
                            if (!found) {
                                conditionalElse.matchAt(line, start)?.let { match ->
                                    tokens.add(
                                        Token.Else(
                                            match.groupValues[0],
                                            lineNum,
                                            match.range
                                        )
                                    )
                                    pos = match.range.last + 1
                                    found = true
                                }
                            }
                            if (!found) {
                                conditionalEnd.matchAt(line, start)?.let { match ->
                                    tokens.add(
                                        Token.EndIf(
                                            match.groupValues[0],
                                            lineNum,
                                            match.range
                                        )
                                    )
                                    pos = match.range.last + 1
                                    found = true
                                }
                            }
                            if (!found) {
                                forBlock.matchAt(line, start)?.let { match ->
                                    tokens.add(
                                        Token.For(
                                            match.groupValues[1],
                                            match.groupValues[0],
                                            lineNum,
                                            match.range
                                        )
                                    )
                                    pos = match.range.last + 1
                                    found = true
                                }
                            }
                            if (!found) {
                                endFor.matchAt(line, start)?.let { match ->
                                    tokens.add(
                                        Token.EndFor(
                                            match.groupValues[0],
                                            lineNum,
                                            match.range
                                        )
                                    )
                                    pos = match.range.last + 1
                                    found = true
                                }
                            }
                            if (!found) {
                                subTemplate.matchAt(line, start)?.let { match ->
                                    tokens.add(
                                        Token.SubTemplate(
                                            match.groupValues[1],
                                            match.groupValues[0],
                                            lineNum,
                                            match.range
                                        )
                                    )
                                    pos = match.range.last + 1
                                    found = true
                                }
                            }
                            if (!found) {
                                // The literal and comment openers emit no token; they only switch
                                // mode, and the rest of the line is handled by the matching branch
                                // on the next loop pass.
                                literal.matchAt(line, start)?.let { match ->
                                    mode = Literal
                                    pos = match.range.last + 1
                                    found = true
                                }
                            }
                            if (!found) {
                                comment.matchAt(line, start)?.let { match ->
                                    mode = Comment
                                    pos = match.range.last + 1
                                    found = true
                                }
                            }

                            if (!found) {
                                // No pattern fitted, so the brace alone becomes a one-character
                                // literal and scanning resumes after it. For "{$x}" this gives
                                // Literal "{" and, on the next pass, Literal "$x}".
                                tokens.add(Token.Literal(line.substring(pos, start + 1), lineNum, pos until start + 1))
                                pos = nextOpenBrace.range.last + 1
                            }
                        }
                    }
                }
                Literal -> {
                    // Text before the closing tag is emitted unparsed, as an empty literal when
                    // the tag sits right at pos. Without a closing tag the rest of the line is
                    // kept and mode stays Literal for the next line.
                    val mr = literalEnd.find(line, pos)
                    if (mr != null) {
                        mode = Normal
                        tokens.add(Token.Literal(line.substring(pos, mr.range.first),lineNum,pos until mr.range.first))
                        pos = mr.range.last + 1
                    } else {
                        tokens.add(Token.Literal(line.substring(pos),lineNum,pos until line.length))
                        pos = line.length
                    }
                }
                Comment -> {
                    // Comment text yields no tokens; pos jumps past the closing tag or to the end
                    // of the line.
                    val result = commentEnd.find(line, pos)
                    if (result != null) {
                        pos = result.range.last + 1
                        mode = Normal
                    } else {
                        pos = line.length
                    }
                }
            }
        }
        // a line holding only block tags and whitespace drops its whitespace
        if (tokens.size > 1 && tokens.all { it is Token.Literal && it.value.isBlank() || it is Token.For || it is Token.EndFor || it is Token.Conditional || it is Token.Else || it is Token.EndIf })
            // A token passes the test above if it is a blank literal or one of the five block
            // tags, since && binds tighter than ||. Value, Function and SubTemplate tokens keep
            // their whitespace. For example, "  {if $x}  " yields [Literal, Conditional, Literal]
            // and is returned as [Conditional]. A one-token line is never filtered.
            return tokens.filterNot { it is Token.Literal && it.value.isBlank() }
        return tokens
    }

    override fun close() {
        // This is the only place an unterminated {literal} or {comment} is reported, so callers
        // must close after the last line. Unbalanced if or for tags are not checked here.
        if ( mode != Normal ) throw MismatchedTokenException("Unclosed comment or literal")
    }
}
