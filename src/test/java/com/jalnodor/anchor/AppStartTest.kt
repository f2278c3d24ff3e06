package com.jalnodor.anchor

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A first start. It also serves as the README's start command: it prints what the screen shows. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule(order = 0)
    val app = AppTestRule(grantPermissions = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsPermissionDialogThenTabsAndTaskList() {
        compose.waitFor { compose.shown("Skip") }
        compose.waitFor { compose.shown("Default") }
        val roots = compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }

        compose.onNodeWithText("Skip").performClick()
        compose.waitFor { !compose.shown("Skip") }
        // The bottom navigation items, not the "Tasks" title in the top bar.
        listOf("Tasks", "Recurring", "Settings").forEach { compose.onNode(hasText(it) and isSelectable()).assertExists("no $it tab") }
    }
}
