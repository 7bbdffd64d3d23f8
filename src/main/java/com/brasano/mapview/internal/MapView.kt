package com.brasano.mapview.internal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.brasano.mapview.MapIntent
import com.brasano.mapview.MapMarker
import com.brasano.mapview.MapMode
import com.brasano.mapview.MapPdf
import com.brasano.mapview.MapSpace
import com.brasano.mapview.MapState
import com.brasano.mapview.PointD
import com.brasano.mapview.RectD
import com.brasano.mapview.centroid
import com.brasano.mapview.contains
import com.brasano.mapview.invertY
import com.brasano.mapview.points
import com.brasano.mapview.toPointD
import com.brasano.mapview.toRectF
import com.brasano.util.parallelMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import com.brasano.resources.dp

/**
 * leftOverlaySize only shifts the fitted content right by half its value when zoomAndPanTo runs
 * without prescaling. scope runs click handling and preview rendering outside the touch callback.
 */
class MapView(
  context: Context,
  private val leftOverlaySize: Float,
  private val scope: CoroutineScope,
) : View(context) {

  /**
   * Shared between the render coroutines, which replace its lists, and onDraw and the gesture
   * handlers, which read its lists and change its matrix and scale.
   */
  internal val canvasState = MapCanvasState()
  internal val paintCache = PaintCache()
  private val drawableCache = DrawableCache(context)
  /**
   * Both selection paints are replaced on every updateState. onDraw uses them for any path or
   * marker whose id matches the selection or the location.
   */
  private var selectedSpacePaint: Paint = Paint()
  private var selectedMarkerPaint: Paint = Paint()
  /**
   * Starts empty with no PDF, so the first non-empty updateState sees changed space ids or a
   * changed PDF and recenters.
   */
  private var state: MapState =
    MapState(
      emptyList(),
      emptyList(),
      null,
      MapState.Selection.Nothing,
      MapState.Selection.Nothing,
      0,
      0
    )
  /**
   * A MutableSharedFlow with no replay or buffer, so emit suspends until current collectors take
   * the value and drops it when there are none.
   */
  internal val _intents = MutableSharedFlow<MapIntent>()
  val intents: SharedFlow<MapIntent> = _intents.asSharedFlow()
  /**
   * Gates pan and zoom through canZoomPan and decides how taps are handled in handleClick.
   */
  internal var mode: MapMode = MapMode.Open

  init {
    addListeners()
  }

  private val textPath = Path()
  private val textBounds = RectF()
  private val iconBounds = Rect()

  private fun addListeners() {
    // Shared by both listeners so that a scroll is ignored while a pinch is in progress.
    var zooming = false
    // GestureDetector reports distance as previous minus current position, so it is negated to
    // move the content with the finger.
    val scrollGestureDetector =
      scrollGestureDetector(context) { _, _, distanceX, distanceY ->
        !zooming && mode.canZoomPan && pan(-distanceX, -distanceY)
      }
    val scaleGestureDetector =
      ScaleGestureDetector(
        context,
        object : ScaleGestureDetector.OnScaleGestureListener {
          override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Refusing the pinch here leaves zooming false and stops scale events for this
            // gesture.
            if (!mode.canZoomPan) return false
            zooming = true
            return true
          }

          override fun onScale(detector: ScaleGestureDetector) =
            zoom(detector.scaleFactor, detector.focusX, detector.focusY)

          override fun onScaleEnd(detector: ScaleGestureDetector) {
            zooming = false
          }
        }
      )
    // NaN means there is no tap candidate.
    val lastDownPoint = PointF(Float.NaN, Float.NaN)
    // A recognised tap returns before the detectors, so they never see that ACTION_UP. Returning
    // true consumes every event.
    setOnTouchListener { _, event ->
      if (!detectAndHandleClicks(event, lastDownPoint)) {
        scaleGestureDetector.onTouchEvent(event)
        scrollGestureDetector.onTouchEvent(event)
      }
      true
    }
  }

  /**
   * Works in screen pixels after all other matrix steps, so the pan speed does not depend on zoom.
   */
  private fun pan(translateX: Float, translateY: Float): Boolean {
    canvasState.forgetPreviousPosition()
    canvasState.matrix.postTranslate(translateX, translateY)
    invalidate()
    return true
  }

  private fun zoom(scaleFactor: Float, focusX: Float, focusY: Float): Boolean {
    val newScale = canvasState.scale * scaleFactor
    // Example: scale 2 and factor 1.5 give 3, which is refused if outside Zoom.RANGE. Returning
    // false makes ScaleGestureDetector keep accumulating until a later event is accepted.
    if (newScale !in Zoom.RANGE) return false
    canvasState.forgetPreviousPosition()
    canvasState.scale = newScale
    canvasState.matrix.postScale(scaleFactor, scaleFactor, focusX, focusY)
    invalidate()
    return true
  }

  /**
   * A single-finger down records a candidate and a second finger cancels it. An up within the
   * tolerance on both axes counts as a tap. Moves and other events return false.
   */
  private fun detectAndHandleClicks(event: MotionEvent, lastDownPoint: PointF): Boolean {
    when {
      event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN && event.pointerCount == 1 -> {
        lastDownPoint.x = event.x
        lastDownPoint.y = event.y
      }
      event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_POINTER_DOWN && event.pointerCount > 1 -> {
        lastDownPoint.x = Float.NaN
        lastDownPoint.y = Float.NaN
      }
      event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP &&
        !lastDownPoint.x.isNaN() &&
        !lastDownPoint.y.isNaN() -> {
        val dx = abs(lastDownPoint.x - event.x)
        val dy = abs(lastDownPoint.y - event.y)
        // Both axes are checked separately, so the allowed movement is a square, not a circle.
        if (dx < ACTION_DOWN_MOVE_TOLERANCE && dy < ACTION_DOWN_MOVE_TOLERANCE) {
          handleClick(com.brasano.mapview.PointF(lastDownPoint.x, lastDownPoint.y))
          return true
        }
      }
    }
    return false
  }

  /**
   * The tap becomes a square hit box of plus or minus CLICK_PRECISION_TOLERANCE view pixels,
   * mapped into domain space. Markers are hit-tested against the whole box, and spaces against its
   * centre only.
   */
  private fun handleClick(clickPoint: com.brasano.mapview.PointF) {
    val rect = clickRect(clickPoint)
    rect.toDomainCoordinates()
    val domainPoint = com.brasano.mapview.PointF(rect.centerX(), rect.centerY())
    val mode = this.mode
    // In locked modes only the listed spaces matter. Preview moves the preview marker and emits
    // PointTouched for taps inside them and never runs a normal click. Selection ignores taps
    // outside them.
    if (mode is MapMode.Locked) {
      val spaces = mode.spaceIds.mapNotNull { state.spacesById[it] }
      val inside = spaces.any { it.bounds.contains(domainPoint) }
      if (mode is MapMode.Locked.Preview) {
        if (inside && mode.marker != null) {
          updatePreviewPosition(domainPoint.toPointD())
          scope.launch {
            renderPreview()
            _intents.emit(MapIntent.PointTouched(domainPoint.toPointD()))
          }
        }
        return
      }
      if (mode is MapMode.Locked.Selection && !inside) return
    }
    val clickedMarker =
      state.markers.asReversed().find {
        it.selectable && rect.contains(it.point.x.toFloat(), it.point.y.toFloat())
      }
    // Likewise picks the last space in state.spaces whose bounds contain the point, regardless of
    // zIndex.
    val clickedSpace = state.spaces.asReversed().find { it.bounds.contains(domainPoint) }
    scope.launch { HandleClickAction(clickedMarker, this@MapView, clickedSpace, domainPoint)() }
    invalidate()
  }

  private fun clickRect(point: com.brasano.mapview.PointF) =
    RectF(
      point.x - CLICK_PRECISION_TOLERANCE,
      point.y - CLICK_PRECISION_TOLERANCE,
      point.x + CLICK_PRECISION_TOLERANCE,
      point.y + CLICK_PRECISION_TOLERANCE
    )

  // Maps a rect from view coordinates back into map coordinates.
  private fun RectF.toDomainCoordinates() {
    // Undoes the forward transform in reverse order: canvas matrix, pretransform scale, y
    // negation, then pretransform translation. Example: with scale 2 and translateX -10, x 40
    // after the inverse matrix becomes 20, then 30. prescale maps 30 back to (30-10)*2 = 40.
    val inverseMatrix = Matrix()
    canvasState.matrix.invert(inverseMatrix)
    inverseMatrix.mapRect(this)
    left = (left / canvasState.pretransform.scale).toFloat()
    top = (top / canvasState.pretransform.scale).toFloat()
    right = (right / canvasState.pretransform.scale).toFloat()
    bottom = (bottom / canvasState.pretransform.scale).toFloat()
    // Reverses the y negation that rendering applies to centres and bounds.
    invertY()
    left = (left - canvasState.pretransform.translateX).toFloat()
    top = (top - canvasState.pretransform.translateY).toFloat()
    right = (right - canvasState.pretransform.translateX).toFloat()
    bottom = (bottom - canvasState.pretransform.translateY).toFloat()
  }

  /**
   * Both preview slots are cleared first so that switching between a circle and an icon preview
   * leaves only one. postInvalidate allows calling from a background thread.
   */
  private suspend fun renderPreview() {
    canvasState.previewCircle = null
    canvasState.previewIcon = null
    when (val preview = (mode as? MapMode.Locked.Preview)?.marker) {
      is MapMarker.Circle -> canvasState.previewCircle = renderCircle(preview)
      is MapMarker.Icon -> canvasState.previewIcon = renderIcon(preview)
      else -> {}
    }
    postInvalidate()
  }

  private suspend fun render(
    spaces: List<MapSpace>?,
    markers: List<MapMarker>?,
    pdfs: List<MapPdf>?
  ) {
    // coroutineScope waits for all launched layers before the redraw. A null list leaves that
    // layer as it was.
    coroutineScope {
      spaces?.let { launch { renderSpaces(it) } }
      markers?.let { launch { renderMarkers(it) } }
      pdfs?.let { launch { renderPdfs(it) } }
    }
    postInvalidate()
  }

  internal suspend fun renderSpaces(spaces: List<MapSpace>) {
    if (Timber.treeCount() > 0) {
      Timber.v("rendering spaces...")
    }
    // Spaces with a higher zIndex draw on top.
    val renderedSpaces = renderSpacePairs(spaces.sortedWith(SpaceZIndexComparator()))

    // Paths and labels come from the same sorted pairs, so path order follows zIndex. Spaces
    // without a label add nothing to spaceLabels.
    canvasState.paths = renderedSpaces.map { it.first }
    canvasState.spaceLabels = renderedSpaces.mapNotNull { it.second }
  }

  /**
   * Adds the pretransform translation, then multiplies by its scale. Example: left 5 with
   * translateX -2 and scale 3 gives 9. Y is not negated here; callers negate it.
   */
  internal fun RectD.prescale(): RectD {
    val left = (this.left + canvasState.pretransform.translateX) * canvasState.pretransform.scale
    val top = (this.top + canvasState.pretransform.translateY) * canvasState.pretransform.scale
    val right = (this.right + canvasState.pretransform.translateX) * canvasState.pretransform.scale
    val bottom = (this.bottom + canvasState.pretransform.translateY) * canvasState.pretransform.scale
    return RectD(left, top, right, bottom)
  }

  internal fun List<PointD>.prescale() =
    map {
      PointD(
        (it.x + canvasState.pretransform.translateX) * canvasState.pretransform.scale,
        (it.y + canvasState.pretransform.translateY) * canvasState.pretransform.scale,
      )
    }

  internal fun PointD.prescale() =
    PointD(
      (x + canvasState.pretransform.translateX) * canvasState.pretransform.scale,
      (y + canvasState.pretransform.translateY) * canvasState.pretransform.scale,
    )

  /**
   * Single-coordinate forms used by panTo.
   */
  private fun Double.prescaleX() =
    (this + canvasState.pretransform.translateX) * canvasState.pretransform.scale

  private fun Double.prescaleY() =
    (this + canvasState.pretransform.translateY) * canvasState.pretransform.scale

  internal suspend fun renderMarkers(markers: List<MapMarker>) {
    if (Timber.treeCount() > 0) {
      Timber.v("rendering markers...")
    }
    // Every circle gets a shape, but only circles with both text and textColor get a label, which
    // keeps the non-null assertions in renderCircleLabel true for this caller.
    canvasState.circles =
      markers.filterIsInstance<MapMarker.Circle>().parallelMap { renderCircle(it) }
    canvasState.circleLabels =
      markers
        .filterIsInstance<MapMarker.Circle>()
        .filter { it.text != null && it.textColor != null }
        .parallelMap { renderCircleLabel(it) }
    canvasState.icons =
      markers.filterIsInstance<MapMarker.Icon>().parallelMap { renderIcon(it) }
  }

  internal suspend fun renderCircle(circleMarker: MapMarker.Circle): MapCanvasState.Circle {
    // Y is negated because canvas y grows downward while domain y grows upward.
    val (x1, y1) = circleMarker.point.prescale()
    return with(paintCache) {
      MapCanvasState.Circle(
        id = circleMarker.id,
        centerX = x1.toFloat(),
        centerY = -y1.toFloat(),
        radius = CIRCLE_RADIUS,
        strokePaint = circleMarker.borderColor?.let { strokePaint(it) },
        fillPaint = fillPaint(circleMarker.fillColor, true),
      )
    }
  }

  internal suspend fun renderCircleLabel(circleMarker: MapMarker.Circle): MapCanvasState.Label {
    val (x1, y1) = circleMarker.point.prescale()
    // The label is anchored at the circle centre; onDraw centres the text on it.
    return MapCanvasState.Label(
      id = circleMarker.id,
      x = x1.toFloat(),
      y = -y1.toFloat(),
      text = circleMarker.text!!,
      baseTextSize = MARKER_LABEL_TEXT_SIZE,
      paint = with(paintCache) { textPaint(circleMarker.textColor!!) },
    )
  }

  internal suspend fun renderIcon(iconMarker: MapMarker.Icon): MapCanvasState.Icon {
    val (x1, y1) = iconMarker.point.prescale()
    return with(paintCache) {
      MapCanvasState.Icon(
        id = iconMarker.id,
        drawable = drawableCache.drawable(iconMarker.vectorDrawableRes),
        point = PointD(x1, y1),
        strokePaint = strokePaint(iconMarker.borderColor ?: Color.TRANSPARENT, false),
        fillPaint = fillPaint(iconMarker.fillColor ?: Color.WHITE, false),
      )
    }
  }

  internal suspend fun renderPdfs(pdfs: List<MapPdf>) {
    // dispose previous PDFs
    if (canvasState.images.isNotEmpty()) {
      // Old bitmaps are recycled and dropped on the main thread, and onDraw also skips recycled
      // bitmaps.
      withContext(Dispatchers.Main) {
        canvasState.images.forEach { it.bitmap.recycle() }
        canvasState.images = listOf()
      }
    }

    canvasState.images =
      pdfs.map { pdf ->
        if (Timber.treeCount() > 0) {
          Timber.d("Rendering PDF:\n$pdf")
        }

        val maxResolution = 20569108
        // Each page side is doubled. If the pixel count exceeds maxResolution, both sides shrink
        // by the square root of the ratio, keeping the aspect. Example: 3000x4000 gives 6000x8000
        // = 48,000,000, scale about 0.6546, so the bitmap is about 3928x5237.
        val renderWidth = pdf.pageWidth * 2.0
        val renderHeight = pdf.pageHeight * 2.0
        val renderResolution = renderWidth * renderHeight
        val scale = if (renderResolution > maxResolution) sqrt(maxResolution / renderResolution) else 1.0

        // Bounds go through the same prescale and y negation as the paths so the page lines up
        // with the spaces.
        val bounds = pdf.bounds.prescale()
          .toRectF()
          .apply {
            top = -top
            bottom = -bottom
          }
        val bitmap = renderPdfPageToBitmap(
          pdf.file,
          pdf.pageNum,
          (renderWidth * scale).roundToInt(),
          (renderHeight * scale).roundToInt(),
          pdf.rotation,
        )
        MapCanvasState.Image(bounds, bitmap)
      }
  }

  fun zoomAndPanTo(spaceIds: List<String>) {
    // The position is saved before the lookup. With no matching ids the view does not move, and
    // the bounding box of every corner of the matching spaces is fitted otherwise.
    canvasState.savePosition()
    val spaces = state.spaces.filter { it.id in spaceIds }.takeIf { it.isNotEmpty() } ?: return
    zoomAndPanTo(boundaries(spaces.flatMap { it.bounds.points }))
    invalidate()
  }

  fun panToMarker(markerId: String) {
    // An unknown id does nothing.
    val marker = state.markers.find { it.id == markerId } ?: return
    panTo(marker.point)
  }

  fun panToSpace(spaceId: String) {
    val space = state.spaces.find { it.id == spaceId } ?: return
    // Centres the view on the space's centroid at the current scale.
    panTo(space.bounds.centroid())
  }

  fun goBack() {
    canvasState.restorePreviousPosition()
    invalidate()
  }

  fun updateMode(mode: MapMode) {
    // The old preview point is read before mode is replaced, so a new Preview mode keeps the
    // marker where it was last placed.
    val currentPreview = this.mode as? MapMode.Locked.Preview
    val point = currentPreview?.marker?.point

    this.mode = mode
    when {
      // Leaving locked modes removes any preview from the canvas.
      mode is MapMode.Open -> {
        canvasState.previewCircle = null
        canvasState.previewIcon = null
        postInvalidate()
      }
      mode is MapMode.Locked && point != null -> {
        // updatePreviewPosition does nothing unless the new mode is a Preview, and renderPreview
        // then clears any previous preview.
        updatePreviewPosition(point)
        scope.launch { renderPreview() }
      }
    }
  }

  private fun updatePreviewPosition(point: PointD) {
    val mapMode = mode as? MapMode.Locked.Preview ?: return
    // Only the marker's point changes; the rest of the Preview mode is copied.
    mode = mapMode.copy(marker = mapMode.marker?.withPoint(point))
  }

  suspend fun updateState(newState: MapState) = withContext(Dispatchers.Default) {
      // Selection paints are taken from the new state on every call, even when nothing else
      // changed.
      selectedSpacePaint = paintCache.fillPaint(newState.selectedSpaceColor, false)
      selectedMarkerPaint = paintCache.fillPaint(newState.selectedMarkerColor, false)
      val spacesChanged = newState.spaces != this@MapView.state.spaces
      val markersChanged = newState.markers != this@MapView.state.markers
      val pdfs =
        when {
          // No PDF gives an empty list so the old images are cleared. An unchanged PDF gives null
          // so its bitmap is kept. A new PDF gives a one-element list.
          newState.pdf == null -> listOf<MapPdf>()
          newState.pdf == this@MapView.state.pdf -> null
          else -> listOfNotNull(newState.pdf)
        }

      // Recentering happens only when the PDF changes or the ordered list of space ids differs.
      // Marker changes alone never move the view.
      val recenter =
        this@MapView.state.pdf != newState.pdf ||
        this@MapView.state.spaces.map(MapSpace::id) != newState.spaces.map(MapSpace::id)

      this@MapView.state = newState

      if (recenter) {
        val spacePoints = this@MapView.state.spaces.asSequence().flatMap { it.bounds.points }
        val markerPoints = this@MapView.state.markers.asSequence().map { it.point }
        val pdfPoints = this@MapView.state.pdf?.bounds?.points() ?: emptyList()
        val points = (spacePoints + markerPoints + pdfPoints).toList().takeIf { it.isNotEmpty() }
        // With nothing to draw, the empty layers are still rendered below to clear the old ones.
        if (points == null) {
          if (Timber.treeCount() > 0) {
            Timber.e("Nothing to draw.")
          }
        } else {
          // Recentering with prescaling defines the pretransform that every later prescale uses.
          zoomAndPanTo(boundaries(points), true)
        }
      }

      // A recenter sets a new pretransform, so the spaces, markers and PDF are prescaled again.
      val newSpaces = if (spacesChanged || recenter) this@MapView.state.spaces else null
      val newMarkers = if (markersChanged || recenter) this@MapView.state.markers else null
      // After a recenter the current PDF is rendered again even if it did not change, because its
      // bounds depend on the new pretransform.
      render(newSpaces, newMarkers, if (recenter) listOfNotNull(this@MapView.state.pdf) else pdfs)
    }

  /**
   * Resets the matrix and scale and fits the boundaries to the view. With initPrescaling it also
   * rebuilds the pretransform.
   */
  private fun zoomAndPanTo(boundaries: RectD, initPrescaling: Boolean = false) {
    canvasState.scale = 1F
    canvasState.matrix.reset()
    // Fit scale with a 5% margin. Example: a 1000x800 view and 200x100 bounds give min(5, 8) *
    // 0.95 = 4.75.
    val scale = min(width / boundaries.width(), height / boundaries.height()) * 0.95
    if (initPrescaling) {
      // Below API 28 geometry is prescaled twice as large and the matrix later halves it again.
      // The translation moves the bounds' left and bottom to the origin.
      val preScaleResolution = if (Build.VERSION.SDK_INT >= 28) 1.0 else 2.0
      canvasState.pretransform =
        MapCanvasState.Pretransform(
          scale * preScaleResolution,
          preScaleResolution,
          -boundaries.left,
          -boundaries.bottom
        )
    }
    if (initPrescaling) {
      // After prescaling and y negation the content spans from -height*scale to 0 on the y axis,
      // so shifting by height*scale moves its top edge to 0.
      canvasState.matrix.postTranslate(0f, (boundaries.height() * canvasState.pretransform.scale).toFloat())
    } else {
      // Moves the boundaries' left edge and the negated top edge to the origin, using the existing
      // pretransform.
      canvasState.matrix.postTranslate(
        ((-canvasState.pretransform.translateX - boundaries.left).toFloat() *
          canvasState.pretransform.scale
          .toFloat()),
        ((canvasState.pretransform.translateY + boundaries.top).toFloat() *
          canvasState.pretransform.scale.toFloat()),
      )
    }
    if (initPrescaling) {
      canvasState.matrix.postScale(
        (1.0 / canvasState.pretransform.scaleResolution).toFloat(),
        (1.0 / canvasState.pretransform.scaleResolution).toFloat(),
        0F,
        0F,
      )
    } else {
      // The same resolution compensation as above, followed by a zoom relative to the initial fit.
      // pretransform.scale is the initial fit times the resolution, so additionalScale equals 0.8
      // times the new fit divided by the initial fit.
      canvasState.matrix.postScale(
        (1.0 / canvasState.pretransform.scaleResolution).toFloat(),
        (1.0 / canvasState.pretransform.scaleResolution).toFloat(),
        0F,
        0F,
      )
      val additionalScale =
        (scale * 0.8 * canvasState.pretransform.scaleResolution / canvasState.pretransform.scale)
          .toFloat()
      // The scale is kept in step with the matrix so that zoom limits and onDraw sizing stay
      // correct.
      canvasState.scale = canvasState.scale * additionalScale
      canvasState.matrix.postScale(additionalScale, additionalScale, 0F, 0F)
    }
    // Centres the displayed content by splitting the leftover space evenly. Example: width 1000
    // and a displayed width of 200 * 4.75 / 1 * 1 = 950 give a 25 px offset. The left overlay
    // offset is added only without prescaling.
    canvasState.matrix.postTranslate(
      ((if (initPrescaling) 0.0 else (leftOverlaySize / 2).toDouble()) +
          (width - boundaries.width() * canvasState.pretransform.scale /
            canvasState.pretransform.scaleResolution * canvasState.scale) / 2).toFloat(),
      ((height - boundaries.height() * canvasState.pretransform.scale /
        canvasState.pretransform.scaleResolution * canvasState.scale) / 2).toFloat(),
    )
  }

  private fun panTo(point: PointD) {
    // Only the x scale is read, and it is reused for both axes, so canvasState.scale stays valid.
    val matrixValues = FloatArray(9)
    canvasState.matrix.getValues(matrixValues)
    val currentScale = matrixValues[Matrix.MSCALE_X]
    canvasState.matrix.reset()
    // Moves the point to the origin, with y negated as in rendering, before scaling and centring
    // it. The horizontal centre is offset 200 px to the right.
    canvasState.matrix.postTranslate((-point.x.prescaleX()).toFloat(), point.y.prescaleY().toFloat())
    canvasState.matrix.postScale(currentScale, currentScale, 0F, 0F)
    canvasState.matrix.postTranslate(
      (width / 2 + 200).toFloat(),
      (height / 2).toFloat(),
    )
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    // Canvas-unit sizes are multiplied by resolution / scale^0.8, so on screen they grow only as
    // scale^0.2. Example: at scale 2, strokes look about 1.15 times thicker, not 2 times.
    val effectiveScale = canvasState.pretransform.scaleResolution / canvasState.scale.pow(0.8F)
    val spaceStrokeWidth = (effectiveScale * SPACE_STROKE_BASE_WIDTH).toFloat()
    val markerStrokeWidth = (effectiveScale * MARKER_STROKE_BASE_WIDTH).toFloat()
    val iconStrokeWidth = (markerStrokeWidth * 0.9).toFloat()
    val iconWidthScaled = (effectiveScale * ICON_WIDTH / 2).toFloat()

    // Sizes are computed before concat because they are in canvas units under the matrix.
    canvas.concat(canvasState.matrix)

    // images
    canvasState.images.forEach { image ->
      if (!image.bitmap.isRecycled) {
        // Bitmaps recycled by renderPdfs or cleanup are skipped.
        canvas.drawBitmap(image.bitmap, null, image.bounds, null)
      }
    }

    // paths
    canvasState.paths.forEach { path ->
      canvas.drawPath(
        path.path,
        if(path.id == state.selection.spaceId || path.id == state.location.spaceId) {
          // A selected or located space swaps its fill paint, and the stroke is drawn afterward on
          // top.
          selectedSpacePaint
        } else {
          path.fillPaint
        }
      )
      // The stroke paint is mutated on every frame because its width depends on the current zoom.
      canvas.drawPath(path.path, path.strokePaint.apply { strokeWidth = spaceStrokeWidth })
    }

    // space labels
    canvasState.spaceLabels.forEach { label ->
      val text = label.text
      val paint = label.paint
      // Space labels keep their base size under the matrix, so unlike circle labels they grow
      // fully with zoom.
      paint.textSize = label.baseTextSize
      // Bounds are taken from the glyph outline, and subtracting their centre centres the text on
      // the anchor.
      paint.computeTextBounds(text, textBounds)
      canvas.drawText(
        text,
        label.x - textBounds.centerX(),
        label.y - textBounds.centerY(),
        paint,
      )
    }

    // icons and previews
    (canvasState.icons.asSequence() + sequenceOf(canvasState.previewIcon).filterNotNull()).forEach { icon ->
      iconBounds.setAround(icon.point, iconWidthScaled)
      // The border is drawn first, so the fill rectangle covers its inner half, and the drawable
      // is drawn on top of both.
      icon.drawable.bounds = iconBounds
      canvas.drawRect(iconBounds, icon.strokePaint.apply { strokeWidth = iconStrokeWidth })
      canvas.drawRect(
        iconBounds,
        if (icon.id == state.selection.markerId || icon.id == state.location.markerId) {
          selectedMarkerPaint
        } else {
          icon.fillPaint
        }
      )
      icon.drawable.draw(canvas)
    }

    // circles and previews
    (canvasState.circles.asSequence() + sequenceOf(canvasState.previewCircle).filterNotNull()).forEach { circle ->
      circle.strokePaint?.let {
        // Circles are drawn after icons, so they overlap them. The border circle uses the same
        // radius as the fill and shows only the outer half of its stroke.
        canvas.drawCircle(
          circle.centerX,
          circle.centerY,
          (circle.radius * effectiveScale).toFloat(),
          it.apply { strokeWidth = markerStrokeWidth },
        )
      }
      canvas.drawCircle(
        circle.centerX,
        circle.centerY,
        (circle.radius * effectiveScale).toFloat(),
        if(circle.id == state.selection.markerId || circle.id == state.location.markerId) {
          selectedMarkerPaint
        } else {
          circle.fillPaint
        }
      )
    }

    // circle labels
    canvasState.circleLabels.forEach { label ->
      val text = label.text
      val paint = label.paint
      // Circle label text is resized on every frame to follow effectiveScale.
      paint.textSize = (label.baseTextSize * effectiveScale).toFloat()
      paint.computeTextBounds(text, textBounds)
      canvas.drawText(
        text,
        label.x - textBounds.centerX(),
        label.y - textBounds.centerY(),
        paint,
      )
    }
  }

  /**
   * Recycling runs on the main thread, which is the thread onDraw uses for drawing.
   */
  suspend fun cleanup() = withContext(Dispatchers.Main) {
    canvasState.images.forEach { it.bitmap.recycle() }
    canvasState.images = listOf()
  }

  /**
   * The default reuses one shared Path, so calls must stay on the drawing thread.
   */
  private fun Paint.computeTextBounds(text: String, textBounds: RectF, textPath: Path = this@MapView.textPath) {
    getTextPath(text, 0, text.length, 0F, 0F, textPath)
    textPath.computeBounds(textBounds, true)
  }

  /**
   * Y is negated, so top comes from point.y + halfWidth. Example: y 10 with halfWidth 5 gives top
   * -15 and bottom -5.
   */
  private fun Rect.setAround(point: PointD, halfWidth: Float) {
    set(
      (point.x - halfWidth).toInt(),
      -(point.y + halfWidth).toInt(),
      (point.x + halfWidth).toInt(),
      -(point.y - halfWidth).toInt()
    )
  }
}

/* Dp */

internal val SPACE_STROKE_BASE_WIDTH = 2f.dp

/**
 * Each size is a density-scaled pixel value, used in onDraw after multiplying by effectiveScale.
 */
internal val MARKER_STROKE_BASE_WIDTH = 8f.dp

internal val MARKER_LABEL_TEXT_SIZE = 14f.dp

internal val CIRCLE_RADIUS = 10f.dp

internal val ICON_WIDTH = 27f.dp

/**
 * The largest movement per axis, in view pixels, still treated as a tap.
 */
internal val ACTION_DOWN_MOVE_TOLERANCE = 15.dp

/**
 * Half the side of the tap hit box, in view pixels, before mapping to domain space.
 */
internal val CLICK_PRECISION_TOLERANCE = 20.dp

/* Gesture detectors */

internal fun scrollGestureDetector(context: Context, listener: (e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) -> Boolean): GestureDetector {
    // Only scroll events are forwarded, and the lambda's result is reported back to the detector.
    return GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            return listener(e1, e2, distanceX, distanceY)
        }
    })
}

/* Boundaries */

internal fun boundaries(points: List<PointD>): RectD {
    // An empty list throws IllegalArgumentException, which is why updateState checks for points
    // first.
    require(points.isNotEmpty())

    var leftBoundary = points.first().x
    var topBoundary = points.first().y
    var rightBoundary = leftBoundary
    var bottomBoundary = topBoundary

    // Y grows upward here, so top is the largest y and bottom the smallest. Example: (0,0),
    // (4,-2), (1,3) give left 0, top 3, right 4, bottom -2. A single point gives an empty rect.
    points.subList(1, points.size).forEach { point ->
        if (point.x < leftBoundary) leftBoundary = point.x
        if (point.x > rightBoundary) rightBoundary = point.x

        if (point.y < bottomBoundary) bottomBoundary = point.y
        if (point.y > topBoundary) topBoundary = point.y
    }

    return RectD(leftBoundary, topBoundary, rightBoundary, bottomBoundary)
}

// Bitmap
private const val MAX_PIXELS_IN_BITMAP: Int = 20569108

private const val PDF_RESOLUTION_FACTOR = 2

private const val PRESCALING_RESOLUTION_PRE_ANDROID_28 = 2.0
