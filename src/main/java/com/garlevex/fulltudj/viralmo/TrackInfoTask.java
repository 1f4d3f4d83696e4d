package com.garlevex.fulltudj.viralmo;

import android.os.AsyncTask;

/**
 * A track-info loader, the type of the screens' pendingTask. Results are delivered from
 * onPostExecute, so a cancelled task calls back nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
