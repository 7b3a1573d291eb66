package ad.elo.androidsdk

/**
 * One turn of the conversation that an ad is requested for: who spoke ([role]) and what was
 * said ([content]).
 */
data class ChatMessage(
    val role: MessageRole,
    val content: String,
)
