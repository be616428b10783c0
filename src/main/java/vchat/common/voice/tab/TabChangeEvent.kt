package vchat.common.voice.tab

/**
 * Built with the index of a tab; the index is not kept as a property.
 */
class TabChangeEvent(index: Int)
