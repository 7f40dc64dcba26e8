package com.example.tripforfun

internal data class TripForFunDiagnosticProblem(
    val type: String,
    val title: String,
    val status: Int? = null,
    val detail: String,
    val code: String,
    val requestId: String? = null,
    val retryable: Boolean = false,
    val source: String,
    val details: Map<String, String> = emptyMap()
) {
    fun safeSummary(): String = buildString {
        append("TripForFun problem: ")
        append(code.normalizedProblemCode())
        status?.let { append(" status=").append(it) }
        requestId?.takeIf { it.isNotBlank() }?.let { append(" requestId=").append(it) }
    }

    fun toDiagnosticMetadata(): Map<String, String> = buildMap {
        put("problemSource", source.take(80))
        put("problemType", type.take(180))
        put("problemCode", code.normalizedProblemCode())
        status?.let { put("problemStatus", it.toString()) }
        // Trimmed here, unlike in safeSummary.
        requestId?.trim()?.takeIf { it.isNotBlank() }?.let { put("problemRequestId", it.take(96)) }
        put("problemRetryable", retryable.toString())
        // Lists every non-blank key, including ones skipped below, and is omitted when there are
        // none. The 180-character cut can split a key.
        details.keys
            .filter { it.isNotBlank() }
            .sorted()
            .takeIf { keys -> keys.isNotEmpty() }
            ?.joinToString(",")
            ?.take(180)
            ?.let { put("problemDetailKeys", it) }
        // Entries with a blank key or value are dropped, and sorting by key before taking 12 keeps
        // the same entries whatever the map's iteration order.
        details
            .entries
            .asSequence()
            .filter { (key, value) -> key.isNotBlank() && value.isNotBlank() }
            .sortedBy { it.key }
            .take(12)
            .forEach { (key, value) ->
                put("problemDetail.${key.toMetadataKey()}", value.take(180))
            }
    }
}
