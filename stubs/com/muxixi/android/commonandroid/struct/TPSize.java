// Stand-in for the commonandroid library's TPSize (the app maker's library, not to be had):
// a width and height, with the nested TPImageSize that BaseImageService.getScaleSize answers.
package com.muxixi.android.commonandroid.struct;

public class TPSize {
    public int width;
    public int height;

    public TPSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static class TPImageSize {
        public int width;
        public int height;

        public TPImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
