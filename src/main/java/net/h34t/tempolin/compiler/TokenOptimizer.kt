/*
 * Merges each run of adjacent literal tokens into one literal, in a single pass over the list.
 */
package net.h34t.tempolin.compiler

class TokenOptimizer {

    // merges consecutive literal tokens into a single literal
    fun optimize(tokens: List<Token>): List<Token> {
        val ot = mutableListOf<Token>()

        tokens.forEach {token ->
            when {
                // Checks the last output token, not the last input token, so a run of three or
                // more literals keeps merging into one.
                token is Token.Literal && ot.lastOrNull() is Token.Literal -> {
                    val ntoken = ot.removeLast() as Token.Literal
                    val nvalue = ntoken.value + token.value
                    // The merged token keeps the first literal's line, and its range runs from the
                    // first start to the current end, so 0..4 and 5..9 become 0..9.
                    ot.add(Token.Literal(nvalue, ntoken.line, ntoken.pos.first .. token.pos.last))
                }
                else -> ot.add(token)
            }
        }

        return ot
    }

}
