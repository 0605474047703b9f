package util

import com.lornerio.bridge.AssistantTools

object AppHelpers {
    private val yesWords = setOf(
        "yes", "yeah", "yep", "ok", "okay", "sure", "haan", "han", "haa", "ha", "ji", "theek", "thik",
        "karo", "kardo", "bhejo", "bhej", "chalo", "confirm", "हाँ", "हां", "जी", "ठीक", "भेजो",
    )

    /**
     * Reads a short answer to a confirmation: "yes", "no", or "" when it is neither (a new request).
     * A no word wins over a yes word, so "haan nahi" is no.
     */
    @JvmStatic
    fun yesNo(text: String): String {
        val words = AssistantTools.lowerWords(text, Regex("[^\\p{L}\\p{M}']+"))
        if (words.isEmpty() || words.size > 6) return ""
        if (words.any { it in AssistantTools.negativeWords }) return "no"
        if (words.any { it in yesWords }) return "yes"
        return ""
    }
}
