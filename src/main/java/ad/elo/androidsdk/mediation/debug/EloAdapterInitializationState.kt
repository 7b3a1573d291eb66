/*
 * Sealed set of adapter start-up states: Idle, Starting and Ready are singleton objects, and only
 * Failed carries data, a message.
 */
package ad.elo.androidsdk.mediation.debug

public sealed class EloAdapterInitializationState {
  public object Idle : EloAdapterInitializationState()

  public object Starting : EloAdapterInitializationState()

  public object Ready : EloAdapterInitializationState()

  public data class Failed(public val message: String) : EloAdapterInitializationState()
}
