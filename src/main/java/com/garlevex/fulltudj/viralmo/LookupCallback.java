package com.garlevex.fulltudj.viralmo;

/** Receives the tags of an asset or remote file on the main thread; null when none were read. */
interface LookupCallback {
    void onLookupResult(LookupResult result);
}
