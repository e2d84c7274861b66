package app.rennetra.network

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Helpers para fontes baseadas em URL: YouTube (embed) e títulos de feeds RSS/Atom (texto rolante).
 */

/** ID de vídeo YouTube se a URL casar com um dos formatos conhecidos, senão null. */
fun youtubeId(url: String): String? {
    // Only https URLs match, and each pattern is anchored at the start. The ID needs at least 6
    // letters, digits, "_" or "-".
    val patterns = listOf(
        Regex("""^https://(?:www\.|m\.)?youtube\.com/watch\?(?:.*&)?v=([\w-]{6,})"""),
        Regex("""^https://youtu\.be/([\w-]{6,})"""),
        Regex("""^https://(?:www\.|m\.)?youtube\.com/(?:live|embed|shorts)/([\w-]{6,})"""),
    )
    // The first matching pattern wins, and group 1 is the ID.
    return patterns.firstNotNullOfOrNull { it.find(url)?.groupValues?.get(1) }
}

/** URL de embed do YouTube com autoplay+mute+playsinline. */
fun youtubeEmbed(id: String) =
    "https://www.youtube.com/embed/$id?autoplay=1&mute=1&playsinline=1"

/** Títulos de um feed RSS/Atom, limitados a `max`; lista vazia se o XML não puder ser lido. */
fun rssTitles(xml: ByteArray, max: Int = 30): List<String> = try {
    val doc = DocumentBuilderFactory.newInstance().apply {
        // Recusa DOCTYPE para evitar entidades externas; ignora se o parser não suportar
        runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        isExpandEntityReferences = false
    }
        .newDocumentBuilder().parse(xml.inputStream())
    var nodes = doc.getElementsByTagName("item")
    // RSS uses "item" and Atom uses "entry"; entries are read only when no item exists.
    if (nodes.length <= 0) nodes = doc.getElementsByTagName("entry")
    val out = mutableListOf<String>()
    for (i in 0 until nodes.length) {
        // Takes the first "title" anywhere under the node, even a nested one.
        val t = (nodes.item(i) as? Element)?.getElementsByTagName("title")?.item(0)?.textContent
        // Collapses whitespace runs, so "  A\n  B " becomes "A B".
        val clean = t?.replace(Regex("""\s+"""), " ")?.trim()
        if (!clean.isNullOrEmpty()) out.add(clean)
    }
    // A negative max makes take throw, which the catch turns into an empty list.
    out.take(max)
} catch (_: Throwable) { emptyList() }
