// Stand-in for the app's PHP backend (api.php?type=…&function=…), which cannot be had here: a small
// working replacement on 127.0.0.1 over its own seed data (seed.json and floorplan.pdf beside this
// file). It checks Basic auth, keeps in memory what the app sends (issues and infos with new ids and
// numbers, elements with new beids, housekeeping status, device ids, images) and computes every
// answer from that data and the request. Run on its own: BackendServer <port> [seed.json].
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

class BackendServer(port: Int, seedFile: File = File("stubs/backend/seed.json")) {
    private val folder = seedFile.absoluteFile.parentFile
    private val data = JsonParser().parse(seedFile.readText()).asJsonObject
    private val images = mutableMapOf<String, ByteArray>()
    private val devices = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    /** The base URL the app takes, ending in "/". */
    val url get() = "http://127.0.0.1:$port/"

    init {
        server.createContext("/api.php") { exchange ->
            val reply = try {
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                Reply(500, e.toString().toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
            exchange.close()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private class Reply(val code: Int, val body: ByteArray, val contentType: String = "application/json")

    private class Request(val query: Map<String, String>, val form: Map<String, String>, val body: ByteArray) {
        fun param(name: String) = query[name] ?: form[name] ?: throw IllegalArgumentException("missing $name")
    }

    private fun parse(text: String) = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun handle(exchange: HttpExchange): Reply {
        val query = parse(exchange.requestURI.rawQuery ?: "")
        val body = exchange.requestBody.readBytes()
        val isForm = exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true
        val request = Request(query, if (isForm) parse(String(body)) else emptyMap(), body)
        val call = "${query["type"]}/${query["function"]}"
        if (call == "LoginAPI/login") return login(request)
        val user = authorizedUser(exchange.requestHeaders.getFirst("Authorization")) ?: return Reply(403, ByteArray(0))
        val projectId = query["projekt_id"] ?: request.form["projekt_id"]
        return when (call) {
            "HotelAPI/insertDevice" -> results(JsonObject().apply {
                addProperty("device_id", devices.getOrPut("$projectId/${request.param("guid")}") { "D${devices.size + 1}" })
            })
            "ProjektAPI/getProjectsForCustomElements" -> results(projects(request) { it.bool("customElements") }.map { projectInfo(it, "3") })
            "ProjektAPI/getDataSets" -> results(projects().map { projectInfo(it, it.str("dataset")) })
            "MangelAPI/getAllProjectIssues" -> {
                val module = request.param("modul")
                results(projects(request) { p -> p["modules"].asJsonArray.any { it.asString == module } }.map { projectInfo(it, module) })
            }
            "FirmenAPI/getMyProjectCompanies" -> results(list("userCompanies"))
            "FirmenAPI/getAllCompaniesByProjektID" -> results(list("companies", projectId))
            "boAPI/getElementsForApp" -> results(list("elements", projectId).filter { query.containsKey("with_rooms") || it.str("beroom") != "1" })
            "boAPI/getBoMaps" -> results(list("footprints", projectId))
            "HotelAPI/getChecklists" -> results(list("checklists", projectId))
            "HotelAPI/getRoomStatus" -> results(list("roomStatus", projectId))
            "HotelAPI/getRoomsForCleaner" -> {
                val cleaner = request.param("zrc_cleaner")
                results(list("housekeeping", projectId).filter { it.str("zrc_cleaner").let { c -> c == null || c == cleaner } }
                    .map { it.copy().apply { addProperty("zrc_cleaner", cleaner) } })
            }
            "MangelAPI/getIssuesForApps" -> results(list("defects", projectId).map { issueOut(it, projectId!!) })
            "InfoAPI/getInfosForApps" -> results(list("infos", projectId).map { issueOut(it, projectId!!) })
            "DocumentsAPI/getDocumentsByExtension" -> results(list("documents", projectId))
            "FilesAPI/getDocumentById" -> list("documents", projectId).firstOrNull { it.str("DocumentID") == request.param("doid") }
                ?.let { Reply(200, File(folder, it.str("FileName")!!).readBytes(), "application/pdf") } ?: Reply(404, ByteArray(0))
            "HotelAPI/updateRoomStatus" -> {
                list("housekeeping", projectId).filter { it.str("baid") == request.param("zrc_baid") }.forEach {
                    it.addProperty("zrc_cleaning_status", request.param("zrc_cleaning_status"))
                    it.addProperty("sanitized_time", request.form["sanitized_time"])
                    it.addProperty("ventilated_time", request.form["ventilated_time"])
                }
                results(emptyList())
            }
            "MangelAPI/insertDataSet" -> results(saveIssues("defects", projectId!!, request.param("quality"), user))
            "InfoAPI/insertInfo" -> results(saveIssues("infos", projectId!!, request.param("info"), user))
            "boAPI/insertCustomElements" -> results(createElements(projectId!!, request.param("json")))
            "MangelAPI/uploadImage" -> upload("defect/$projectId/${request.param("issue_id")}", request.body)
            "InfoAPI/uploadImage" -> upload("info/$projectId/${request.param("info_id")}", request.body)
            "MangelAPI/downloadImage" -> download("defect/$projectId/${request.param("issue_id")}")
            "InfoAPI/downloadImage" -> download("info/$projectId/${request.param("info_id")}")
            "FilesAPI/fileUpload" -> upload("legacy/$projectId/${request.param("filename")}", Base64.getDecoder().decode(request.param("b64file")))
            "FilesAPI/getMangelImageByDateTime" -> {
                // A legacy image is named "<element number> <date and time>.jpg": its name's digits end in the asked time's.
                val digits = request.param("datetime").filter(Char::isDigit)
                images.keys.firstOrNull { it.startsWith("legacy/$projectId/") && it.filter(Char::isDigit).endsWith(digits) }
                    ?.let { download(it) } ?: Reply(481, ByteArray(0))
            }
            "InternAPI/appLog" -> results(emptyList())
            else -> Reply(404, "unknown call $call".toByteArray())
        }
    }

    private fun JsonElement.str(name: String): String? = asJsonObject[name]?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.copy() = JsonParser().parse(toString()).asJsonObject
    private fun JsonElement.bool(name: String) = asJsonObject[name]?.asBoolean == true

    private fun results(items: List<JsonElement>) = Reply(200, Gson().toJson(JsonObject().apply {
        add("results", JsonArray().apply { items.forEach(::add) })
    }).toByteArray())

    private fun results(item: JsonElement) = results(listOf(item))

    /** The rows of a table, or of one project's part of it; changes to them are kept. */
    private fun list(table: String, projectId: String? = null): List<JsonObject> {
        val value = data[table] ?: return emptyList()
        val rows = if (projectId == null) value else value.asJsonObject[projectId] ?: JsonArray().also { value.asJsonObject.add(projectId, it) }
        return rows.asJsonArray.map { it.asJsonObject }
    }

    private fun projects(request: Request? = null, filter: (JsonObject) -> Boolean = { true }) = list("projects")
        .filter { p -> request == null || p.str("project_type") == request.query["project_type"] }
        .filter(filter)

    private fun login(request: Request): Reply {
        val user = list("users").firstOrNull { it.str("login") == request.param("login") && it.str("pw") == request.param("pw") }
            ?: return Reply(403, ByteArray(0))
        return results(user.copy().apply { remove("pw") })
    }

    private fun authorizedUser(header: String?): JsonObject? {
        val credentials = header?.removePrefix("Basic ")?.let { String(Base64.getDecoder().decode(it.trim())) } ?: return null
        return list("users").firstOrNull { "${it.str("login")}:${it.str("pw")}" == credentials }
    }

    private fun projectInfo(project: JsonObject, module: String?): JsonObject {
        val id = project.str("ID")!!
        val defects = list("defects", id)
        val open = defects.filter { it.str("freigemeldet") == null && it.str("erledigt") == null }
        return JsonObject().apply {
            addProperty("ID", id)
            addProperty("name", project.str("name"))
            addProperty("modul", module)
            addProperty("minor", open.count { it.str("status") == "5" }.toString())
            addProperty("major", open.count { it.str("status") == "6" }.toString())
            addProperty("cntCustEl", list("elements", id).count { it.str("beroom") != "1" }.toString())
            addProperty("freigemeldet", defects.count { it.str("freigemeldet") != null }.toString())
            addProperty("abgelehnt", defects.count { it.str("abgelehnt") != null }.toString())
            addProperty("cntInfo", list("infos", id).size.toString())
            addProperty("cntSnags", defects.size.toString())
            addProperty("toggle_sanitization", project.str("toggle_sanitization"))
            addProperty("toggle_ventilation", project.str("toggle_ventilation"))
        }
    }

    /** An issue as the app reads it: its element's number and type and its creator's names joined in. */
    private fun issueOut(issue: JsonObject, projectId: String) = issue.copy().apply {
        val element = list("elements", projectId).firstOrNull { it.str("beid") == issue.str("objekt_id") }
        val creator = list("users").firstOrNull { it.str("id") == issue.str("erfasser") }
        addProperty("projekt_id", projectId)
        addProperty("benr_intern", element?.str("benr_intern"))
        addProperty("betyp", element?.str("betyp"))
        addProperty("vorname", creator?.str("vorname"))
        addProperty("name", creator?.str("name"))
        addProperty("defaults", issue.str("defaults_id")?.let { id -> list("checklists", projectId).firstOrNull { it.str("id") == id }?.str("text") })
    }

    /** Creates the items without an "id" (new id and number) and updates those with one. */
    private fun saveIssues(table: String, projectId: String, json: String, user: JsonObject): List<JsonElement> {
        val issues = data[table].asJsonObject.let { t -> t[projectId] ?: JsonArray().also { t.add(projectId, it) } }.asJsonArray
        return JsonParser().parse(json).asJsonObject.entrySet().map { (key, value) ->
            val item = value.asJsonObject
            val stored = item.str("id")?.let { id -> issues.map { it.asJsonObject }.firstOrNull { it.str("id") == id } }
                ?: JsonObject().also { created ->
                    val ids = listOf("defects", "infos").flatMap { t -> data[t].asJsonObject.entrySet().flatMap { it.value.asJsonArray } }
                    created.addProperty("id", ((ids.maxOfOrNull { it.str("id")!!.toInt() } ?: 0) + 1).toString())
                    created.addProperty("nr", ((issues.maxOfOrNull { it.str("nr")!!.toInt() } ?: 0) + 1).toString())
                    created.addProperty("erfasser", item.str("erfasser") ?: user.str("id"))
                    issues.add(created)
                }
            for ((name, field) in item.entrySet()) if (name != "id" && name != "erfasser") stored.add(name, field)
            JsonObject().apply {
                addProperty("request_key", key)
                addProperty("id", stored.str("id"))
                addProperty("nr", stored.str("nr"))
            }
        }
    }

    /** Each new element gets a new beid and geometry id, placed in its parent's building part and floor; "0" when its parent is unknown. */
    private fun createElements(projectId: String, json: String): List<JsonElement> {
        val elements = data["elements"].asJsonObject.let { t -> t[projectId] ?: JsonArray().also { t.add(projectId, it) } }.asJsonArray
        return JsonParser().parse(json).asJsonObject.entrySet().map { (key, value) ->
            val item = value.asJsonObject
            val parent = elements.map { it.asJsonObject }.firstOrNull { it.str("beid") == item.str("beparent") }
            val all = data["elements"].asJsonObject.entrySet().flatMap { it.value.asJsonArray }
            val beid = if (parent == null) "0" else ((all.maxOf { it.str("beid")!!.toInt() }) + 1).toString()
            if (parent != null) elements.add(parent.copy().apply {
                addProperty("beid", beid)
                addProperty("beparent", parent.str("beid"))
                addProperty("bsid", item.str("bsid") ?: parent.str("bsid"))
                addProperty("bedescription", item.str("bedescription"))
                addProperty("benr_intern", "${parent.str("benr_intern")}-$beid")
                addProperty("betyp", item.str("betyp"))
                addProperty("beroom", "0")
                addProperty("bgpolygon", item.str("coord"))
                add("beflatnr", JsonNull.INSTANCE)
                add("banr", JsonNull.INSTANCE)
            })
            JsonObject().apply {
                addProperty("request_key", key)
                addProperty("beid", beid)
                addProperty("uuid", item.str("uuid"))
                addProperty("bgid", if (parent == null) "0" else "g$beid")
            }
        }
    }

    private fun upload(key: String, bytes: ByteArray): Reply {
        if (key in images) return Reply(483, ByteArray(0))
        images[key] = bytes
        return results(emptyList())
    }

    private fun download(key: String) = images[key]?.let { Reply(200, it, "image/jpeg") } ?: Reply(481, ByteArray(0))

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendServer(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/backend/seed.json")).start()
            println("Backend replacement listening on ${server.url}")
        }
    }
}
