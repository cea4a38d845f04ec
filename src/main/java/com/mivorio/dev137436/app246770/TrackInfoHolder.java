package com.mivorio.dev137436.app246770;

/**
 * Type of Radio22800's cacheLoadTask slot. Radio22800 only ever clears that slot, when the cache
 * service disconnects, so the type carries nothing.
 */
final class TrackInfoHolder {
}
