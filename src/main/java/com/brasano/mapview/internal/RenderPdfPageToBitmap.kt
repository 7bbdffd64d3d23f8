/*
 * Draws one page of a PDF file into a new ARGB_8888 bitmap of the requested size, turned by the
 * given rotation and stretched to fill the bitmap. The file descriptor, renderer and page are each
 * closed by use before the bitmap is returned. The render matrix rotates the page around the
 * origin, shifts it back into the positive quadrant, then scales each axis separately, so the
 * aspect ratio is not kept when the bitmap's shape differs.
 */
package com.brasano.mapview.internal

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

fun renderPdfPageToBitmap(
    pdfFile: File,
    pageNum: Int,
    bitmapWidth: Int,
    bitmapHeight: Int,
    rotation: Int,
): Bitmap {
    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
    ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            // Pages are opened zero-based, pageNum is one-based.
            renderer.openPage(pageNum - 1).use { page ->
                // Dimensions of the page after rotation.
                val (width, height) =
                    if (rotation == 90 || rotation == 270) {
                        // A quarter turn swaps the sides, so the translate and scale steps below
                        // use the rotated size.
                        page.height to page.width
                    } else {
                        page.width to page.height
                    }

                page.render(
                    bitmap,
                    null,
                    Matrix().apply {
                        postRotate(rotation.toFloat())
                        // Move the page rotated around (0,0) back into view.
                        postTranslate(
                            if (rotation == 90 || rotation == 180) {
                                width
                            } else {
                                0
                            }.toFloat(),
                            if (rotation == 180 || rotation == 270) {
                                height
                            } else {
                                0
                            }.toFloat(),
                        )
                        // Scale to fill the bitmap.
                        postScale(
                            (bitmapWidth.toFloat() / width),
                            (bitmapHeight.toFloat() / height),
                        )
                    },
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                )
            }
        }
    }
    return bitmap
}
