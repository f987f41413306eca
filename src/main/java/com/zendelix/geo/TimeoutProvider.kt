package com.zendelix.geo

/**
 * Provides the connect and read timeouts for network requests.
 */
interface TimeoutProvider {
  /**
   * Values are passed straight to HttpURLConnection, so they are milliseconds, and 0 means no
   * timeout.
   */
  fun getConnectTimeout(): Int
  fun getReadTimeout(): Int
}
