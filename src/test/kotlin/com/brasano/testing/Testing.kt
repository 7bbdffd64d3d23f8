package com.brasano.testing

import android.app.Application
import android.net.ConnectivityManager
import android.provider.Settings
import android.os.Looper
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.BuildingPart
import com.brasano.core.model.project.Company
import com.brasano.core.model.project.Floor
import com.brasano.core.model.project.InventoryCategory
import com.brasano.core.model.project.Project
import com.brasano.db.migration.migrateRealm
import com.jakewharton.threetenabp.AndroidThreeTen
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.robolectric.Shadows.shadowOf

/** Runs [block] off the main thread while the main looper runs what it posts, as the app would. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T> onApp(block: suspend () -> T): T {
	val result = GlobalScope.async(Dispatchers.IO) { block() }
	val deadline = System.currentTimeMillis() + 20_000
	while (!result.isCompleted) {
		check(System.currentTimeMillis() < deadline) { "Timed out" }
		shadowOf(Looper.getMainLooper()).idle()
		Thread.sleep(1)
	}
	return result.getCompleted()
}

fun <T> Flow<T>.firstOnApp(): T = onApp { first() }

/** The data layer as App joins it: ThreeTen, Koin with the given modules, Realm with the migration. */
fun startData(app: Application, vararg modules: Module) {
	stopKoin()
	AndroidThreeTen.init(app)
	startKoin {
		androidContext(app)
		modules(modules.toList())
	}
	openRealm(app)
	deviceOnline(app)
}

/**
 * The device has its id (ANDROID_ID) and reports its network to the callbacks registered so far,
 * as a device does when it is online.
 */
fun deviceOnline(app: Application) {
	if (Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) == null) {
		Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "6f1e2d3c4b5a6978")
	}
	val connectivity = app.getSystemService(ConnectivityManager::class.java)
	shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
}

fun openRealm(app: Application) {
	Realm.init(app)
	Realm.setDefaultConfiguration(RealmConfiguration.Builder().schemaVersion(12).migration(::migrateRealm).build())
}

fun element(id: String, isRoom: Boolean = false, parentId: String? = null, floorId: String = "f1", syncState: SyncState = SyncState.Unchanged) =
	BuildingElement(
		id = id, parentId = parentId, projectId = "p1", buildingPartId = "bp1", buildingPartDescription = "House",
		description = "Element $id", numberInternal = "N$id", floorId = floorId, floorDescription = "Floor $floorId",
		isRoom = isRoom, typeStr = if (isRoom) BuildingElement.Type.Room.code() else BuildingElement.Type.Door.code(),
		geometry = "0,0", groupId = null, groupNumber = null, zIndex = 0, syncState = syncState,
	)

/** Project p1: building part bp1 with floors f1 and f2, room r1 holding door e1 on f1, room r2 on f2. */
fun project(elements: List<BuildingElement> = listOf(element("r1", isRoom = true), element("e1", parentId = "r1"), element("r2", isRoom = true, floorId = "f2"))) =
	Project(
		id = "p1", name = "Project 1", deviceId = null,
		companies = listOf(Company("p1", "c1", "Builder"), Company("p1", "c2", "Painter")),
		inventoryCategories = listOf(InventoryCategory("p1", "ic1", "Bed", 1, "l1", "single", false)),
		buildingPartsMap = mapOf("bp1" to BuildingPart("bp1", "p1", "House", elements.groupBy { it.floorId }.mapValues { (floorId, floorElements) ->
			Floor(floorId, "bp1", "Floor $floorId", floorElements.associateBy { it.id })
		})),
	)

/** The backend replacement over [seed] on a free port of this machine, with the app's server setting pointed at it. */
fun startBackend(seed: java.io.File = java.io.File("stubs/backend/seed.json")): backend.BackendServer = backend.BackendServer(0, seed).start().also {
	System.setProperty(com.brasano.construction.SERVER_URL_SETTING, it.url)
}

/** Runs the main looper until [condition] holds, as the device would while the app works. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
	val deadline = System.currentTimeMillis() + timeoutMs
	while (!condition()) {
		check(System.currentTimeMillis() < deadline) { "Timed out" }
		shadowOf(Looper.getMainLooper()).idle()
		Thread.sleep(5)
	}
}

/** Starts the activity that the device resolves [intent] to, as Android would for the app's implicit intents. */
@Suppress("UNCHECKED_CAST")
fun <T : android.app.Activity> launch(intent: android.content.Intent): T {
	val app = org.robolectric.RuntimeEnvironment.getApplication()
	val name = checkNotNull(app.packageManager.resolveActivity(intent, 0)) { "Nothing handles $intent" }.activityInfo.name
	val screen = org.robolectric.Robolectric.buildActivity(Class.forName(name) as Class<T>, intent).setup()
	screens[screen.get()] = screen
	return screen.get()
}

/** The lifecycle of each activity that [launch] started, so that another app's screen can cover it. */
private val screens = java.util.WeakHashMap<android.app.Activity, org.robolectric.android.controller.ActivityController<*>>()

/** The next activity [from] started, launched. */
fun <T : android.app.Activity> followFrom(from: android.app.Activity): T {
	var next: android.content.Intent? = null
	waitUntil { shadowOf(from).nextStartedActivity?.also { next = it } != null }
	return launch(next!!)
}

/** Every text and hint on the activity's screen, dialogs included, in layout order. */
fun screenTexts(): List<String> {
	val windows = org.robolectric.util.ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
	return org.robolectric.util.ReflectionHelpers.getField<List<android.view.View>>(windows, "mViews").flatMap { texts(it) }
}

private fun texts(view: android.view.View): List<String> = when {
	!view.isShown -> emptyList()
	view is android.widget.TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString())
	view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
	else -> emptyList()
}

/** The device has a camera and the camera app stand-in installed for ACTION_IMAGE_CAPTURE. */
fun deviceCamera(app: Application) {
	val packages = shadowOf(app.packageManager)
	val camera = android.content.ComponentName(app, camera.CameraActivity::class.java)
	// FileProvider keeps its roots for the process, but each test's app gets new folders.
	org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
	packages.setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true)
	packages.addActivityIfNotPresent(camera)
	packages.addIntentFilterForActivity(camera, android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).apply {
		addCategory(android.content.Intent.CATEGORY_DEFAULT)
	})
}

/** The device runs the camera app that [activity] asked for over it and hands its result back. */
fun answerCamera(activity: android.app.Activity) {
	// The newest start is taken, so wait until it is the camera's: the screen's own start is older.
	waitUntil { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == android.provider.MediaStore.ACTION_IMAGE_CAPTURE }
	val request = shadowOf(activity).nextStartedActivityForResult
	screens[activity]?.pause()?.stop()
	val camera = org.robolectric.Robolectric.buildActivity(camera.CameraActivity::class.java, android.content.Intent(request.intent)).create().get()
	shadowOf(activity).receiveResult(request.intent, shadowOf(camera).resultCode, null)
	screens[activity]?.restart()?.resume()
}

/** Lets the main looper run what is queued. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The shown text view reading [text] on any window, the topmost first. */
fun shownText(text: String): android.view.View {
	val windows = org.robolectric.util.ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
	val roots = org.robolectric.util.ReflectionHelpers.getField<List<android.view.View>>(windows, "mViews")
	fun find(view: android.view.View): android.view.View? = when {
		!view.isShown -> null
		view is android.widget.TextView && view.text.toString() == text -> view
		view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
		else -> null
	}
	return checkNotNull(roots.reversed().firstNotNullOfOrNull(::find)) { "No \"$text\" on screen" }
}

/** Taps the shown text [text] on any window, as a finger would: a list row, or its clickable view. */
fun tapText(text: String) {
	idle()
	var view: android.view.View = shownText(text)
	while (true) {
		val parent = view.parent
		if (parent is android.widget.AdapterView<*>) {
			val position = parent.getPositionForView(view)
			parent.performItemClick(view, position, parent.getItemIdAtPosition(position))
			break
		}
		if (view.isClickable || parent !is android.view.View) {
			view.performClick()
			break
		}
		view = parent
	}
	idle()
}

/** Stores the backend replacement's seed user as the logged-in user, as a login does. */
fun logInSeedUser() = onApp {
	org.koin.core.context.GlobalContext.get().get<com.brasano.db.dao.UserDao>()
		.save(com.brasano.core.model.user.User("7", "Dana", "Demo", null, com.brasano.core.model.user.Credentials("demo", "demo")))
}

/** Project [projectId] synced from the backend replacement and its map opened, as choosing it in the project list does. */
fun openMap(projectId: String = "100"): com.brasano.map.MapActivity {
	onApp { org.koin.core.context.GlobalContext.get().get<com.brasano.sync.SyncService>().run { syncAllInfosFromBackend(); syncFromBackend(projectId) } }
	val app = org.robolectric.RuntimeEnvironment.getApplication()
	return launch(android.content.Intent("view-map").setPackage(app.packageName).putExtra("projectId", projectId))
}

/** A finger tap on the screen point where [map] draws element [id]'s icon. */
fun tapMapIcon(map: com.brasano.map.MapActivity, id: String) {
	val icon = (map.fragmentMap.requireView() as com.brasano.mapview.internal.MapView).canvasState.icons.single { it.id == id }
	tapMapDrawing(map, icon.point.x, -icon.point.y)
}

/** A finger tap on the screen point where [map] draws the plan's point ([x], [y]). */
fun tapMapPoint(map: com.brasano.map.MapActivity, x: Double, y: Double) {
	val pretransform = (map.fragmentMap.requireView() as com.brasano.mapview.internal.MapView).canvasState.pretransform
	tapMapDrawing(map, (x + pretransform.translateX) * pretransform.scale, -(y + pretransform.translateY) * pretransform.scale)
}

private fun tapMapDrawing(map: com.brasano.map.MapActivity, x: Double, y: Double) {
	val mapView = map.fragmentMap.requireView() as com.brasano.mapview.internal.MapView
	val point = floatArrayOf(x.toFloat(), y.toFloat()).also { mapView.canvasState.matrix.mapPoints(it) }
	val time = android.os.SystemClock.uptimeMillis()
	listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach {
		mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, it, point[0], point[1], 0))
	}
	idle()
}

/** Chooses [module] in [map]'s toolbar spinner, as the user does. */
fun selectModule(map: com.brasano.map.MapActivity, module: com.brasano.core.model.project.Module) {
	val spinner = map.findViewById<android.widget.Spinner>(com.brasano.R.id.spinner_module)
	spinner.setSelection((0 until spinner.count).single { spinner.getItemAtPosition(it) == module })
}
