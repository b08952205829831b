/*
 * Holds a single StudioActivity reference.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

class StudioActivityHolder {
    StudioActivity activity;
}
