/*
 * Keeps eleven composable lambdas as fields of one object, so each is created once and the same
 * instance is handed out wherever it is used. Each lambda only calls its matching
 * ГлавныйЭкранLambda function.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsГлавныйЭкранKt {
    internal val lambda1: @Composable RowScope.() -> Unit = { ГлавныйЭкранLambda1() }

    internal val lambda2: @Composable RowScope.() -> Unit = { ГлавныйЭкранLambda2() }

    internal val lambda3: @Composable RowScope.() -> Unit = { ГлавныйЭкранLambda3() }

    internal val lambda4: @Composable RowScope.() -> Unit = { ГлавныйЭкранLambda4() }

    /**
     * Has no RowScope receiver, so it fits slots that take plain composable content rather than
     * row content.
     */
    internal val lambda5: @Composable () -> Unit = { ГлавныйЭкранLambda5() }

    internal val lambda6: @Composable () -> Unit = { ГлавныйЭкранLambda6() }

    internal val lambda7: @Composable RowScope.() -> Unit = { ГлавныйЭкранLambda7() }

    internal val lambda8: @Composable () -> Unit = { ГлавныйЭкранLambda8() }

    internal val lambda9: @Composable RowScope.() -> Unit = { ГлавныйЭкранLambda9() }

    internal val lambda10: @Composable RowScope.() -> Unit = { ГлавныйЭкранLambda10() }

    internal val lambda11: @Composable () -> Unit = { ГлавныйЭкранLambda11() }
}
