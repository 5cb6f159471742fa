/*
 * Draws the main content at full size in every state and, while open, lays a dimming scrim and a
 * right-aligned drawer surface over it. The drawer's horizontal position comes from one Animatable
 * offset, where 0 means fully shown and drawerWidthPx means pushed past the right edge. The open
 * flag drives that offset through an animation. A drag on the content layer snaps the offset
 * directly and, on release, reports the resulting state through onOpenChange. Drags or taps on the
 * scrim or drawer only request closing, so the caller owns open and must feed onOpenChange back
 * into it.
 */
package com.torterex.android.ui.panel

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * 우측에서 슬라이드되는 End Drawer.
 * 스크림 영역을 탭하거나 드로어를 우측으로 스와이프해 닫는다. 콘텐츠 슬롯(`content`)은 항상 렌더되어
 * 상태를 보존한다 — open 상태에 따라 트리에서 빼지 않는다.
 */
@Composable
fun EndDrawerScaffold(
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    drawerWidth: Dp = 320.dp,
    modifier: Modifier = Modifier,
    drawerContent: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val drawerWidthPx = with(density) { drawerWidth.toPx() }
    // Starts at drawerWidthPx so the first frame is off-screen; remember has no key, so later
    // width changes only retarget through the effect below.
    val drawerOffset = remember { Animatable(drawerWidthPx) }
    val scope = rememberCoroutineScope()

    // open 플래그 변화 시 애니메이션으로 외부 제어. 드래그 중/스냅 직후엔 여기 진입하지 않음.
    LaunchedEffect(open, drawerWidthPx) {
        // Re-runs when open or the pixel width changes, and a new run cancels any animation still
        // in progress.
        drawerOffset.animateTo(if (open) 0f else drawerWidthPx)
    }

    // Shared by the scrim and the drawer. It only requests closing and never moves the offset
    // itself.
    val dragToCloseModifier = Modifier.pointerInput(drawerWidthPx) {
        // Sums rightward pixels per gesture, with leftward drags subtracting; for example, +30
        // then +20 gives 50, which is above 40, so close is requested.
        var accumulated = 0f
        detectHorizontalDragGestures(
            onDragStart = { accumulated = 0f },
            onDragEnd = {
                if (accumulated > 40f) onOpenChange(false)
            },
            onHorizontalDrag = { change, dragAmount ->
                accumulated += dragAmount
                change.consume()
            },
        )
    }

    Box(modifier = modifier.fillMaxSize()) {
        // 항상 렌더되는 본 콘텐츠 — open 여부와 무관하게 트리 보존
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(drawerWidthPx) {
                    // Drags here move the drawer live and, on release, report open only if it is
                    // less than half hidden.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            // offset이 절반 이상이면 닫힘(offset=drawerWidthPx가 닫힌 상태)
                            onOpenChange(drawerOffset.value < drawerWidthPx / 2f)
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            val next = (drawerOffset.value + dragAmount).coerceIn(0f, drawerWidthPx)
                            // 닫힌 상태(offset==drawerWidthPx)에서 바깥쪽(오른쪽)으로 미는 드래그는
                            // 이벤트를 소비하지 않음.
                            if (next < drawerOffset.value || drawerOffset.value < drawerWidthPx) {
                                // For example, with a width of 800 and an offset of 800, a +10
                                // drag gives next=800, so neither test holds and the event passes
                                // on unconsumed.
                                change.consume()
                                // The drag callback is not suspending, so snapTo runs in the
                                // remembered scope and skips animation.
                                scope.launch { drawerOffset.snapTo(next) }
                            }
                        },
                    )
                },
        ) { content() }

        // The scrim and drawer are composed only while open, so drawerContent state is not kept
        // across closes, unlike content.
        if (open) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag(TAG_END_DRAWER_SCRIM)
                    .background(Color.Black.copy(alpha = 0.4f))
                    .then(dragToCloseModifier)
                    .clickable { onOpenChange(false) },
            )
            // The offset lambda reads the value at layout time, so animation frames shift the
            // drawer without recomposing.
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(drawerWidth)
                    .offset { IntOffset(drawerOffset.value.roundToInt(), 0) }
                    .then(dragToCloseModifier),
                tonalElevation = 3.dp,
                shadowElevation = 8.dp,
            ) {
                drawerContent()
            }
        }
    }
}

/**
 * Lets UI tests find the scrim layer.
 */
internal const val TAG_END_DRAWER_SCRIM = "end_drawer_scrim"
