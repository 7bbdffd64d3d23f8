/*
 * Holds one PDF page's file, page number, size, bounds and rotation.
 */
package com.brasano.mapview

import java.io.File

data class MapPdf(
    val file: File,
    val pageNum: Int,
    val pageWidth: Double,
    val pageHeight: Double,
    val bounds: RectD,
    val rotation: Int
)
