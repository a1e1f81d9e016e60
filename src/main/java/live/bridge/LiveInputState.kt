package live.bridge

/**
 * Shared flag: KeyboardLayoutListener sets it when it moves the view and clears it when it
 * dismisses input.
 */
var inputVisible = false
