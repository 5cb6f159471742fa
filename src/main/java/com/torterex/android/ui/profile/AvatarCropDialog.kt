/*
 * A Compose dialog lets the user pan and zoom an image inside a circle-clipped square viewport,
 * then turns the framed square into JPEG bytes. Three remembered values (zoom, offset and viewport
 * pixel size) are shared by the drag handler, the slider, the Canvas drawing and the final render.
 * After every drag or zoom change, clamp runs so the image keeps covering the viewport. Confirm
 * passes the same state to renderCropped, which maps the viewport back to source pixels, crops,
 * scales to 512 by 512 and compresses.
 */
package com.torterex.android.ui.profile

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * The cancel and confirm buttons carry these test tags.
 */
const val TAG_CROP_CONFIRM = "avatar_crop_confirm"
const val TAG_CROP_CANCEL = "avatar_crop_cancel"

@Composable
fun AvatarCropDialog(
    image: ImageBitmap,
    onCancel: () -> Unit,
    onConfirm: (ByteArray) -> Unit,
) {
    // Multiplier on the cover scale; the slider keeps it between 1 and 3, so 1 means the image
    // just covers the viewport.
    var zoom by remember { mutableStateOf(1f) }
    // Shift in viewport pixels of the image centre from the viewport centre.
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Filled by onSizeChanged; it stays zero until the first layout.
    var viewPx by remember { mutableStateOf(IntSize.Zero) }

    // Keeps the scaled image covering the whole viewport.
    fun clamp() {
        // With a zero size, base and maxX would both be 0 and the offset would be reset, so it is
        // left untouched until layout.
        if (viewPx.width == 0) return
        // The larger ratio makes the image cover both axes: for a 600x600 view and a 1200x800
        // image the ratios are 0.5 and 0.75, so base is 0.75 and the scaled image is 900x600.
        val base = maxOf(
            viewPx.width.toFloat() / image.width,
            viewPx.height.toFloat() / image.height,
        )
        val scale = base * zoom
        val sw = image.width * scale
        val sh = image.height * scale
        // Half the overflow on each axis; in that example maxX is 150 and maxY is 0, so the image
        // slides 150 px either way horizontally and not at all vertically.
        val maxX = maxOf(0f, (sw - viewPx.width) / 2f)
        val maxY = maxOf(0f, (sh - viewPx.height) / 2f)
        offset = Offset(
            offset.x.coerceIn(-maxX, maxX),
            offset.y.coerceIn(-maxY, maxY),
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .clip(MaterialTheme.shapes.large)
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(text = "Кадрирование", style = MaterialTheme.typography.titleMedium)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .onSizeChanged { viewPx = it }
                    .pointerInput(Unit) {
                        // Each drag delta is added and then clamped, so the offset never runs past
                        // the image edge.
                        detectDragGestures { change, drag ->
                            change.consume()
                            offset += drag
                            clamp()
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The scale math is the same as in clamp; because the Canvas fills the box,
                    // size matches viewPx and what is drawn matches what gets cropped.
                    val base = maxOf(size.width / image.width, size.height / image.height)
                    val scale = base * zoom
                    val sw = image.width * scale
                    val sh = image.height * scale
                    val left = (size.width - sw) / 2f + offset.x
                    val top = (size.height - sh) / 2f + offset.y
                    drawImage(
                        image,
                        dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                        dstSize = IntSize(sw.roundToInt(), sh.roundToInt()),
                    )
                }
            }
            // Lowering the zoom shrinks the allowed offset, so clamp runs after each change.
            Slider(
                value = zoom,
                onValueChange = {
                    zoom = it
                    clamp()
                },
                valueRange = 1f..3f,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(
                    onClick = onCancel,
                    modifier = Modifier.testTag(TAG_CROP_CANCEL),
                ) { Text("Отмена") }
                Button(
                    onClick = { onConfirm(renderCropped(image, zoom, offset, viewPx)) },
                    modifier = Modifier.testTag(TAG_CROP_CONFIRM),
                ) { Text("Готово") }
            }
        }
    }
}

private fun renderCropped(
    image: ImageBitmap,
    zoom: Float,
    offset: Offset,
    viewPx: IntSize,
): ByteArray {
    val src = image.asAndroidBitmap()
    val base = maxOf(
        viewPx.width.toFloat() / src.width,
        viewPx.height.toFloat() / src.height,
    )
    val scale = base * zoom
    // Side of the visible square in source pixels: 600 / 0.75 = 800 at zoom 1.
    val cropPx = viewPx.width / scale
    // Shifting the image right moves the view centre left in the source; offset.x 150 at scale
    // 0.75 gives cropX 600 − 200 = 400, so x becomes 0.
    val cropX = src.width / 2f - offset.x / scale
    val cropY = src.height / 2f - offset.y / scale
    // Rounding can push the origin out of range, so it is kept within the bitmap.
    val x = (cropX - cropPx / 2f).roundToInt().coerceIn(0, (src.width - 1).coerceAtLeast(0))
    val y = (cropY - cropPx / 2f).roundToInt().coerceIn(0, (src.height - 1).coerceAtLeast(0))
    // The side is at least 1 and fits both the remaining width and height, so createBitmap gets a
    // square inside the source.
    val size = cropPx.roundToInt().coerceAtLeast(1).coerceAtMost(minOf(src.width - x, src.height - y))
    val cropped = Bitmap.createBitmap(src, x, y, size, size)
    // The output is always 512 by 512, whatever the crop size.
    val scaled = Bitmap.createScaledBitmap(cropped, 512, 512, true)
    // use closes the stream after the quality-90 JPEG bytes are copied out.
    return ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.toByteArray()
    }
}
