/*
 * Closed set of voice commands, so a when over them can be exhaustive; commands without arguments
 * are data objects.
 */
package ro.priledex.domain

/** A parsed voice utterance. */
sealed interface VoiceAction {
    data class Search(val query: String) : VoiceAction
    data class AlongRoute(val category: String) : VoiceAction
    data object FirstResult : VoiceAction
    data object Go : VoiceAction
    /**
     * Category is nullable, so a report can carry no category.
     */
    data class Report(val category: String?) : VoiceAction
    data object Mute : VoiceAction
    data object Unmute : VoiceAction
    data object Home : VoiceAction
}
