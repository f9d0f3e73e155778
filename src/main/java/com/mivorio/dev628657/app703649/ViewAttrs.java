package com.mivorio.dev628657.app703649;

/**
 * Attribute arrays of the app's custom views, in the index order their constructors read.
 */
final class ViewAttrs {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
