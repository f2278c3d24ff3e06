package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.Composer
import com.jalnodor.anchor.domain.model.Task

/**
 * Captures the arguments of the vertical layout call so that the same call can run again later.
 * The captured flags are passed through unchanged, ahead of the composer and the new changed mask.
 */
class EditScreenKtExternalSyntheticLambda5(
    val task: Task,
    val firstList: List<Any?>,
    val secondList: List<Any?>,
    val flag: Boolean,
    val firstAction: () -> Unit,
    val biCallback: (Any?, Any?) -> Unit,
    val firstCallback: (Any?) -> Unit,
    val secondCallback: (Any?) -> Unit,
    val thirdCallback: (Any?) -> Unit,
    val secondAction: () -> Unit,
    val fourthCallback: (Any?) -> Unit,
    val fifthCallback: (Any?) -> Unit,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, callChanged: Int): Unit =
        `EditScreenVerticalLayout$lambda$5`(task, firstList, secondList, flag, firstAction, biCallback, firstCallback, secondCallback, thirdCallback, secondAction, fourthCallback, fifthCallback, changedFlags, changedFlags1, defaultFlags, composer, callChanged)
}
