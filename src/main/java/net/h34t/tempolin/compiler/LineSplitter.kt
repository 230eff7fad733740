package net.h34t.tempolin.compiler

import java.nio.file.Path
import kotlin.io.path.readText

class LineSplitter {

    // reads the file as UTF-8 and splits it like linesnl
    fun split(file: Path): List<String> = linesnl(file.readText())

    /**
     * A trailing newline leaves an empty last piece, which the filter drops, so "a\n" gives only
     * "a\n".
     */
    companion object {
        // splits text into lines that keep their line terminator: "a\r\nb" gives "a\r\n" and "b"
        fun linesnl(source: String): List<String> =
            source.split(Regex("(?<=\n)")).filter { it.isNotEmpty() }
    }
}
