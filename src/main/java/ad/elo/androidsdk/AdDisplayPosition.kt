/*
 * Names where an ad is shown: three fixed slots, plus a Custom slot that carries a string chosen
 * by the caller.
 */
package ad.elo.androidsdk

sealed class AdDisplayPosition {
    data object BetweenMessages : AdDisplayPosition()
    data object AfterAssistantTurn : AdDisplayPosition()
    data object Banner : AdDisplayPosition()
    data class Custom(val identifier: String) : AdDisplayPosition()

    /**
     * Custom returns its identifier unchanged, so Custom("banner") gives the same string as
     * Banner.
     */
    val rawValue: String
        get() = when (this) {
            is BetweenMessages -> "between_messages"
            is AfterAssistantTurn -> "after_assistant_turn"
            is Banner -> "banner"
            is Custom -> identifier
        }
}
