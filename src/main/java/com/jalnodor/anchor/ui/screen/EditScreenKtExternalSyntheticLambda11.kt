package com.jalnodor.anchor.ui.screen

import androidx.compose.runtime.Composer
import com.jalnodor.anchor.domain.model.Task

/**
 * Holds every argument of one composable call so that the call can be replayed with the same
 * values. Its invoke takes the composer and a changed mask and forwards all captured fields
 * unchanged.
 */
class EditScreenKtExternalSyntheticLambda11(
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
        `EditScreen$lambda$11`(task, firstList, secondList, flag, firstAction, biCallback, firstCallback, secondCallback, thirdCallback, secondAction, fourthCallback, fifthCallback, changedFlags, changedFlags1, defaultFlags, composer, callChanged)
}
