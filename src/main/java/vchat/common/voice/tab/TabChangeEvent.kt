package vchat.common.voice.tab

/**
 * Asks the home screen to show the tab at index.
 */
class TabChangeEvent(val index: Int)
