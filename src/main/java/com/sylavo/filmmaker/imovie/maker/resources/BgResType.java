/*
 * Kinds of background entry: plain image, tiled image, solid color or blur.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

public enum BgResType {
    IMAGE, TILE, COLOR, BLUR
}
