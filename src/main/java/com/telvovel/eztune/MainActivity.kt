/*
 * Hosts the Compose UI and hands App one shared AppViewModel plus a tab-request state. An intent
 * whose EXTRA_TAB is "metronome" sets that request to METRONOME, both at creation and when a new
 * intent reaches the running activity. Any other value leaves the request unchanged.
 */
package com.telvovel.eztune

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import com.telvovel.eztune.ui.EzTuneTheme
import com.telvovel.eztune.ui.Tab

class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()
    /**
     * Null means no tab has been requested.
     */
    private val tabRequest = mutableStateOf<Tab?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        setContent {
            EzTuneTheme {
                App(vm, tabRequest)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        if (i?.getStringExtra(EXTRA_TAB) == "metronome") tabRequest.value = Tab.METRONOME
    }

    companion object {
        const val EXTRA_TAB = "tab"
    }
}
