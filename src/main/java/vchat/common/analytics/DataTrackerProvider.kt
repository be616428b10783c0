package vchat.common.analytics

import com.jifen.platform.datatracker.DataTracker

/**
 * What the app gives the event tracker when it starts.
 */
class DataTrackerProvider : DataTracker.Provider
