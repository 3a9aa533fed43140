/*
 * Holds seven composable lambdas as properties of one object, so each lambda is built once, when
 * the object is first used, and every caller then shares that instance. Four of them take a
 * RowScope receiver and three take only the Composer and Int arguments. Each wraps the INSTANCE of
 * its matching numbered class.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances, each created once under its fixed group key.
object `ComposableSingletons$MainActivityKt` {

    /**
     * The cast fixes the type to a RowScope-receiver slot. Every instance here passes false for
     * the tracked flag.
     */
    internal val lambda_1 = composableLambdaInstance(
        -189727992,
        false,
        `ComposableSingletons$MainActivityKt$1`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Unlike lambda_1, this one has no receiver, so it fits plain composable content slots.
     */
    internal val lambda_2 = composableLambdaInstance(
        -1902538417,
        false,
        `ComposableSingletons$MainActivityKt$2`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_3 = composableLambdaInstance(
        15614854,
        false,
        `ComposableSingletons$MainActivityKt$3`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4 = composableLambdaInstance(
        -539253472,
        false,
        `ComposableSingletons$MainActivityKt$4`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5 = composableLambdaInstance(
        -1301100983,
        false,
        `ComposableSingletons$MainActivityKt$5`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6 = composableLambdaInstance(
        -937721441,
        false,
        `ComposableSingletons$MainActivityKt$6`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_7 = composableLambdaInstance(
        1596328254,
        false,
        `ComposableSingletons$MainActivityKt$7`.INSTANCE
    ) as Function2<Composer, Int, Unit>
}
