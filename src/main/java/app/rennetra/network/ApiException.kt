package app.rennetra.network

/** Erro vindo da API. code = código de erro retornado; http = status HTTP. */
class ApiException(val code: Int, message: String, val http: Int = 200) : Exception(message) {
    /**
     * True for error codes 12 or 5, or for any HTTP 404 whatever the code.
     */
    val missingMethod get() = code == 12 || code == 5 || http == 404
}
