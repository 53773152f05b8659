package com.tordenor.fifthharmonysong;

/**
 * The largest bitmap the hardware canvas takes, recorded by MaxTextureSizeLinearLayout.
 */
public class TextureSize {
    /**
     * Both stay 0 until MaxTextureSizeLinearLayout records them.
     */
    public static int maxWidth;
    public static int maxHeight;
}
