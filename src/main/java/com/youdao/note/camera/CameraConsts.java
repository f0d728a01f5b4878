/*
 * Holds one shared constant, MAX_PREVIEW_IMAGE_SIZE, set to 1000.
 */
package com.youdao.note.camera;

public class CameraConsts {

    public static final int MAX_PREVIEW_IMAGE_SIZE = 1000;
}
