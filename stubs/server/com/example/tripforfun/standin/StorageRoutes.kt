// Stand-in for Supabase Storage under /storage/v1, as storage-kt 3.1.4 calls it, run on this machine for tests and the
// start command: uploads (POST creates, or replaces with `x-upsert: true`; PUT replaces) kept in memory and served
// back at their public URL /storage/v1/object/public/{bucket}/{path}.
package com.example.tripforfun.standin

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun StandInRoutes.storageRoutes() {
    val storage = StandInErrorStyle.STORAGE

    route("GET", "/storage/v1/object/public/{bucket}/{path...}", storage) { call ->
        val stored = call.state.storedObject(call.pathParams.getValue("bucket"), call.pathParams.getValue("path"))
            ?: throw StandInFailure(404, "not_found", "Object not found")
        call.respond(200, stored.contentType, stored.bytes)
    }

    for (method in listOf("POST", "PUT")) route(method, "/storage/v1/object/{bucket}/{path...}", storage) { call ->
        val bucket = call.pathParams.getValue("bucket")
        val path = call.pathParams.getValue("path")
        val upsert = call.header("x-upsert").toBoolean()
        val stored = call.state.putObject(
            bucket = bucket,
            path = path,
            bytes = call.body,
            contentType = call.header("Content-Type") ?: "application/octet-stream",
            create = call.method == "POST" || upsert,
            replace = call.method == "PUT" || upsert,
        ) ?: if (call.method == "POST") {
            throw StandInFailure(409, "Duplicate", "The resource already exists")
        } else {
            throw StandInFailure(404, "not_found", "Object not found")
        }
        call.respondJson(200, buildJsonObject {
            put("Id", stored.id)
            put("Key", "$bucket/$path")
        })
    }
}
