import net.h34t.tempolin.compiler.TokenOptimizer
import net.h34t.tempolin.compiler.Tokenizer
import java.nio.file.Path

// tokenizes the template file named by the first argument and prints its tokens, one a line
fun main(args: Array<String>) {
    // use closes the tokenizer, which throws on an unclosed block.
    val tokens = Tokenizer().use { it.tokenize(Path.of(args[0])) }
    TokenOptimizer().optimize(tokens).forEach { println(it) }
}
