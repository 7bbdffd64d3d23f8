// Stand-in for the device's PDF renderer (PdfRenderer's native PDFium is not in Robolectric): it
// counts the pages of the document it is given and, as the device's renderer does, refuses a page
// index outside them; it "renders" a page by leaving the bitmap untouched, so the map draws without
// the floor plan's page. Registered for every test in robolectric.properties.
package com.brasano.testing

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
	@RealObject
	private lateinit var renderer: PdfRenderer

	private var pageCount = 0

	@Implementation
	protected fun __constructor__(input: ParcelFileDescriptor) {
		val text = String(java.io.FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
		pageCount = Regex("/Type\\s*/Page\\b").findAll(text).count()
	}

	@Implementation
	protected fun openPage(index: Int): PdfRenderer.Page {
		require(index in 0 until pageCount) { "Invalid page index" }
		return ReflectionHelpers.callConstructor(
			PdfRenderer.Page::class.java,
			ClassParameter.from(PdfRenderer::class.java, renderer),
			ClassParameter.from(Int::class.javaPrimitiveType, index),
		)
	}

	@Implementation
	protected fun close() = Unit

	@Implements(PdfRenderer.Page::class)
	class ShadowPage {
		@Implementation
		protected fun __constructor__(renderer: PdfRenderer, index: Int) = Unit

		@Implementation
		protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) = Unit

		@Implementation
		protected fun close() = Unit
	}
}
