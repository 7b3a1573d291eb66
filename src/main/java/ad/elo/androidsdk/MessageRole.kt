package ad.elo.androidsdk

/**
 * Role of a conversation message.
 */
public enum class MessageRole {
    /**
     * Reordering these entries changes their ordinals and anything that stores or compares them.
     */
    USER,
    ASSISTANT,
    SUMMARY,
}
