package world.respect.shared.viewmodel.app.appstate

import java.util.Locale
import world.respect.lib.opds.model.LangMap

/** The text for the default locale's language, else the first one. */
fun LangMap.getTitle(): String = this[Locale.getDefault().language] ?: values.firstOrNull().orEmpty()
