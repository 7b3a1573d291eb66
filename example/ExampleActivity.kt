// The example: one chat screen that uses the library as an app does. ExampleLauncher starts it.
package ad.elo.example

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdListener
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.EloNetworkConfiguration
import ad.elo.androidsdk.MessageRole
import ad.elo.androidsdk.mediation.tracking.AdRenderer
import ad.elo.androidsdk.ui.EloRenderedAdView
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Configures the SDK in onCreate, then requests one ad for a fixed three-turn conversation. When
 * an ad loads, it replaces the screen with that ad, drawn by CardRenderer.
 */
class ExampleActivity : ComponentActivity() {

    // Kept here because the SDK holds its listener weakly.
    private val listener = object : EloAdListener {
        // Each callback only prints, so the launcher's output shows which SDK events fired and in
        // what order.
        override fun onAdDidLoad(ad: EloAd) = println("listener: loaded \"${ad.title}\"")
        override fun onAdDidFail(error: EloError) = println("listener: failed: ${error.message}")
        override fun onAdDidTrackImpression(ad: EloAd) = println("listener: impression of ${ad.id}")
        override fun onAdDidReceiveClick(ad: EloAd) = println("listener: click on ${ad.id}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // baseUrl is null when the intent has no EXTRA_BASE_URL extra. ConfigurationValidator
        // checks the URL only when one is given.
        Elo.configure(
            this,
            EloConfiguration(
                elo = EloNetworkConfiguration(publisherId = "example-publisher", adUnitId = "example-chat"),
                baseUrl = intent.getStringExtra(EXTRA_BASE_URL),
            ),
        )
        Elo.setListener(listener)
        // Three turns ending on the user's question, well under the thirty-message cap that
        // LoadAdTest shows.
        val conversation = listOf(
            ChatMessage(MessageRole.USER, "I'm planning a weekend in the mountains."),
            ChatMessage(MessageRole.ASSISTANT, "Nice! Will you be camping or staying in a lodge?"),
            ChatMessage(MessageRole.USER, "Camping. Which trail should we take?"),
        )
        // lifecycleScope cancels this coroutine if the activity is destroyed before loadAd
        // returns.
        lifecycleScope.launch {
            val result = Elo.loadAd(conversation, listOf(ContextObject("app", "Outdoor travel planner")))
            println("loadAd: $result")
            // Only a Loaded result puts anything on screen. NoFill or any other result leaves the
            // window empty, so the launcher would time out looking for the card.
            if (result is AdResult.Loaded) setContent { EloRenderedAdView(result.ad, CardRenderer(result.ad)) }
        }
    }

    /** The app's own look for an ad: a "Sponsored" label, the title and the description. */
    private class CardRenderer(private val ad: EloAd) : AdRenderer {
        override val minimumDisplayHeightDp = 96

        /**
         * Builds a vertical card of three TextViews, with a null description shown as empty text.
         * AD_TAG lets ExampleLauncher find the card with findViewWithTag. A tap calls
         * Elo.trackClick, which is what the launcher's performClick triggers.
         */
        override fun makeView(context: Context): View = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = AD_TAG
            addView(TextView(context).apply { text = "Sponsored" })
            addView(TextView(context).apply { text = ad.title })
            addView(TextView(context).apply { text = ad.description.orEmpty() })
            setOnClickListener { Elo.trackClick(ad) }
        }
    }

    companion object {
        /**
         * The intent extra key that ExampleLauncher uses to pass the server's base URL.
         */
        const val EXTRA_BASE_URL = "base_url"
        const val AD_TAG = "example-ad"
    }
}
