package pl.mp.library.appbase.db

import kotlin.math.ln
import timber.log.Timber

class RankFts {

    companion object {

        /**
         * Okapi BM25 style score of the current row, computed from an FTS matchinfo array.
         */
        fun okapi25(matchinfo: Array<Int>, column: Int, b: Double = 0.75, k1: Double = 1.2): Double {
            val p = matchinfo[0]                          // Number of search phrases in the query.
            val c = matchinfo[1]                          // Number of columns in the FTS table.
            val n = matchinfo[2].toDouble()               // Number of rows in the FTS table.
            val a = matchinfo[3 + column].toDouble()      // Average number of tokens in the specified column.

            val l = matchinfo[3 + c + column].toDouble()  // Number of tokens in the specified column for the current row.

            var s = 0.0  // Calculate the score.
            for (phrase in 0..p - 1) {
                // Phrase-column stats start after p, c, n, the c averages and the c row lengths,
                // three ints per pair; e.g. c=2, column=1, phrase=1 gives 3+2+2+3*3=16.
                val x = 3 + c + c + (column + (c * phrase)) * 3
                val xF = matchinfo[x].toDouble()        // Number of hits for this column and search phrase.
                var idf = 1.0
                // If the array is too short to reach xn, idf stays 1.0 and the phrase still
                // counts.
                try {
                    val xn = matchinfo[x + 2].toDouble() // Number of rows with a hit for this column and search phrase.
                    // BM25 IDF, ln((n - xn + 0.5) / (xn + 0.5)); with n=100, xn=9 that is
                    // ln(91.5 / 9.5), about 2.27.
                    idf = ln((n - xn + 0.5) / (xn + 0.5))               // Figure out the IDF for this search phrase.
                } catch (e: Exception) {
                    Timber.w(e, "FTS exception")
                }
                // A row longer than the average (l > a) lowers the term; b=0 ignores length.
                s += idf * ((k1 + 1.0) * xF / (xF + (1.0 - b + l / a * b) * k1))   // Add to the score.
            }
            return s
        }

        /**
         * Sums, for each term and column, the ratio of hits in the row to hits in all rows.
         */
        fun rankFts3(matchInfo: Array<Int>): Double {
            val p = 0
            val c = p + 1
            val termCount = matchInfo[p]
            val colCount = matchInfo[c]
            val rowsOffset = c + 1

            var score = 0.0;

            // For each term
            for (i in 0..termCount - 1) {
                // Each term takes colCount * 3 ints, and the first sits right after the two header
                // ints.
                val rowsOffsetI = rowsOffset + i * colCount * 3

                // For each column
                for (j in 0..colCount - 1) {
                    val rowsOffsetJ = rowsOffsetI + j * 3
                    val matchCountInThisColumnRow = matchInfo[rowsOffsetJ]
                    val totalCountInThisColumnRow = matchInfo[rowsOffsetJ + 1]
                    // Columns with no hits in any row are skipped to avoid dividing by zero.
                    if (totalCountInThisColumnRow > 0) {
                        score += matchCountInThisColumnRow.toDouble() / totalCountInThisColumnRow
                    }
                }
            }

            return score
        }

    }


}
