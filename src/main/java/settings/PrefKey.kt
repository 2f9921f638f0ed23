package settings

enum class PrefKey {
    HOME_HOSTNAME,
    HOME_USERNAME,
    HOME_PASSWORD,
    SSL_PORT
}
