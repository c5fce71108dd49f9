/*
 * Hosts the whole UI: onCreate puts ChorusFitScreen, wrapped in ChorusFitTheme, into the
 * activity's Compose content, and does nothing else.
 */
package com.norravia.chorusfit

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norravia.chorusfit.ui.ChorusFitScreen
import com.norravia.chorusfit.ui.theme.ChorusFitTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ChorusFitTheme {
                ChorusFitScreen()
            }
        }
    }
}
