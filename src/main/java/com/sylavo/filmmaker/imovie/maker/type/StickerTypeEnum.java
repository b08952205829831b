/*
 * A plain enum of thirteen constants with no fields or methods.
 */
package com.sylavo.filmmaker.imovie.maker.type;

public enum StickerTypeEnum {
    EASTER,EMOJI,FIRE,GIFCMOJI,GIFEASTER,GIFEMOJI,GIFLIGHT,GIFLOVEDAY,GIFTHUGLIFE,LOVEDAY1,LOVEDAY2,PMOJI,QMOJI
}
