package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for the image loader's builder: holds the decode format a module sets.
 */
public class f_2 {
    public DecodeFormat g;
}
