/*
 * Callback that receives a WBRes when a resource item is clicked.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import mobi.alriro.lib.resource.WBRes;

public interface OnClickResListener {

    void onClick(WBRes oldRes);
}
