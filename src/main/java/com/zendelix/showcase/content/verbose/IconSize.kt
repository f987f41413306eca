package com.zendelix.showcase.content.verbose

/**
 * The size is the pixel number embedded in icon file names by buildIconUrl.
 */
enum class IconSize(val size: Int) {
    NORMAL(100),
    MEDIUM(125),
    LARGE(150),
}
